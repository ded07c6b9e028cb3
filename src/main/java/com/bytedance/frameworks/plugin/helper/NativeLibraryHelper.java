/*
 * Copies a plugin APK's native libraries into a target directory by calling the platform's hidden
 * NativeLibraryHelper through reflection, with the path chosen by SDK level. Before Lollipop a
 * single static call does the copy. From Lollipop on, a Handle is opened on the APK and an ABI
 * list is chosen. The first ABI the APK ships libraries for is then recorded for the plugin
 * through MetaManager, its libraries are copied, and the handle is closed. Callers get the
 * framework's status code, or -1 when a caught failure occurs.
 */
package com.bytedance.frameworks.plugin.helper;

import android.annotation.TargetApi;
import android.os.Build;

import com.bytedance.frameworks.plugin.core.MetaManager;
import com.bytedance.frameworks.plugin.reflect.MethodUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * Copies a plugin's native libraries through the hidden framework NativeLibraryHelper.
 */
public class NativeLibraryHelper {

    /**
     * Returned for APKs without native libraries, so a resource-only plugin counts as a successful
     * copy.
     */
    private static final int INSTALL_SUCCEEDED = 1;

    // OK if no native code and only resource is delivered.
    private static final int NO_NATIVE_LIBRARIES = -114;

    private static final Class nativeLibraryHelperClass() throws ClassNotFoundException {
        return Class.forName("com.android.internal.content.NativeLibraryHelper");
    }

    private static final Class handleClass() throws ClassNotFoundException {
        return Class.forName("com.android.internal.content.NativeLibraryHelper$Handle");
    }

    /**
     * The package name is only used on the Lollipop-and-later path, where it keys the recorded
     * primary ABI.
     */
    public static final int copyNativeBinaries(File apkFile, File sharedLibraryDir, String pluginPackageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return copyNativeBinariesAfterL(apkFile, sharedLibraryDir, pluginPackageName);
        } else {
            return copyNativeBinariesBeforeL(apkFile, sharedLibraryDir);
        }
    }


    private static int copyNativeBinariesBeforeL(File apkFile, File sharedLibraryDir) {
        try {
            final Object[] args = new Object[]{apkFile, sharedLibraryDir};
            // The framework's status code is passed back unchanged; the caught reflection
            // exceptions fall through to -1 below.
            int res = (Integer) MethodUtils.invokeStaticMethod(nativeLibraryHelperClass(), "copyNativeBinariesIfNeededLI", args);
            return res;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static int copyNativeBinariesAfterL(File apkFile, File sharedLibraryDir, String pluginPackageName) {
        Object handle = null;
        try {
            // Any failure here leaves handle null, so the method returns -1 before touching the
            // ABI lists.
            handle = MethodUtils.invokeStaticMethod(handleClass(), "create", apkFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (handle == null) {
            return -1;
        }

        String[] abiList = Build.SUPPORTED_ABIS;

        // On 64-bit devices, an APK with Renderscript bitcode is restricted to the 32-bit ABIs.
        try{
            // Only 64-bit-capable devices narrow the list; if the bitcode check throws, the full
            // SUPPORTED_ABIS list is kept.
            if (Build.SUPPORTED_64_BIT_ABIS.length > 0) {
                if ((Boolean)MethodUtils.invokeStaticMethod(nativeLibraryHelperClass(), "hasRenderscriptBitcode", (Object) handle)) {
                    abiList = Build.SUPPORTED_32_BIT_ABIS;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Pick the first ABI from the list that the APK ships libraries for and copy those libraries.
        try {
            // The result is an index into abiList or a negative code. For example, with abiList
            // {arm64-v8a, armeabi-v7a} and an APK holding only armeabi-v7a libraries, abi is 1, so
            // armeabi-v7a is recorded and copied.
            final int abi = (Integer) MethodUtils.invokeStaticMethod(nativeLibraryHelperClass(), "findSupportedAbi", handle, abiList);

            if (abi >= 0) {
                final Object[] args = new Object[]{handle, sharedLibraryDir, abiList[abi]};

                // Remember the chosen ABI for the plugin.
                MetaManager.getInst().setPluginPrimaryCpuAbi(pluginPackageName, abiList[abi]);
                return (Integer) MethodUtils.invokeStaticMethod(nativeLibraryHelperClass(), "copyNativeBinaries", args);
            } else if (abi == NO_NATIVE_LIBRARIES) {
                return INSTALL_SUCCEEDED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This runs after either return in the try and after a caught exception, so the handle
            // is closed in every outcome once it exists.
            if (handle instanceof Closeable) {
                try {
                    ((Closeable) handle).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when findSupportedAbi gives some other negative code or a reflective call threw.
        return -1;
    }

}
