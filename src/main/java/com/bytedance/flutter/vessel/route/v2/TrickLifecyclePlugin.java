/*
 * Engine plugin that binds a Flutter engine to a host activity, which need not be a
 * FlutterActivity. tryAttachActivity reads the activity the control surface currently holds
 * through reflection and attaches the new one only when it differs. On attach the plugin stores
 * the activity, constructs a platform b_2 object with it and the platform channel, and, for hosts
 * that are not a FlutterActivity, observes the activity lifecycle so ON_RESUME and ON_PAUSE call
 * the engine's lifecycle channel. On detach it clears the platform message handler and removes the
 * observer.
 */
package com.bytedance.flutter.vessel.route.v2;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.support.annotation.NonNull;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.plugins.a.c_2;
import io.flutter.embedding.engine.plugins.a_2;
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;

import java.lang.reflect.Field;

public class TrickLifecyclePlugin implements LifecycleObserver, a_2,
    io.flutter.embedding.engine.plugins.a.a_2 {

  /**
   * The surface passed to tryAttachActivity must be an instance of this class, or the reflective
   * read fails.
   */
  private static final String CLASS_NAME = "io.flutter.embedding.engine.c";
  private Lifecycle mLifecycle;
  private io.flutter.embedding.engine.a_2 mFlutterEngine;
  private Activity mActivity;
  /**
   * The Field is looked up once and shared by all calls.
   */
  private static Field sField;

  static void tryAttachActivity(@NonNull
      io.flutter.embedding.engine.plugins.a.b_2 surface, @NonNull Activity activity,
      @NonNull Lifecycle lifecycle) {
    // Reads the engine's attached activity reflectively and re-attaches only when it differs.
    try {
      if (sField == null) {
        sField = Class.forName(CLASS_NAME).getDeclaredField("activity");
        if (!sField.isAccessible()) {
          sField.setAccessible(true);
        }
      }
      Activity currentActivity = (Activity) sField.get(surface);
      if (currentActivity != activity) {
        surface.a(activity, lifecycle);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onAttachedToEngine(@NonNull a_2.b_2 binding) {
    // Must be set before any activity attach, because the attach and detach paths use the engine.
    mFlutterEngine = binding.getFlutterEngine();
  }

  @Override
  public void onDetachedFromEngine(@NonNull a_2.b_2 binding) {

  }

  @Override
  public void onAttachedToActivity(@NonNull c_2 binding) {
    onAttachActivityInner(binding);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    onDetachActivityInner();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull c_2 binding) {
    onAttachActivityInner(binding);
  }

  @Override
  public void onDetachedFromActivity() {
    onDetachActivityInner();
  }

  private void onAttachActivityInner(@NonNull c_2 binding) {
    mActivity = binding.getActivity();
    // Constructed for its side effect on the platform channel; cleared again on detach.
    new io.flutter.plugin.platform.b_2(
        mActivity, mFlutterEngine.getPlatformChannel()
    );
    // A FlutterActivity host is not observed, so this plugin adds no lifecycle calls for it.
    if (!(mActivity instanceof FlutterActivity)) {
      // The cast assumes the binding's lifecycle object is a HiddenLifecycleReference.
      mLifecycle = ((HiddenLifecycleReference) binding.getLifecycle())
          .getLifecycle();
      mLifecycle.addObserver(this);
    }
  }

  private void onDetachActivityInner() {
    mActivity = null;
    mFlutterEngine.getPlatformChannel().setPlatformMessageHandler(null);
    if (mLifecycle != null) {
      mLifecycle.removeObserver(this);
      mLifecycle = null;
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
  public void onActivityResume() {
    // Runs on the host's ON_RESUME while observed and calls b() on the engine's lifecycle channel.
    mFlutterEngine.getLifecycleChannel().b();
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
  public void onActivityPaused() {
    // On ON_PAUSE, a() and then c() are called on the lifecycle channel, in that order.
    mFlutterEngine.getLifecycleChannel().a();
    mFlutterEngine.getLifecycleChannel().c();
  }
}
