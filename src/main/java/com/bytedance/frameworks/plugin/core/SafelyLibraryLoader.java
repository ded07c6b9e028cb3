/*
 * Loads a native library shipped inside an installed plugin and remembers names already loaded.
 * loadLibrary activates the plugin and loads the file from the plugin's native library directory.
 * On UnsatisfiedLinkError it deletes that file, extracts a fresh copy from the plugin APK with
 * unpackLibrary, and loads again. All state is static and guarded by the class lock.
 */
package com.bytedance.frameworks.plugin.core;

import android.os.Build;
import android.text.TextUtils;

import com.bytedance.frameworks.plugin.pm.PluginPackageManager;
import com.bytedance.frameworks.plugin.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 插件环境的so加载，包括解压so和加载so
 */
public class SafelyLibraryLoader {
    /**
     * Holds names exactly as passed, not mapped. It only grows, and a hit skips the plugin check
     * entirely.
     */
    private static List<String> sLoadedLibs = new ArrayList<>();

    /**
     * Returns false for an empty tag, an uninstalled plugin or any failure along the way.
     */
    public static synchronized boolean loadLibrary(String tag, String libname) {
        if(sLoadedLibs.contains(libname)){
            return true;
        }
        if(!TextUtils.isEmpty(tag) && PluginPackageManager.checkPluginInstalled(tag)) {
            try {
                //激活插件
                PluginPackageManager.activate(tag);
                int pluginVersion = PluginPackageManager.getInstalledPluginVersion(tag);
                String libDir = PluginContext.getNativeLibraryDir(tag, pluginVersion);
                System.load(new File(libDir, mapLibraryName(libname)).getPath());
                sLoadedLibs.add(libname);
            } catch (UnsatisfiedLinkError e) {
                // The file exists but could not be loaded, so it is deleted, re-extracted from the
                // plugin APK and loaded once more.
                int pluginVersion = PluginPackageManager.getInstalledPluginVersion(tag);
                String libDir = PluginContext.getNativeLibraryDir(tag, pluginVersion);
                File lib = new File(libDir, mapLibraryName(libname));
                if(lib.exists()){
                    //存在但是还是抛出异常，也就是loadlibrary失败
                   lib.delete();
                }

                File apkFile = new File(PluginContext.getSourceFile(tag, pluginVersion));
                //先尝试调用unpack释放so
                if(!unpackLibrary(apkFile, mapLibraryName(libname), lib)){
                    return false;
                }

                try {
                    System.load(lib.getPath());
                    sLoadedLibs.add(libname);
                } catch (Throwable e1) {
                    return false;
                }
            } catch (Throwable e) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Names already shaped like lib<word chars>.so are kept as they are. Any other name goes
     * through System.mapLibraryName, which turns "foo" into "libfoo.so" on Android.
     */
    private static String mapLibraryName(String libname) {
        final Pattern libPattern = Pattern.compile("lib\\w+\\.so");
        if (!libPattern.matcher(libname).matches()) {
            libname = System.mapLibraryName(libname);
        }
        return libname;
    }

    /**
     * Looks for lib/<CPU_ABI>/<name> in the APK first. If that is missing, it tries the ABI cut at
     * its first '-', so "armeabi-v7a" becomes "armeabi". Returns false when neither entry exists
     * or anything throws, and all three handles are closed in finally.
     */
    private static boolean unpackLibrary(File apkFile, String libname, File outputFile){
        //从APK文件解压出so到outputFile
        InputStream is = null;
        FileOutputStream fos = null;
        ZipEntry entry;
        ZipFile file = null;
        try {
            file = new ZipFile(apkFile, ZipFile.OPEN_READ);
            entry = file.getEntry("lib/" + Build.CPU_ABI + "/" + libname);
            if (entry == null) {
                int pos = Build.CPU_ABI.indexOf('-');
                entry = file.getEntry("lib/" + Build.CPU_ABI.substring(0, pos > 0 ? pos : Build.CPU_ABI.length()) + "/" + libname);
                if(entry == null) {
                    return false;
                }
            }
            outputFile.createNewFile();
            is = file.getInputStream(entry);
            fos = new FileOutputStream(outputFile);
            byte[] buf = new byte[16384];
            // Copies in 16 KB chunks and stops when read returns 0 or -1.
            for (int c = is.read(buf); c > 0; c = is.read(buf))
                fos.write(buf, 0, c);

        }catch (Throwable e){
            return false;
        }finally {
            if(is != null) {
                IOUtils.closeSilently(is);
            }
            if(fos != null) {
                IOUtils.closeSilently(fos);
            }
            if(file != null){
                try {
                    file.close();
                } catch (Exception e) {
                }
            }
        }

        return true;
    }

}
