/*
 * Stand-in for the fluttermk SDK's MethodCallMk: an engine-neutral method call.
 */
package com.bytedance.fluttermk;

public interface MethodCallMk {

    String name();

    <T> T argument(String key);

    boolean hasArgument(String key);

    Object arguments();

    abstract class MethodCallStub implements MethodCallMk {
    }
}
