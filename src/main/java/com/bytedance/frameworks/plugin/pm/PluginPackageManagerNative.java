/*
 * Carries plugin package manager calls between processes as numbered Parcel transactions. A caller
 * gets an IPluginPackageManager from getDefault(), which lazily builds a Proxy over a CourierProxy
 * for CONTENT_URI. Each Proxy method writes its arguments into a fresh Parcel, and call() sends it
 * with a code and checks the reply for an exception before the method reads its result. On the
 * serving side, onTransact() reads the arguments for that code in the same order, calls the
 * subclass's implementation, and writes an exception-free header followed by the result. The write
 * order in each Proxy method and the read order in the matching case form one contract, so
 * changing either side alone breaks every call with that code.
 */
package com.bytedance.frameworks.plugin.pm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import android.os.Parcel;
import android.text.TextUtils;

import com.bytedance.frameworks.plugin.PluginApplication;
import com.bytedance.frameworks.plugin.core.Courier;
import com.bytedance.frameworks.plugin.core.CourierProxy;
import com.bytedance.frameworks.plugin.core.ICourier;
import com.bytedance.frameworks.plugin.util.Singleton;
import com.bytedance.frameworks.plugin.dependency.BaseAttribute;

import java.util.List;

/**
 * Wire side of the plugin package manager, served as a ContentProvider at
 * {@code content://<host package>.pm.PPMP/call}. getDefault() gives a client that talks through a
 * Courier proxy; onTransact() decodes the same call codes (1-31, in the order of
 * IPluginPackageManager) on the serving side and calls the methods a subclass implements.
 */
public abstract class PluginPackageManagerNative extends Courier implements IPluginPackageManager {

    /**
     * Public and mutable. create() uses the value as it stands when it is not empty, and fills it
     * only when it is empty, putting the host package name in place of %s in the pattern. Setting
     * it before the first getDefault() call therefore points the client at another authority.
     */
    public static String CONTENT_URI;

    /**
     * Holds the process-wide client. create() runs only when the Singleton needs its instance, so
     * nothing is built and CONTENT_URI is not read until getDefault() is first called.
     */
    private static final Singleton<IPluginPackageManager> gDefault = new Singleton<IPluginPackageManager>() {
        @Override
        protected IPluginPackageManager create() {
            if (TextUtils.isEmpty(CONTENT_URI)) {
                CONTENT_URI = String.format("content://%s.pm.PPMP/call",
                        PluginApplication.getAppContext().getPackageName());
            }
            // If CourierProxy.proxy returns null, asInterface returns null too, so create() can
            // hand back null instead of a client.
            return asInterface(CourierProxy.proxy(CONTENT_URI));
        }
    };

    /**
     * Wraps any courier in the Proxy below; a null courier gives null rather than a client that
     * would fail on its first call.
     */
    public static IPluginPackageManager asInterface(ICourier courier) {
        return courier == null ? null : new Proxy(courier);
    }

    public static IPluginPackageManager getDefault() {
        return gDefault.get();
    }

    /**
     * Dispatches one incoming call by code. Each case reads its arguments in the exact order the
     * matching Proxy method wrote them, calls the implementation, and then writes
     * writeNoException() before any result, because Proxy.call() runs readException() on the reply
     * first. An exception thrown by the implementation leaves onTransact before the header is
     * written and propagates to whoever called onTransact.
     */
    @Override
    protected void onTransact(int code, Parcel data, Parcel reply) throws Exception {
        switch (code) {
            case 1: {
                tryLoad(data.readString());
                reply.writeNoException();
                break;
            }
            case 2: {
                boolean result = isReady();
                reply.writeNoException();
                // Booleans travel as ints, 1 for true and 0 for false; the Proxy treats any
                // non-zero value as true.
                reply.writeInt(result ? 1 : 0);
                break;
            }
            case 3: {
                waitForReady();
                reply.writeNoException();
                break;
            }
            case 4: {
                boolean result = isPluginPackage(data.readString());
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                break;
            }
            case 5: {
                List<String> result = getExistedPluginPackageNames();
                reply.writeNoException();
                // writeStringList writes a length of -1 for a null list, so a null result reaches
                // the Proxy as null rather than as an empty list.
                reply.writeStringList(result);
                break;
            }
            case 6: {
                activate(data.readString());
                reply.writeNoException();
                break;
            }
            case 7: {
                String result = getKingPluginPackageName();
                reply.writeNoException();
                reply.writeString(result);
                break;
            }
            case 8: {
                String result = generateContextPackageName(data.readString());
                reply.writeNoException();
                reply.writeString(result);
                break;
            }
            case 9: {
                boolean result = isStandalone(data.readString());
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                break;
            }
            case 10: {
                BaseAttribute result = getPluginBaseAttribute(data.readString());
                reply.writeNoException();
                // writeTypedObject writes a presence marker before the object, so a null
                // BaseAttribute reaches the Proxy as null; flags 0 means no parcelable write
                // flags.
                reply.writeTypedObject(result, 0);
                break;
            }
            case 11: {
                List<BaseAttribute> result = getAllPluginBaseAttribute();
                reply.writeNoException();
                reply.writeTypedList(result);
                break;
            }
            case 12: {
                boolean result = checkPluginInstalled(data.readString());
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                break;
            }
            case 13: {
                // Reads the package name first, then the flags, matching Proxy.getPackageInfo.
                // Java evaluates call arguments left to right, which makes this in-line reading
                // order well defined.
                PackageInfo result = getPackageInfo(data.readString(), data.readInt());
                reply.writeNoException();
                reply.writeTypedObject(result, 0);
                break;
            }
            case 14: {
                int result = getInstalledPluginVersion(data.readString());
                reply.writeNoException();
                reply.writeInt(result);
                break;
            }
            case 15: {
                List<String> result = getInstalledPackageNames();
                reply.writeNoException();
                reply.writeStringList(result);
                break;
            }
            case 16: {
                boolean result = shareResources(data.readString());
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                break;
            }
            case 17: {
                // Reads package name, then process name, then flags. The two strings are told
                // apart only by position, so swapping them on either side would silently mix them
                // up.
                List<ProviderInfo> result = getProviders(data.readString(), data.readString(), data.readInt());
                reply.writeNoException();
                reply.writeTypedList(result);
                break;
            }
            case 18: {
                // The component was written with writeTypedObject, so it is read back with the
                // matching typed read, and it is null if the caller passed null.
                ActivityInfo result = getActivityInfo(data.readTypedObject(ComponentName.CREATOR), data.readInt());
                reply.writeNoException();
                reply.writeTypedObject(result, 0);
                break;
            }
            case 19: {
                ActivityInfo result = getReceiverInfo(data.readTypedObject(ComponentName.CREATOR), data.readInt());
                reply.writeNoException();
                reply.writeTypedObject(result, 0);
                break;
            }
            case 20: {
                ServiceInfo result = getServiceInfo(data.readTypedObject(ComponentName.CREATOR), data.readInt());
                reply.writeNoException();
                reply.writeTypedObject(result, 0);
                break;
            }
            case 21: {
                ProviderInfo result = getProviderInfo(data.readTypedObject(ComponentName.CREATOR), data.readInt());
                reply.writeNoException();
                reply.writeTypedObject(result, 0);
                break;
            }
            case 22: {
                // Reads intent, resolved type, then flags, the same three-value layout used by
                // codes 22 to 27.
                ResolveInfo result = resolveIntent(data.readTypedObject(Intent.CREATOR), data.readString(), data.readInt());
                reply.writeNoException();
                reply.writeTypedObject(result, 0);
                break;
            }
            case 23: {
                List<ResolveInfo> result = queryIntentActivities(data.readTypedObject(Intent.CREATOR), data.readString(), data.readInt());
                reply.writeNoException();
                reply.writeTypedList(result);
                break;
            }
            case 24: {
                List<ResolveInfo> result = queryIntentReceivers(data.readTypedObject(Intent.CREATOR), data.readString(), data.readInt());
                reply.writeNoException();
                reply.writeTypedList(result);
                break;
            }
            case 25: {
                ResolveInfo result = resolveService(data.readTypedObject(Intent.CREATOR), data.readString(), data.readInt());
                reply.writeNoException();
                reply.writeTypedObject(result, 0);
                break;
            }
            case 26: {
                List<ResolveInfo> result = queryIntentServices(data.readTypedObject(Intent.CREATOR), data.readString(), data.readInt());
                reply.writeNoException();
                reply.writeTypedList(result);
                break;
            }
            case 27: {
                List<ResolveInfo> result = queryIntentProviders(data.readTypedObject(Intent.CREATOR), data.readString(), data.readInt());
                reply.writeNoException();
                reply.writeTypedList(result);
                break;
            }
            case 28: {
                ProviderInfo result = resolveContentProvider(data.readString(), data.readInt());
                reply.writeNoException();
                reply.writeTypedObject(result, 0);
                break;
            }
            case 29: {
                ApplicationInfo result = getApplicationInfo(data.readString(), data.readInt());
                reply.writeNoException();
                reply.writeTypedObject(result, 0);
                break;
            }
            case 30: {
                // Reads the path, then forceInstall as an int where any non-zero value means true,
                // then the flags. The returned int is passed back unchanged.
                int result = installPackage(data.readString(), data.readInt() != 0, data.readInt());
                reply.writeNoException();
                reply.writeInt(result);
                break;
            }
            case 31: {
                int result = deletePackage(data.readString(), data.readInt());
                reply.writeNoException();
                reply.writeInt(result);
                break;
            }
            default:
                // A code with no case fails the call with IllegalArgumentException instead of
                // leaving the reply without the header and result the Proxy expects to read.
                throw new IllegalArgumentException("unknown call " + code);
        }
    }

    /** Client end: writes the arguments, sends the call, reads the answer. */
    private static final class Proxy implements IPluginPackageManager {
        /**
         * Sends every call. All methods of this proxy share it, and it is never replaced.
         */
        private final ICourier mCourier;

        Proxy(ICourier courier) {
            mCourier = courier;
        }

        /**
         * Sends one call and returns the reply positioned after its exception header. data is
         * always recycled here, so callers must not touch it afterwards. On success the caller
         * owns the reply and must recycle it; on any failure the reply is recycled here first.
         * Runtime exceptions, including those that readException() rethrows from the serving side,
         * pass through unchanged. Checked exceptions from transact are wrapped in
         * IllegalStateException because these Proxy methods declare no checked exceptions.
         */
        private Parcel call(int code, Parcel data) {
            Parcel reply = Parcel.obtain();
            try {
                mCourier.transact(code, data, reply);
                // Throws the exception the serving side reported, if any. Otherwise it steps past
                // the header that writeNoException() wrote, leaving the result next to read.
                reply.readException();
                return reply;
            } catch (RuntimeException e) {
                reply.recycle();
                throw e;
            } catch (Exception e) {
                reply.recycle();
                throw new IllegalStateException(e);
            } finally {
                data.recycle();
            }
        }

        @Override
        public void tryLoad(String pluginPkgName) {
            Parcel data = Parcel.obtain();
            data.writeString(pluginPkgName);
            Parcel reply = call(1, data);
            // A void call's reply carries only the header, which call() has already checked, so it
            // is recycled at once.
            reply.recycle();
        }

        @Override
        public boolean isReady() {
            Parcel data = Parcel.obtain();
            Parcel reply = call(2, data);
            try {
                // The finally block recycles the reply even if reading the result throws; every
                // method that returns a value follows this pattern.
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
            }
        }

        @Override
        public void waitForReady() {
            Parcel data = Parcel.obtain();
            Parcel reply = call(3, data);
            reply.recycle();
        }

        @Override
        public boolean isPluginPackage(String packageName) {
            Parcel data = Parcel.obtain();
            data.writeString(packageName);
            Parcel reply = call(4, data);
            try {
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
            }
        }

        @Override
        public List<String> getExistedPluginPackageNames() {
            Parcel data = Parcel.obtain();
            Parcel reply = call(5, data);
            try {
                // Returns null when the server's list was null, since writeStringList marks a null
                // list with a -1 length.
                return reply.createStringArrayList();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public void activate(String pluginPkgName) {
            Parcel data = Parcel.obtain();
            data.writeString(pluginPkgName);
            Parcel reply = call(6, data);
            reply.recycle();
        }

        @Override
        public String getKingPluginPackageName() {
            Parcel data = Parcel.obtain();
            Parcel reply = call(7, data);
            try {
                return reply.readString();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public String generateContextPackageName(String packageName) {
            Parcel data = Parcel.obtain();
            data.writeString(packageName);
            Parcel reply = call(8, data);
            try {
                return reply.readString();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public boolean isStandalone(String packageName) {
            Parcel data = Parcel.obtain();
            data.writeString(packageName);
            Parcel reply = call(9, data);
            try {
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
            }
        }

        @Override
        public BaseAttribute getPluginBaseAttribute(String packageName) {
            Parcel data = Parcel.obtain();
            data.writeString(packageName);
            Parcel reply = call(10, data);
            try {
                // Returns null when the server sent no attribute, because writeTypedObject wrote a
                // presence marker ahead of the object.
                return reply.readTypedObject(BaseAttribute.CREATOR);
            } finally {
                reply.recycle();
            }
        }

        @Override
        public List<BaseAttribute> getAllPluginBaseAttribute() {
            Parcel data = Parcel.obtain();
            Parcel reply = call(11, data);
            try {
                // Rebuilds each element with BaseAttribute.CREATOR; a null list on the serving
                // side comes back as null.
                return reply.createTypedArrayList(BaseAttribute.CREATOR);
            } finally {
                reply.recycle();
            }
        }

        @Override
        public boolean checkPluginInstalled(String packageName) {
            Parcel data = Parcel.obtain();
            data.writeString(packageName);
            Parcel reply = call(12, data);
            try {
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
            }
        }

        @Override
        public PackageInfo getPackageInfo(String packageName, int flags) {
            Parcel data = Parcel.obtain();
            data.writeString(packageName);
            // The flags follow the package name, the order in which case 13 reads them.
            data.writeInt(flags);
            Parcel reply = call(13, data);
            try {
                return reply.readTypedObject(PackageInfo.CREATOR);
            } finally {
                reply.recycle();
            }
        }

        @Override
        public int getInstalledPluginVersion(String packageName) {
            Parcel data = Parcel.obtain();
            data.writeString(packageName);
            Parcel reply = call(14, data);
            try {
                return reply.readInt();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public List<String> getInstalledPackageNames() {
            Parcel data = Parcel.obtain();
            Parcel reply = call(15, data);
            try {
                return reply.createStringArrayList();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public boolean shareResources(String packageName) {
            Parcel data = Parcel.obtain();
            data.writeString(packageName);
            Parcel reply = call(16, data);
            try {
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
            }
        }

        @Override
        public List<ProviderInfo> getProviders(String packageName, String processName, int flags) {
            Parcel data = Parcel.obtain();
            data.writeString(packageName);
            // The process name must stay second, between the package name and the flags, to line
            // up with case 17.
            data.writeString(processName);
            data.writeInt(flags);
            Parcel reply = call(17, data);
            try {
                return reply.createTypedArrayList(ProviderInfo.CREATOR);
            } finally {
                reply.recycle();
            }
        }

        @Override
        public ActivityInfo getActivityInfo(ComponentName component, int flags) {
            Parcel data = Parcel.obtain();
            // writeTypedObject accepts a null component, and the server then reads null, so a null
            // argument is not rejected here.
            data.writeTypedObject(component, 0);
            data.writeInt(flags);
            Parcel reply = call(18, data);
            try {
                return reply.readTypedObject(ActivityInfo.CREATOR);
            } finally {
                reply.recycle();
            }
        }

        @Override
        public ActivityInfo getReceiverInfo(ComponentName component, int flags) {
            Parcel data = Parcel.obtain();
            data.writeTypedObject(component, 0);
            data.writeInt(flags);
            Parcel reply = call(19, data);
            try {
                return reply.readTypedObject(ActivityInfo.CREATOR);
            } finally {
                reply.recycle();
            }
        }

        @Override
        public ServiceInfo getServiceInfo(ComponentName component, int flags) {
            Parcel data = Parcel.obtain();
            data.writeTypedObject(component, 0);
            data.writeInt(flags);
            Parcel reply = call(20, data);
            try {
                return reply.readTypedObject(ServiceInfo.CREATOR);
            } finally {
                reply.recycle();
            }
        }

        @Override
        public ProviderInfo getProviderInfo(ComponentName component, int flags) {
            Parcel data = Parcel.obtain();
            data.writeTypedObject(component, 0);
            data.writeInt(flags);
            Parcel reply = call(21, data);
            try {
                return reply.readTypedObject(ProviderInfo.CREATOR);
            } finally {
                reply.recycle();
            }
        }

        @Override
        public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags) {
            Parcel data = Parcel.obtain();
            data.writeTypedObject(intent, 0);
            // Each intent-based method, codes 22 to 27, writes intent, resolved type and flags in
            // this order.
            data.writeString(resolvedType);
            data.writeInt(flags);
            Parcel reply = call(22, data);
            try {
                return reply.readTypedObject(ResolveInfo.CREATOR);
            } finally {
                reply.recycle();
            }
        }

        @Override
        public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) {
            Parcel data = Parcel.obtain();
            data.writeTypedObject(intent, 0);
            data.writeString(resolvedType);
            data.writeInt(flags);
            Parcel reply = call(23, data);
            try {
                return reply.createTypedArrayList(ResolveInfo.CREATOR);
            } finally {
                reply.recycle();
            }
        }

        @Override
        public List<ResolveInfo> queryIntentReceivers(Intent intent, String resolvedType, int flags) {
            Parcel data = Parcel.obtain();
            data.writeTypedObject(intent, 0);
            data.writeString(resolvedType);
            data.writeInt(flags);
            Parcel reply = call(24, data);
            try {
                return reply.createTypedArrayList(ResolveInfo.CREATOR);
            } finally {
                reply.recycle();
            }
        }

        @Override
        public ResolveInfo resolveService(Intent intent, String resolvedType, int flags) {
            Parcel data = Parcel.obtain();
            data.writeTypedObject(intent, 0);
            data.writeString(resolvedType);
            data.writeInt(flags);
            Parcel reply = call(25, data);
            try {
                return reply.readTypedObject(ResolveInfo.CREATOR);
            } finally {
                reply.recycle();
            }
        }

        @Override
        public List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags) {
            Parcel data = Parcel.obtain();
            data.writeTypedObject(intent, 0);
            data.writeString(resolvedType);
            data.writeInt(flags);
            Parcel reply = call(26, data);
            try {
                return reply.createTypedArrayList(ResolveInfo.CREATOR);
            } finally {
                reply.recycle();
            }
        }

        @Override
        public List<ResolveInfo> queryIntentProviders(Intent intent, String resolvedType, int flags) {
            Parcel data = Parcel.obtain();
            data.writeTypedObject(intent, 0);
            data.writeString(resolvedType);
            data.writeInt(flags);
            Parcel reply = call(27, data);
            try {
                return reply.createTypedArrayList(ResolveInfo.CREATOR);
            } finally {
                reply.recycle();
            }
        }

        @Override
        public ProviderInfo resolveContentProvider(String authority, int flags) {
            Parcel data = Parcel.obtain();
            data.writeString(authority);
            data.writeInt(flags);
            Parcel reply = call(28, data);
            try {
                return reply.readTypedObject(ProviderInfo.CREATOR);
            } finally {
                reply.recycle();
            }
        }

        @Override
        public ApplicationInfo getApplicationInfo(String packageName, int flags) {
            Parcel data = Parcel.obtain();
            data.writeString(packageName);
            data.writeInt(flags);
            Parcel reply = call(29, data);
            try {
                return reply.readTypedObject(ApplicationInfo.CREATOR);
            } finally {
                reply.recycle();
            }
        }

        @Override
        public int installPackage(String filePath, boolean forceInstall, int flags) {
            Parcel data = Parcel.obtain();
            data.writeString(filePath);
            // forceInstall is sent as 1 or 0 because the server decodes it from an int.
            data.writeInt(forceInstall ? 1 : 0);
            data.writeInt(flags);
            Parcel reply = call(30, data);
            try {
                // Returns the int the implementation produced, passed through unchanged; what its
                // values mean is up to the implementation.
                return reply.readInt();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public int deletePackage(String packageName, int flags) {
            Parcel data = Parcel.obtain();
            data.writeString(packageName);
            data.writeInt(flags);
            Parcel reply = call(31, data);
            try {
                return reply.readInt();
            } finally {
                reply.recycle();
            }
        }
    }
}
