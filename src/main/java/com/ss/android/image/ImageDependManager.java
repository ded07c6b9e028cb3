/*
 * An eagerly created shared instance, returned by inst; getId hands the id back unchanged whatever
 * option is, and isHttpUrl delegates to HttpUtils.
 */
package com.ss.android.image;

import com.ss.android.common.util.HttpUtils;

public class ImageDependManager
{

    private static ImageDependManager mInstance = new ImageDependManager();

    public ImageDependManager()
    {
    }

    public static ImageDependManager inst()
    {
        return mInstance;
    }

    public int getId(int id, boolean option)
    {
        return id;
    }

    public boolean isHttpUrl(String url)
    {
        return HttpUtils.isHttpUrl(url);
    }

}
