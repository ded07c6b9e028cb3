/* Stand-in for the network base library's request dispatcher: a queued piece of network work with a priority. */
package com.bytedance.frameworks.baselib.network.dispatcher;

public interface IRequest extends Runnable {

    /** Order in which queued work is taken: higher first. */
    enum Priority {
        LOW, NORMAL, HIGH, IMMEDIATE
    }

    Priority getPriority();
}
