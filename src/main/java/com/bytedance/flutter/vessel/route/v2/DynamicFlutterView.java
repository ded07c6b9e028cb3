/*
 * Extends the embedding FlutterView with an ImageView cover placed above the render surface. The
 * cover shows the builder's drawable until the first route reply, or a bitmap of the last frame
 * while the view is detached, and hideCover removes it. mFlutterView holds the first child, and
 * the surface methods act on it only when it is a SurfaceView.
 */
package com.bytedance.flutter.vessel.route.v2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.ImageView;

import io.flutter.embedding.android.FlutterView;

public class DynamicFlutterView extends FlutterView {
    private Drawable mCoverDrawable;
    private ImageView mCoverView;
    /**
     * Initialized after the super constructor returns and before the cover is added, so it takes
     * the first child that the superclass created, not the cover.
     */
    private io.flutter.embedding.engine.renderer.RenderSurface mFlutterView =
            (io.flutter.embedding.engine.renderer.RenderSurface) getChildAt(0);

    public DynamicFlutterView(@NonNull Context context,
                              DynamicFlutterViewBuilder builder) {
        super(context, builder.mRenderMode, builder.mTransparencyMode);
        mCoverDrawable = builder.mCoverDrawable;
        mCoverView = new ImageView(context);
        // The cover is added last, so it draws above the render surface; it starts hidden.
        addView(mCoverView);
        mCoverView.setVisibility(GONE);
    }

    public void setTransparentBackground() {
        if (mFlutterView instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) mFlutterView;
            surfaceView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * With no attached renderer, the cover is still made visible with whatever image it already
     * holds.
     */
    public void showScreenShotCover() {
        io.flutter.embedding.engine.renderer.FlutterRenderer renderer = mFlutterView.getAttachedRenderer();
        if (renderer != null) {
            mCoverView.setImageBitmap(renderer.getBitmap());
        }
        mCoverView.setVisibility(VISIBLE);
    }

    public void showOriginalCover() {
        if (mCoverDrawable != null) {
            mCoverView.setImageDrawable(mCoverDrawable);
        }
        mCoverView.setVisibility(VISIBLE);
    }

    public void hideCover() {
        mCoverView.setVisibility(GONE);
        mCoverView.setImageDrawable(null);
    }

    @Override
    public boolean onHoverEvent(@NonNull MotionEvent event) {
        // Hover events are always reported as unhandled.
        return false;
    }

    @Override
    public void detachFromFlutterEngine() {
        super.detachFromFlutterEngine();
        // After detaching, the surface's alpha is set back to 1 when it is a SurfaceView.
        if (mFlutterView instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) mFlutterView;
            surfaceView.setAlpha(1f);
        }
    }
}
