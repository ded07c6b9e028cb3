/* Stand-in for the Flutter engine (not the engine): the v2 plugin registry of one engine. */
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(a_2 plugin);

    boolean has(Class<? extends a_2> pluginClass);

    a_2 get(Class<? extends a_2> pluginClass);

    void remove(Class<? extends a_2> pluginClass);
}
