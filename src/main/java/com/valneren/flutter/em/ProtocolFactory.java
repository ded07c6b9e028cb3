package com.valneren.flutter.em;

/**
 * Makes the implementation of one protocol; registered with ProtocolProvider under a name.
 */
public interface ProtocolFactory<T> {
    T create();
}
