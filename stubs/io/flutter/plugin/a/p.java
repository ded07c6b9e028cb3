/* Stand-in for the Flutter engine (not the engine): short name of StringCodec; p.a is the instance. */
package io.flutter.plugin.a;

import io.flutter.plugin.common.StringCodec;

public class p extends StringCodec {
    public static final p a = new p();

    private p() {
    }
}
