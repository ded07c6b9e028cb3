package com.draberen.start;

import com.android.internal.content.NativeLibraryHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The device's native part of Android's hidden NativeLibraryHelper (libandroid_runtime), which the
 * JVM does not have: a handle names the apk, and the ABI choice and the copy of {@code lib/<abi>/*.so}
 * read that apk. The plugin framework installs plugins through it. Use both shadows:
 * {@code @Config(shadows = {HostNativeLibraryHelper.class, HostNativeLibraryHelper.Handle.class})}.
 */
@Implements(value = NativeLibraryHelper.class, isInAndroidSdk = false)
public class HostNativeLibraryHelper {

    private static final int INSTALL_SUCCEEDED = 1;
    private static final int INSTALL_FAILED_INTERNAL_ERROR = -110;
    private static final int INSTALL_FAILED_NO_MATCHING_ABIS = -113;
    private static final int NO_NATIVE_LIBRARIES = -114;

    /** The handle holds no native archives: the calls below open the apk by its path. */
    @Implements(value = NativeLibraryHelper.Handle.class, isInAndroidSdk = false)
    public static class Handle {

        @Implementation
        protected static NativeLibraryHelper.Handle create(File packageFile) throws IOException {
            new ZipFile(packageFile).close(); // not an apk: no handle, as on a device
            return ReflectionHelpers.callConstructor(NativeLibraryHelper.Handle.class,
                    ClassParameter.from(String[].class, new String[]{packageFile.getPath()}),
                    ClassParameter.from(long[].class, new long[0]),
                    ClassParameter.from(boolean.class, false),
                    ClassParameter.from(boolean.class, true),
                    ClassParameter.from(boolean.class, false));
        }
    }

    private static String[] apks(NativeLibraryHelper.Handle handle) {
        return ReflectionHelpers.getField(handle, "apkPaths");
    }

    /** The ABI of a native library entry, lib/<abi>/<name>.so, or null for any other entry. */
    private static String abiOf(ZipEntry entry) {
        String[] parts = entry.getName().split("/");
        return parts.length == 3 && parts[0].equals("lib") && parts[2].endsWith(".so") ? parts[1] : null;
    }

    @Implementation
    protected static boolean hasRenderscriptBitcode(NativeLibraryHelper.Handle handle) throws IOException {
        for (String apk : apks(handle)) {
            try (ZipFile zip = new ZipFile(apk)) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    if (e.nextElement().getName().endsWith(".bc")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The index in supportedAbis of the first ABI the apk ships libraries for. */
    @Implementation
    protected static int findSupportedAbi(NativeLibraryHelper.Handle handle, String[] supportedAbis) {
        int best = NO_NATIVE_LIBRARIES;
        for (String apk : apks(handle)) {
            try (ZipFile zip = new ZipFile(apk)) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    String abi = abiOf(e.nextElement());
                    if (abi == null) {
                        continue;
                    }
                    if (best == NO_NATIVE_LIBRARIES) {
                        best = INSTALL_FAILED_NO_MATCHING_ABIS;
                    }
                    for (int i = 0; i < supportedAbis.length; i++) {
                        if (supportedAbis[i].equals(abi) && (best < 0 || i < best)) {
                            best = i;
                        }
                    }
                }
            } catch (IOException e) {
                return INSTALL_FAILED_INTERNAL_ERROR;
            }
        }
        return best;
    }

    /** Copies the apk's lib/<abi>/*.so into sharedLibraryDir. */
    @Implementation
    protected static int copyNativeBinaries(NativeLibraryHelper.Handle handle, File sharedLibraryDir, String abi) {
        for (String apk : apks(handle)) {
            try (ZipFile zip = new ZipFile(apk)) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    if (abi.equals(abiOf(entry))) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            Files.copy(in, new File(sharedLibraryDir, new File(entry.getName()).getName()).toPath(),
                                    StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            } catch (IOException e) {
                return INSTALL_FAILED_INTERNAL_ERROR;
            }
        }
        return INSTALL_SUCCEEDED;
    }
}
