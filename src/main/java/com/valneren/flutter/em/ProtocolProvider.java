package com.valneren.flutter.em;

import java.util.HashMap;
import java.util.Map;

/**
 * The process-wide table of protocols ("protocol_applog", "protocol_monitor", "protocol_network"):
 * a host registers a factory under a name, and getProtocol hands out the one instance that factory
 * makes (made on first use, kept until another factory is registered under that name). An unknown
 * name gives null, which the plugins take as "load the default".
 */
public final class ProtocolProvider {
    private static final ProtocolProvider INSTANCE = new ProtocolProvider();

    private final Map<String, ProtocolFactory> factories = new HashMap<>();
    private final Map<String, Object> instances = new HashMap<>();

    private ProtocolProvider() {
    }

    public static ProtocolProvider getInstance() {
        return INSTANCE;
    }

    public synchronized void registerProtocolFactory(String name, ProtocolFactory factory) {
        if (name == null) {
            return;
        }
        instances.remove(name);
        if (factory == null) {
            factories.remove(name);
        } else {
            factories.put(name, factory);
        }
    }

    public synchronized Object getProtocol(String name) {
        Object protocol = instances.get(name);
        if (protocol == null) {
            ProtocolFactory factory = factories.get(name);
            if (factory != null) {
                protocol = factory.create();
                if (protocol != null) {
                    instances.put(name, protocol);
                }
            }
        }
        return protocol;
    }
}
