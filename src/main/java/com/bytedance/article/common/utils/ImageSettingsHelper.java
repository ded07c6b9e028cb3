/*
 * Puts two settings stores behind one lazily created instance: local preferences for the image
 * loading mode, the manual-change flag and the last cache clear time, plus server image settings
 * for awebp. Most getters and setters pass straight through. The load pref is range-checked on
 * read, and avatar loading combines the pref with the Wi-Fi state.
 */
package com.bytedance.article.common.utils;

import android.content.Context;

import com.bytedance.article.common.settings.ImageLocalSettings;
import com.bytedance.article.common.settings.ImageSettings;
import com.bytedance.news.common.settings.SettingsManager;
import com.ss.android.common.util.NetworkStatusMonitor;

/**
 * A helper of get and set image settings
 */
public class ImageSettingsHelper {

    private ImageLocalSettings mLocalSettings;

    /**
     * Both stores are obtained once here, so the helper keeps the same store objects for its whole
     * lifetime.
     */
    private ImageSettingsHelper() {
        mLocalSettings = SettingsManager.obtain(ImageLocalSettings.class);
        mImageSettings = SettingsManager.obtain(ImageSettings.class);
    }

    /**
     * The holder class defers construction to the first getInstance call, and class initialization
     * makes that construction happen only once, even across threads.
     */
    private static class InstanceHolder {
        private static final ImageSettingsHelper INSTANCE = new ImageSettingsHelper();
    }

    public static ImageSettingsHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * get image display pref, values outside 0..2 fall back to 0
     */
    public int getLoadImagePref() {
        int value = mLocalSettings.getLoadImagePref();
        // For example, a stored 5 or -1 is read back as 0.
        if (value < 0 || value > 2) {
            value = 0;
        }
        return value;
    }

    /**
     * Stores the value unchecked; getLoadImagePref clamps it later, while getAllowAvatarImage
     * reads it raw.
     */
    public void setLoadImagePref(int value) {
        mLocalSettings.setLoadImagepref(value);
    }

    /**
     * to identify if user changed image display mode by manual
     */
    public boolean getIsImageDisplayModeChangedByUser() {
        return mLocalSettings.getIsImageDisplayModeChangedByUser();
    }

    public void setIsImageDisplayModeChangedByUser(boolean value) {
        mLocalSettings.setIsImageDisplayModeChangedByUser(value);
    }

    /**
     * Whether avatar image is loaded or not
     */
    public boolean getAllowAvatarImage(Context context) {
        // Uses the raw stored pref, not the range-checked one, so any value other than 2 allows
        // avatars regardless of the network.
        NetworkStatusMonitor monitor = NetworkStatusMonitor.getIns(context);
        // pref 2: images are only loaded on wifi
        return mLocalSettings.getLoadImagePref() != 2 ||
                monitor.isWifiOn();
    }

    public long getClearCacheTime() {
        return mLocalSettings.getClearCacheTime();
    }

    public void setClearCacheTime(long time) {
        mLocalSettings.setClearCacheTime(time);
    }

    private ImageSettings mImageSettings;

    /**
     * Each call reads the current awebp config object from the image settings.
     */
    public boolean enableAwebp() {
        return mImageSettings.getAwebpConfig().enableAwebp;
    }

    public long getAwebpNativeConvertSizeLimit() {
        return mImageSettings.getAwebpConfig().awebpNativeConvertSizeLimit;
    }
}
