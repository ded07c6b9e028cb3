/*
 * Stand-in for the in-house MVP framework's activity base (an AppCompat activity): creates the
 * presenter, attaches itself as the presenter's view, inflates the layout and lets subclasses wrap
 * it (onCreateContentView) before it becomes the content, and forwards every lifecycle step to the
 * presenter. The presenter is detached and destroyed with the activity.
 */
package com.bytedance.frameworks.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.frameworks.base.mvp.MvpPresenter;
import com.bytedance.frameworks.base.mvp.MvpView;

public abstract class AbsMvpActivity<P extends MvpPresenter> extends AppCompatActivity implements MvpView {
    private P mPresenter;

    /** The presenter of this screen, or null if the subclass has none. */
    protected abstract P createPresenter(Context context);

    /** The layout to show; 0 when the subclass sets its content itself. */
    protected abstract int getContentViewLayoutId();

    public P getPresenter() {
        return mPresenter;
    }

    /** Gives subclasses the inflated layout; what is returned becomes the content view. */
    protected View onCreateContentView(View contentView) {
        return contentView;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = createPresenter(this);
        if (mPresenter != null) {
            mPresenter.attachView(this);
        }
        int layoutId = getContentViewLayoutId();
        if (layoutId != 0) {
            // inflated against a frame so the layout's root keeps its layout parameters
            View content = getLayoutInflater().inflate(layoutId, new FrameLayout(this), false);
            setContentView(onCreateContentView(content));
        }
        if (mPresenter != null) {
            Intent intent = getIntent();
            mPresenter.onCreate(intent != null ? intent.getExtras() : null, savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mPresenter != null) {
            mPresenter.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPresenter != null) {
            mPresenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPresenter != null) {
            mPresenter.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mPresenter != null) {
            mPresenter.onStop();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPresenter != null) {
            mPresenter.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.onDestroy();
            mPresenter.detachView();
        }
    }
}
