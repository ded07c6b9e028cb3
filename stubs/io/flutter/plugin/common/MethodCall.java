/* Stand-in for the Flutter engine (not the engine): a method call (name + arguments). It extends
 * the short name io.flutter.plugin.a.j so either name takes the other. */
package io.flutter.plugin.common;

import io.flutter.plugin.a.j;

public class MethodCall extends j {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        super(method, arguments);
        this.method = method;
        this.arguments = arguments;
    }

    public <T> T arguments() {
        return a();
    }

    public <T> T argument(String key) {
        return a(key);
    }

    public boolean hasArgument(String key) {
        return c(key);
    }

    /** The same call under the plain name. */
    public static MethodCall of(j call) {
        return call instanceof MethodCall ? (MethodCall) call : new MethodCall(call.a, call.b);
    }

    @Override
    public String toString() {
        return method + "(" + arguments + ")";
    }
}
