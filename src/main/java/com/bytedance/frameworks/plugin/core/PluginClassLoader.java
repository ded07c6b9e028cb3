package com.bytedance.frameworks.plugin.core;

import dalvik.system.DexClassLoader;

/**
 * Loads a plugin's classes from its installed apk (optimized output in optDir) and its native
 * libraries from libDir. Constructing one at install time also makes the runtime optimize the dex.
 */
public class PluginClassLoader extends DexClassLoader {
    public PluginClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }
}
