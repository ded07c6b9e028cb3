/* Stand-in for the push SDK's settings. */
package com.bytedance.push;

import android.app.Application;

import com.bytedance.push.interfaze.IEventSender;
import com.bytedance.push.interfaze.OnPushClickListener;

public class Configuration {
    public final Application application;
    public final AppInfo appInfo;
    public final boolean debug;
    public final boolean i18n;
    public final String process;
    public final OnPushClickListener clickListener;
    public final IEventSender eventSender;

    Configuration(Builder b) {
        application = b.app;
        appInfo = b.info;
        debug = b.debug;
        i18n = b.i18n;
        process = b.process;
        clickListener = b.click;
        eventSender = b.events;
    }

    public static class Builder {
        final Application app;
        final AppInfo info;
        boolean debug;
        boolean i18n;
        String process;
        OnPushClickListener click;
        IEventSender events;

        public Builder(Application app, AppInfo info) {
            this.app = app;
            this.info = info;
        }

        public Builder withDebug(boolean v) { debug = v; return this; }
        public Builder isI18n(boolean v) { i18n = v; return this; }
        public Builder withProcess(String v) { process = v; return this; }
        public Builder withPushClickListener(OnPushClickListener v) { click = v; return this; }
        public Builder withPushEventCallback(IEventSender v) { events = v; return this; }
        public Configuration build() { return new Configuration(this); }
    }
}
