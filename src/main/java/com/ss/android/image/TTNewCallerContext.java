/*
 * Keeps URLs in the order that setUrlIndex receives them, ignoring the index the caller passes,
 * and answers getUrlIndex from that list.
 */
package com.ss.android.image;

import android.text.TextUtils;

import com.facebook.net.TTCallerContext;

import java.util.ArrayList;

public class TTNewCallerContext extends TTCallerContext {

    public final ArrayList<String> mUrls = new ArrayList<String>();

    @Override
    public void setUrlIndex(String url, int urlIndex) {
        if (TextUtils.isEmpty(url)){
            return;
        }
        mUrls.add(url);
    }

    @Override
    public int getUrlIndex(String url) {
        final int index = mUrls.indexOf(url);
        if (index != -1 && mUrls.size() > 1){
            return index + 1;
        }
        return index;
    }
}
