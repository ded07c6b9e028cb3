/*
 * Base activity that reports its visibility to a tracking service looked up once in onCreate:
 * onResume passes the activity's short class name and identity hash, onPause signals the pause,
 * and subclasses can opt out by overriding canUseApplog.
 */
package com.bytedance.mpaas.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.bytedance.mpaas.applog.IBdtrackerService;
import com.bytedance.news.common.service.manager.ServiceManager;

public class BaseActivity extends AppCompatActivity {

    private IBdtrackerService mBdtrackerService;

    private String mActivityName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both lifecycle callbacks null-check the service looked up here, so a missing service
        // only disables reporting.
        mBdtrackerService = ServiceManager.getService(IBdtrackerService.class);
        mActivityName = getComponentName().getShortClassName();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mBdtrackerService != null && canUseApplog()) {

            mBdtrackerService.onActivityResume(mActivityName, hashCode());


        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mBdtrackerService != null && canUseApplog()) {

            mBdtrackerService.onActivityPaused();

        }
    }

    /**
     * 如果返回true，表示当前页面在埋点体系内，和applog有交互
     * 如果返回false，表示当前页面在埋点体系外，和applog解耦
     */
    protected boolean canUseApplog() {
        return true;
    }
}
