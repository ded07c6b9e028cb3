/*
 * A home screen that lists Flutter packages in a RecyclerView and opens them by sending an intent
 * with the route-page action. onCreate wires up the list and installs a click listener in
 * MyAdapter's static slot. It then subscribes to Dynamicart state events, seeds the list with
 * installed kernel apps, asks for storage permissions, and starts a QR-code download if the
 * launching intent carries a URL. State events and download results are forwarded to the adapter.
 * A destroyed flag and handler cleanup keep late download callbacks from touching views after
 * onDestroy.
 */
package com.ss.android.dynamicart.homepage;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.bytedance.flutter.dynamicart.Dynamicart;
import com.bytedance.flutter.dynamicart.http.ServerConfigManager;
import com.bytedance.flutter.dynamicart.manage.KernelApp;
import com.bytedance.flutter.dynamicart.state.DynamicartState;
import com.bytedance.flutter.dynamicart.state.DynamicartStateListener;
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.List;

public class HomepageActivity extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener, DynamicartStateListener {

    private RecyclerView mRecyclerView;
    private MyAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The no-argument Handler binds to the UI thread's looper because the activity is built there;
     * it moves download callbacks onto that thread and times the refresh spinner.
     */
    private Handler mHandler = new Handler();
    private View mQRCodeDownloading;
    private MyAdapter.OnDynamicItemClickListener mOnItemClickListener;
    /**
     * Set in onDestroy and checked by the posted download runnables, since a download can finish
     * after the activity is gone.
     */
    private boolean mDestroyed;
    /** The Flutter route pages (vessel's FlutterRouteActivity). */
    static final String ROUTE_ACTION = "com.bytedance.flutter.vessel.ROUTE";




    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);
        setTitle(R.string.actionbar_title);

        mQRCodeDownloading = findViewById(R.id.qrcode_downloading);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        // The spinner starts on, so the list reads as loading until the first state change turns
        // it off in onDynamicStateChange.
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        // Opening a page (host route, preset, kernel app or QR test package) goes to the Flutter
        // route pages, as vessel's dynamic routes do: route, view token and kernel-app path extras.
        mOnItemClickListener = new MyAdapter.OnDynamicItemClickListener() {
            @Override
            public void onOpenItemClick(Context context, String pluginName, String route, String launchFilePath) {
                Intent intent = new Intent(ROUTE_ACTION);
                // setPackage keeps this implicit intent inside the app, so no other app's activity
                // for the same action can receive it.
                intent.setPackage(context.getPackageName());
                // An empty route falls back to "/"; the other extras are added only when
                // non-empty, so the target page sees them as absent rather than blank.
                intent.putExtra("route", TextUtils.isEmpty(route) ? "/" : route);
                if (!TextUtils.isEmpty(pluginName)) {
                    intent.putExtra("viewToken", pluginName);
                }
                if (!TextUtils.isEmpty(launchFilePath)) {
                    intent.putExtra("package_dill_path", launchFilePath);
                }
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "No Flutter route page: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The listener lives in a static field of MyAdapter that is shared across instances, so it
        // is set before the adapter is built and set again in onResume.
        MyAdapter.setOnItemClickListener(mOnItemClickListener);
        mAdapter = new MyAdapter(this,linearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        // Test items go in first; refreshInstalledState then reports installed apps into the same
        // adapter.
        mAdapter.addTestItems();
        Dynamicart.addStateListener(this);

        refreshInstalledState();

        requestPermissions();

        doQrCodeTest();
    }

    private void doQrCodeTest(){

        String url = getIntent().getStringExtra("qrcode_download_url");
        final String packageName = getIntent().getStringExtra("qrcode_package_name");


        // Without the URL extra no download starts; the package-name extra is used only after
        // success, as the view token.
        if(!TextUtils.isEmpty(url)){
            System.out.println("download url:"+url);
            Dynamicart.getAdapter().getDynamicDownloader().downloadQRApp(url, new AbsDownloadListener(){

                @Override
                public void onStart(DownloadInfo model) {
                    super.onStart(model);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mDestroyed) {
                                return;
                            }
                            mQRCodeDownloading.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onSuccessed(final DownloadInfo entity) {
                    super.onSuccessed(entity);

                    System.out.println("download success");
                    // 在主线程接收下载成功的回调
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mDestroyed) {
                                return;
                            }
                            mQRCodeDownloading.setVisibility(View.GONE);
                            // Read from MyAdapter rather than mOnItemClickListener, so whichever
                            // listener is currently installed handles the open.
                            MyAdapter.OnDynamicItemClickListener l = MyAdapter.getOnItemClickListener();
                            if(l != null){
                                System.out.println("download:"+entity.getTargetFilePath());
                                // The package name and saved file path are stored in MyAdapter's
                                // static fields before the redraw; the listener then opens the
                                // file with route "/".
                                MyAdapter.setQrcodePluginName(packageName);
                                MyAdapter.setQrcodeSavePath(entity.getTargetFilePath());
                                mAdapter.notifyDataSetChanged();
                                l.onOpenItemClick(HomepageActivity.this,
                                        packageName, "/", entity.getTargetFilePath());
                            }else{
                                System.out.println("download success listener is null");
                            }

                        }
                    });
                }

                @Override
                public void onFailed(DownloadInfo downloadInfo, BaseException e) {
                    super.onFailed(downloadInfo, e);
                    // 在主线程接收下载失败的回调
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mDestroyed) {
                                return;
                            }
                            mQRCodeDownloading.setVisibility(View.GONE);
                            Toast.makeText(HomepageActivity.this, R.string.qrcode_download_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });

        }

    }

    @Override
    public void onStateChanged(DynamicartState state) {
        onDynamicStateChange(state);
    }

    private void refreshInstalledState() {
        List<KernelApp> kernelApps = Dynamicart.getInstalledKernelApps();
        for (KernelApp app : kernelApps) {
            // Each installed kernel app is reported as a state change, so the adapter handles it
            // like a live event, and each call also stops the refresh spinner.
            DynamicartState state = DynamicartState.fromKernelApp(app, 5);
            onDynamicStateChange(state);
        }
    }

    /**
     * Returning true makes the inflated menu appear.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the hint item shows a dialog; every item still passes to the superclass.
        if (id == R.id.menu_hint) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.menu_hint)
                    .setMessage(R.string.debug_hint).show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs for listener events and for the startup seeding alike, so any state change clears the
     * spinner, not only one that follows a pull.
     */
    private void onDynamicStateChange(final DynamicartState state) {
        mAdapter.onDynamicStateChange(state);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // State changes produced by this download stop the spinner early; otherwise it is cleared
        // after 1000 ms whether or not anything arrived.
        ServerConfigManager.getInstance().autoDownload();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another HomepageActivity may have replaced the static listener while this one was in the
        // background, so it is put back on each resume.
        MyAdapter.setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        // Drops pending posts, including the delayed spinner reset; download callbacks that arrive
        // later still post, but their runnables return early on mDestroyed.
        mHandler.removeCallbacksAndMessages(null);
        // Clears the static listener only if it still belongs to this activity, so a newer
        // instance keeps its own and the static field no longer refers to this destroyed activity.
        if (MyAdapter.getOnItemClickListener() == mOnItemClickListener) {
            MyAdapter.setOnItemClickListener(null);
        }
        Dynamicart.removeStateListener(this);
    }

    private void requestPermissions() {
        // Both permissions are requested together, with request code 0, if either one is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }
    }
}
