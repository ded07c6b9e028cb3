/*
 * Stand-in for the in-house MVP framework's presenter base: holds the context and the attached
 * view, and receives the host's lifecycle (AbsMvpActivity forwards each step). Subclasses override
 * the steps they need.
 */
package com.bytedance.frameworks.base.mvp;

import android.content.Context;
import android.os.Bundle;

public abstract class MvpPresenter<V extends MvpView> {
    private final Context mContext;
    private V mView;

    public MvpPresenter(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void attachView(V view) {
        mView = view;
    }

    /** Drops the view; a presenter outliving its screen must not touch it any more. */
    public void detachView() {
        mView = null;
    }

    public V getMvpView() {
        return mView;
    }

    public boolean hasMvpView() {
        return mView != null;
    }

    /** @param extras the host's intent extras; @param savedInstanceState the state saved before a re-creation */
    public void onCreate(Bundle extras, Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }
}
