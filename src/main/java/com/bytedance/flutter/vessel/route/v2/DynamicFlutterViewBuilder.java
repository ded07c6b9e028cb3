/*
 * Collects render mode, transparency mode and cover drawable for DynamicFlutterView, whose
 * constructor reads these package-private fields directly; each setter returns the builder for
 * chaining.
 */
package com.bytedance.flutter.vessel.route.v2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import io.flutter.embedding.android.FlutterView;

public class DynamicFlutterViewBuilder {
    /**
     * The defaults are surface rendering, opaque and a white cover; if setCoverDrawable gets null,
     * showOriginalCover shows the cover with no image set.
     */
    FlutterView.b_2 mRenderMode = FlutterView.b_2.surface;
    FlutterView.c_2 mTransparencyMode = FlutterView.c_2.opaque;
    Drawable mCoverDrawable = new ColorDrawable(Color.WHITE);
    private Context mContext;

    public DynamicFlutterViewBuilder(Context context) {
        mContext = context;
    }

    public DynamicFlutterViewBuilder setRenderMode(FlutterView.b_2 renderMode) {
        mRenderMode = renderMode;
        return this;
    }

    public DynamicFlutterViewBuilder setTransparencyMode(FlutterView.c_2 transparencyMode) {
        mTransparencyMode = transparencyMode;
        return this;
    }

    public DynamicFlutterViewBuilder setCoverDrawable(Drawable drawable) {
        mCoverDrawable = drawable;
        return this;
    }

    public DynamicFlutterView build() {
        return new DynamicFlutterView(mContext, this);
    }
}
