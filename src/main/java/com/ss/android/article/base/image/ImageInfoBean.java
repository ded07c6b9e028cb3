package com.ss.android.article.base.image;

import android.net.Uri;
import android.text.TextUtils;

import com.ss.android.image.FrescoUtils;
import com.ss.android.image.Image;
import com.ss.android.image.model.ImageUrlInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An article image to download: its uri (the key it is known by) and the urls it can be fetched
 * from, in order.
 */
public class ImageInfoBean {
    public final String uri;
    public final List<ImageUrlInfo> imageUrlList;

    public ImageInfoBean(String uri, List<ImageUrlInfo> imageUrlList) {
        this.uri = uri;
        this.imageUrlList = imageUrlList != null ? imageUrlList : new ArrayList<ImageUrlInfo>();
    }

    /** The image to hand to Fresco, or null when there is no url to fetch it from. */
    public Image getImage() {
        List<Image.UrlItem> items = new ArrayList<>();
        for (ImageUrlInfo info : imageUrlList) {
            if (info != null && !TextUtils.isEmpty(info.mUrl)) {
                Image.UrlItem item = new Image.UrlItem();
                item.url = info.mUrl;
                items.add(item);
            }
        }
        if (items.isEmpty()) {
            return null;
        }
        Image image = new Image();
        image.uri = uri;
        image.url = items.get(0).url;
        image.url_list = items;
        return image;
    }

    /** True when one of the urls is already in Fresco's disk cache. */
    public boolean checkFrescoDownload() {
        return getCachedFile() != null;
    }

    /** The disk-cache file of the first cached url, or null. */
    public File getCachedFile() {
        for (ImageUrlInfo info : imageUrlList) {
            if (info != null && !TextUtils.isEmpty(info.mUrl)) {
                File f = FrescoUtils.getCachedImageOnDisk(Uri.parse(info.mUrl));
                if (f != null && f.isFile()) {
                    return f;
                }
            }
        }
        return null;
    }
}
