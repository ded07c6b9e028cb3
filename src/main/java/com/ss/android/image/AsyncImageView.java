/*
 * An image view built on a Fresco drawee that loads images by URI or from an Image model, and can
 * paint an outline over the loaded picture. Every load asks getControllerBuilder for a freshly
 * reset builder tied to the current controller, fills it in, and installs the result with
 * setController. setImageURI and setImage return early when isRepeatRequest matches the url;
 * otherwise they record it with setLastRequestTag first. The outline uses state in mPaint,
 * mBorderRadius and mBorderRadiusStyle and is painted in onDraw after the image. The static
 * sDelayVisible flag can defer attachment to the front of the main queue, and detaching drops that
 * pending attach.
 */
package com.ss.android.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.bytedance.article.common.monitor.TLog;
import com.bytedance.common.utility.UIUtils;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.generic.TTGenericDraweeHierarchy;
import com.facebook.drawee.interfaces.SimpleDraweeControllerBuilder;
import com.facebook.drawee.view.TTSimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.net.TTCallerContext;
import com.bytedance.article.common.utils.TTUtils;
import com.ss.android.image.event.TTControllerListenerProxy;
import com.ss.android.image.model.ImageInfo;

public class AsyncImageView extends TTSimpleDraweeView {

	private final String TAG = "AsyncImageView";
	/**
	 * Starts at 0, which matches no style constant, so onDraw paints nothing until a style is set,
	 * even when mNeedDrawBorder is true.
	 */
	private int mBorderRadiusStyle = 0;
	private boolean mNeedDrawBorder = false;
	private Paint mPaint;
	private RectF mRectF;
	private float  mBorderWidth;
	private float mBorderRadius;
	private Path mPath;
	/**
	 * Eight corner radii as x,y pairs in Path.addRoundRect order: top-left, top-right,
	 * bottom-right, bottom-left.
	 */
	private float[] mRadius;
	
	public final static int ALL_RADIUS = 1;
	public final static int LEFT_RADIUS = 3;
	public final static int RIGHT_RADIUS = 4;
	public final static int TOP_RADIUS = 5;
	public final static int BOTTOM_RADIUS = 6;
	public final static int NO_RADIUS = 2;
	private Context mContext;
	/**
	 * Bound to this instance, so doDetach's removeCallbacksAndMessages(null) clears only this
	 * view's posted attach.
	 */
	private Handler mUIHandler = new Handler(Looper.getMainLooper());
	/**
	 * 延迟 attach，推迟到主线程消息队列的最前面执行
	 */
	public static boolean sDelayVisible = false;

	/**
	 * Volatile so a value written on another thread is seen by later reads; this class only stores
	 * and returns it.
	 */
	private volatile ImageInfo mCurrentImageInfo;

	private volatile ImageInfo mLoadedImageInfo;

	public AsyncImageView(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		init();
	}

	public AsyncImageView(Context context, TTGenericDraweeHierarchy hierarchy) {
		super(context, hierarchy);
		this.mContext = context;
		init();
	}

	private void init() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);
		mRectF = new RectF();
		mPath = new Path();
		mRadius = new float[8];
	}
	/**
	 * Turning the border on fixes it at 0.5dp wide with a 4dp radius. Turning it off keeps the
	 * style, width and colour, so a later true call replaces them.
	 */
	public void setNewStyleImageBorder(boolean needDrawBorder,int style) {
		if(needDrawBorder) {
			mNeedDrawBorder = true;
			mBorderRadiusStyle = style;
			this.setBorder(UIUtils.dip2Px(mContext, 0.5f), UIUtils.dip2Px(mContext, 4f), this.getResources().getColor(R.color.image_border_color));
			
		} else {
			mNeedDrawBorder = false;
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Painting after super.onDraw puts the outline on top of the image.
		super.onDraw(canvas);
		if (mNeedDrawBorder) {
			if (mBorderRadiusStyle == ALL_RADIUS) {
				mRectF.set(0, 0, getWidth(), getHeight());
				canvas.drawRoundRect(mRectF, mBorderRadius, mBorderRadius, mPaint);
			} else if (mBorderRadiusStyle == LEFT_RADIUS) {
				mRectF.set(0, 0, getWidth(), getHeight());
				// setRadius takes top-left, top-right, bottom-left, bottom-right, so (r, 0, r, 0)
				// rounds only the two left corners.
				setRadius(mBorderRadius, 0, mBorderRadius, 0);
				mPath.reset();
				mPath.addRoundRect(mRectF, mRadius, Path.Direction.CW);
				canvas.drawPath(mPath, mPaint);
			} else if (mBorderRadiusStyle == RIGHT_RADIUS) {
				mRectF.set(0, 0, getWidth(), getHeight());
				setRadius(0, mBorderRadius, 0, mBorderRadius);
				mPath.reset();
				mPath.addRoundRect(mRectF, mRadius, Path.Direction.CW);
				canvas.drawPath(mPath, mPaint);
			} else if (mBorderRadiusStyle == TOP_RADIUS) {
				mRectF.set(0, 0, getWidth(), getHeight());
				setRadius(mBorderRadius, mBorderRadius, 0, 0);
				mPath.reset();
				mPath.addRoundRect(mRectF, mRadius, Path.Direction.CW);
				canvas.drawPath(mPath, mPaint);
			} else if (mBorderRadiusStyle == BOTTOM_RADIUS) {
				mRectF.set(0, 0, getWidth(), getHeight());
				setRadius(0, 0, mBorderRadius, mBorderRadius);
				mPath.reset();
				mPath.addRoundRect(mRectF, mRadius, Path.Direction.CW);
				canvas.drawPath(mPath, mPaint);
			} else if (mBorderRadiusStyle == NO_RADIUS) {
				mRectF.set(0, 0, getWidth(), getHeight());
				// A zero radius gives a square outline with the same stroke as the other styles.
				canvas.drawRoundRect(mRectF, 0, 0, mPaint);
			}
		}
	}

	@Override
	protected SimpleDraweeControllerBuilder getControllerBuilder() {
		SimpleDraweeControllerBuilder controllerBuilder = super.getControllerBuilder();
		// The reset clears listener, requests and caller context from the previous load, so they
		// cannot leak into the new one.
		if (controllerBuilder instanceof AbstractDraweeControllerBuilder) {
			((AbstractDraweeControllerBuilder) controllerBuilder).reset();
		}
		// Passing the current controller lets build() reuse it rather than create a new one.
		controllerBuilder.setOldController(getController());
		return controllerBuilder;
	}

	public void setUrl(String url) {
		setImageURI(url == null ? null : Uri.parse(url));
	}

	/**
	 * WARNING, width and height will be ignored.
	 */
	public void setUrl(String url, int width, int height, ScalingUtils.ScaleType scaleType) {
		// Like the one-argument form, only url is used; scaleType is not applied either.
		setImageURI(url == null ? null : Uri.parse(url));
	}

	@Override
	protected void doAttach() {
		// With the flag set, the real attach is posted at the front of the main looper's queue and
		// runs after the current message finishes. It is not run inline.
		if(sDelayVisible){
			mUIHandler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					AsyncImageView.super.doAttach();
				}
			});
		}else{
			super.doAttach();
		}
	}

	@Override
	protected void doDetach() {
		// Removes a deferred attach that has not run yet, so a view detached in between is not
		// attached afterwards.
		mUIHandler.removeCallbacksAndMessages(null);
		super.doDetach();
	}

	@Override
	public void setImageURI(final Uri uri, @Nullable final Object callerContext) {
		setImageURI(uri, callerContext, null);
	}
	
	protected void setImageURI(Uri uri, @Nullable final Object callerContext, BaseControllerListener listener) {
	    if (uri != null) {
            String url = uri.toString();
            // An empty string becomes a null uri, so setUri(null) clears the image. Example: ""
            // gives uri null and url null, and the repeat check then runs on null.
            if (url != null && url.length() == 0) {
                uri = null;
                url = null;
            }

            // A repeat returns before any controller is built, so the view keeps its current
            // request.
            if (isRepeatRequest(url)) {
                TLog.i(TAG, "[setImageURI] isRepeatRequest");
                return;
            }

            // Runs only for a non-null uri; a null uri clears the image without updating the last
            // tag.
            setLastRequestTag(url);
        }
	    
		SimpleDraweeControllerBuilder controllerBuilder = getControllerBuilder();
		controllerBuilder.setCallerContext(callerContext);
		
		controllerBuilder.setUri(uri); 
		
		// Listeners can be attached only through the abstract builder; other builder types
		// silently drop the listener.
		if (listener != null && (controllerBuilder instanceof AbstractDraweeControllerBuilder)) {
		  ((AbstractDraweeControllerBuilder)controllerBuilder).setControllerListener(listener);
		}
		
		setController(controllerBuilder.build());
	}

	public void setImage(Image image) {
	    setImage(image, null);
	}

	public void setImageForLocal(Image image, int width, int height) {
	    setImageForLocal(image, width, height, null);
	}
	
	protected void setImageForLocal(Image image, int width, int height, BaseControllerListener listener){
		// Remote images, a null image, or a width or height of 0 or less all return without
		// changing the current controller.
		if (image == null || (!image.isLocal())) {
			return;
		}

		if(height <= 0 || width <= 0) {
			return;
		}

		SimpleDraweeControllerBuilder controllerBuilder = getControllerBuilder();
		ImageRequest[] requests = FrescoUtils.createImageRequests(image, width, height);
		if (controllerBuilder instanceof AbstractDraweeControllerBuilder) {
			if(listener!=null) {
				((AbstractDraweeControllerBuilder)controllerBuilder).setOldController(getController())
					.setControllerListener(listener)
					.setAutoPlayAnimations(true)
					.setFirstAvailableImageRequests(requests);
			} else {
				((AbstractDraweeControllerBuilder)controllerBuilder).setOldController(getController())
					.setAutoPlayAnimations(true)
					.setFirstAvailableImageRequests(requests);
			}
		}
		
		// getCallerContext always returns a new object, so this check always passes.
		if(getCallerContext(requests)!=null) {
			controllerBuilder.setCallerContext(getCallerContext(requests));
		}
		setController(controllerBuilder.build());
	}
	
	private TTCallerContext getCallerContext(ImageRequest[] requests) {
		TTCallerContext ctx = new TTNewCallerContext();
		if(requests!=null) {
			// With several requests, positions are numbered from 1. Example: three requests tag
			// their URLs 1, 2 and 3, while a single request is tagged 0. Null entries are skipped
			// but keep their position number.
			if(requests.length>1) {
				for(int i = 0; i < requests.length; i++) {
					if(requests[i] != null && requests[i].getSourceUri() != null)
					 ctx.setUrlIndex(requests[i].getSourceUri().toString(), i + 1);
				}
			} else if(requests.length==1) {
				if(requests[0] != null && requests[0].getSourceUri() != null)
					ctx.setUrlIndex(requests[0].getSourceUri().toString(), 0);
			}
		}
		// Returned even when requests is null or empty, in which case no URL index is set.
		return ctx;
	}

	public void setImage(Image image, BaseControllerListener listener) {
		if (image == null) {
			return;
		}

		// The repeat check and the tag use image.url, which may differ from the URIs inside the
		// built requests.
		if (isRepeatRequest(image.url)) {
			TLog.i(TAG, "[setImage] isRepeatRequest");
			return;
		}

		setLastRequestTag(image.url);
		
		if (image.isOpenSystrace) {
		  // The proxy wraps the caller's listener, which may be null, so tracing works with or
		  // without one.
		  listener = new TTControllerListenerProxy<>(getContext(), listener, image);
		}

		SimpleDraweeControllerBuilder controllerBuilder = getControllerBuilder();
		ImageRequest[] requests = FrescoUtils.createImageRequests(image);
		
		if (controllerBuilder instanceof AbstractDraweeControllerBuilder) {
			((AbstractDraweeControllerBuilder)controllerBuilder).setOldController(getController())
				.setControllerListener(listener)
				.setAutoPlayAnimations(true)
				.setFirstAvailableImageRequests(requests, false);
		}
		
		TTCallerContext callerContext = getCallerContext(requests);
		if (callerContext != null) {
		  if (image.ignoreMonitor) {
		    callerContext.addExtra("ignore_monitor", "true");
		  }
		  controllerBuilder.setCallerContext(callerContext);
		}
		setController(controllerBuilder.build());
	}

	public void setPlaceHolderImage(int resId) {
		getHierarchy().setPlaceholderImage(resId);
	}
	public void setPlaceHolderImage(Drawable drawable) {
		getHierarchy().setPlaceholderImage(drawable);
	}

	public void setActualImageScaleType(ScalingUtils.ScaleType scaleType) {
		getHierarchy().setActualImageScaleType(scaleType);
	}
	
	public void setImageRadius(float radius) {
		// A radius of 0 or less leaves any existing rounding in place; it cannot be used to remove
		// rounding.
		if(radius <= 0) {
			return;
		}
		RoundingParams roundingParams = new RoundingParams();
		roundingParams.setCornersRadius(radius);
		getHierarchy().setRoundingParams(roundingParams);
	}
	
	/**
	 * Only updates paint and radius. It does not enable drawing or set a style; the change shows
	 * on the next onDraw.
	 */
	public void setBorder(float width, float radius, int color) {
        mBorderRadius = radius;
        mPaint.setStrokeWidth(width);
        mPaint.setColor(color);
 	}
	
	/**
	 * The parameter order (lt, rt, lb, rb) differs from the array order, so rb fills slots 4–5 and
	 * lb fills 6–7.
	 */
	private void setRadius(float lt, float rt, float lb, float rb) {
		mRadius[0] = mRadius[1] = lt;
		mRadius[2] = mRadius[3] = rt;
		mRadius[4] = mRadius[5] = rb;
		mRadius[6] = mRadius[7] = lb;
	}
	
	public void onNightModeChanged(boolean mode) {
		if (mode) {
			// The filter applies to the actual image layer; false removes it by setting null.
			getHierarchy().setActualImageColorFilter(TTUtils.getNightColorFilter());
		} else {
			getHierarchy().setActualImageColorFilter(null);
		}
	}

	/**
	 * 当前的ImageInfo，与AsyncImageView绑定
	 */
	public void setCurrentImageInfo(ImageInfo imageInfo){
		mCurrentImageInfo = imageInfo;
	}

	/**
	 * 加载成功后的ImageInfo
	 */
	public void setLoadedImageInfo(ImageInfo imageInfo){
		mLoadedImageInfo = imageInfo;
	}

	public ImageInfo getCurrentImageInfo(){
		return mCurrentImageInfo;
	}

	public ImageInfo getLoadedImageInfo(){
		return mLoadedImageInfo;
	}

}
