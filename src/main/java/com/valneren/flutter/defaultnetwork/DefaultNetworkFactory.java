package com.valneren.flutter.defaultnetwork;

import android.content.Context;

import com.valneren.flutter.em.ProtocolFactory;
import com.valneren.flutter.networkprotocol.NetworkProtocol;

/**
 * The default "protocol_network", loaded by name by NetworkPlugin when the host registered none.
 */
public class DefaultNetworkFactory implements ProtocolFactory<NetworkProtocol> {
    private final Context context;

    public DefaultNetworkFactory(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public NetworkProtocol create() {
        return new DefaultNetwork(context);
    }
}
