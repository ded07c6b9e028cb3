/* Stand-in for the Flutter engine (not the engine): the v2 plugin registry of one engine
 * (a = add, b = has, c = get, d = remove). */
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void a(a_2 plugin);

    boolean b(Class<? extends a_2> pluginClass);

    a_2 c(Class<? extends a_2> pluginClass);

    void d(Class<? extends a_2> pluginClass);
}
