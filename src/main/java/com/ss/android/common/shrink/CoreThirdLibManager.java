/*
 * Holds a process-wide manager set through setInstance and loads an adapter by reflection from a
 * configured class name. tryResolveImpl attempts this at most once, since a static flag is set
 * before loading; setThirdLibAdapterClass therefore only has effect if called before that first
 * attempt.
 */
package com.ss.android.common.shrink;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.StringUtils;

public abstract class CoreThirdLibManager implements IThirdLibAdapter {

    protected static CoreThirdLibManager sInstance = null;

    private static String sThirdLibAdapterClass = null;

    private static boolean sImplResolved = false;

    protected IThirdLibAdapter mThirdLibAdapter;

    public void setThirdLibAdapterClass(String className) {
        sThirdLibAdapterClass = className;
    }

    /**
     * The flag is set before loading, so an empty name or a failed load is never retried; the
     * class needs a public no-arg constructor, and an object that is not an IThirdLibAdapter
     * leaves mThirdLibAdapter unchanged.
     */
    protected synchronized void tryResolveImpl() {
        if (!sImplResolved) {
            sImplResolved = true;
            if (StringUtils.isEmpty(sThirdLibAdapterClass)) {
                return;
            }

            try {
                Object object = Class.forName(sThirdLibAdapterClass).newInstance();
                if (object instanceof IThirdLibAdapter) {
                    mThirdLibAdapter = (IThirdLibAdapter) object;
                }
                Logger.d("ThirdLibManager", "load ThirdLibAdapter done: ");
            } catch (Throwable e) {
                Logger.w("ThirdLibManager", "load ThirdLibAdapter exception: " + e);
            }
        }
    }

    public static void setInstance(CoreThirdLibManager instancePara) {
        sInstance = instancePara;
    }

    /**
     * instanceof is false for null, so this throws until setInstance has been given a non-null
     * manager.
     */
    public static CoreThirdLibManager inst() {
        if (sInstance instanceof CoreThirdLibManager) {
            return sInstance;
        } else {
            throw new IllegalStateException("CoreThirdLibManager not init or invalid");
        }
    }
}
