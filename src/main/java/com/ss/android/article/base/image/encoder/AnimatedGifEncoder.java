package com.ss.android.article.base.image.encoder;

/**
 * The article module's GIF encoder: the same encoder the Fresco transcoder uses
 * (com.bytedance.fresco.encoder.AnimatedGifEncoder).
 */
public class AnimatedGifEncoder extends com.bytedance.fresco.encoder.AnimatedGifEncoder {
}
