package com.unicom.xiaowo.codec;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The charset every text of the flow protocol is turned into bytes with. */
public final class CharsetConstants {
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    private CharsetConstants() {
    }
}
