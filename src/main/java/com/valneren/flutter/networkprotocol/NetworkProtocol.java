package com.valneren.flutter.networkprotocol;

/**
 * What the "tt_network" channel needs from a network stack; each call carries one NetworkParam and
 * answers through its result.
 */
public interface NetworkProtocol {
    void send(NetworkParam param);

    void downloadFile(NetworkParam param);

    void getFilePath(NetworkParam param);

    void postMultiPart(NetworkParam param);

    void getCommonParams(NetworkParam param);
}
