/*
 * Binder-style dispatch point for the plugin activity manager, built on Courier. getDefault()
 * hands out one shared IPluginActivityManager, made from a CourierProxy aimed at CONTENT_URI and
 * wrapped in a PluginActivityManagerProxy; the PluginActivityManager facade calls through it. On
 * the serving side, onTransact maps each integer code to one interface method. It reads the
 * arguments from data in a fixed order, calls that method on this object and writes
 * writeNoException plus any result to reply. The read order for each code must therefore match the
 * order in which the request was written.
 */
package com.bytedance.frameworks.plugin.am;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.text.TextUtils;

import com.bytedance.frameworks.plugin.PluginApplication;
import com.bytedance.frameworks.plugin.core.Courier;
import com.bytedance.frameworks.plugin.core.CourierProxy;
import com.bytedance.frameworks.plugin.core.ICourier;
import com.bytedance.frameworks.plugin.util.Singleton;

import java.util.ArrayList;

/**
 * Left abstract: it declares IPluginActivityManager but leaves every method that onTransact calls,
 * such as selectStubActivity, to a subclass.
 */
public abstract class PluginActivityManagerNative extends Courier implements IPluginActivityManager {

    /**
     * 代理地址
     */
    public static String CONTENT_URI;

    /**
     * 静态单实例
     */
    private static final Singleton<IPluginActivityManager> gDefault =
            new Singleton<IPluginActivityManager>() {
                @Override
                protected IPluginActivityManager create() {
                    if (TextUtils.isEmpty(CONTENT_URI)) {
                        CONTENT_URI = String.format("content://%s.am.PAMP/call",
                                PluginApplication.getAppContext().getPackageName());
                    }
                    ICourier courier = CourierProxy.proxy(CONTENT_URI);
                    return asInterface(courier);
                }
            };

    /**
     * asInterface 实现
     * 
     * @param courier 快递员
     * @return IPluginActivityManager
     */
    public static IPluginActivityManager asInterface(ICourier courier) {
        // A null courier yields a null manager rather than a proxy, so getDefault() can hand out
        // null.
        if (courier == null) {
            return null;
        }
        return new PluginActivityManagerProxy(courier);
    }

    /**
     * 获取实例
     * 
     * @return IPluginActivityManager
     */
    public static IPluginActivityManager getDefault() {
        // Returns the instance that create() above builds; it may be null when no courier could be
        // made.
        return gDefault.get();
    }

    /**
     * 处理callback
     * 
     * @param code 方法编码
     * @param data 入参
     * @param reply 返回值
     * @throws Exception 异常
     */
    @Override
    protected void onTransact(final int code, final Parcel data,
            final Parcel reply) throws Exception {
        // There is no default branch: an unknown code reads nothing and leaves reply untouched,
        // without even the no-exception header.
        switch (code) {
            case 1: {
                // readParcelable(null) uses the default class loader; in every case the arguments
                // are read in exactly the order the caller wrote them.
                ActivityInfo srcClientActivity =
                        (ActivityInfo) data.readParcelable(null);
                ActivityInfo stubServerActivity =
                        selectStubActivity(srcClientActivity);
                reply.writeNoException();
                // For a null result only the no-exception header is written, and no parcelable
                // follows it.
                if (stubServerActivity != null) {
                    reply.writeParcelable(stubServerActivity, 0);
                }
                break;
            }
            case 3: {
                ServiceInfo srcClientService =
                        (ServiceInfo) data.readParcelable(null);
                ServiceInfo stubServerService =
                        selectStubService(srcClientService);
                reply.writeNoException();
                if (stubServerService != null) {
                    reply.writeParcelable(stubServerService, 0);
                }
                break;
            }
            // The codes are not in numeric order here: 2 selects a receiver stub and 3 selects a
            // service stub.
            case 2: {
                ActivityInfo srcClientReceiver =
                        (ActivityInfo) data.readParcelable(null);
                ActivityInfo stubServerReceiver =
                        selectStubReceiver(srcClientReceiver);
                reply.writeNoException();
                if (stubServerReceiver != null) {
                    reply.writeParcelable(stubServerReceiver, 0);
                }
                break;
            }
            case 4: {
                ProviderInfo srcClientProvider =
                        (ProviderInfo) data.readParcelable(null);
                ProviderInfo stubServerProvider =
                        selectStubProvider(srcClientProvider);
                reply.writeNoException();
                if (stubServerProvider != null) {
                    reply.writeParcelable(stubServerProvider, 0);
                }
                break;
            }
            case 5: {
                ApplicationInfo srcClientApplication =
                        (ApplicationInfo) data.readParcelable(null);
                // The arguments arrive as ApplicationInfo, string, int and optional binder, in
                // that order; the int becomes the third argument of applicationCreated.
                String srcClientPluginName = data.readString();
                int srcClientPid = data.readInt();
                IApplicationThread appThread = null;
                IBinder b = data.readStrongBinder();
                // A null binder is allowed and leaves appThread null instead of being passed to
                // asInterface.
                if (b != null) {
                    appThread = IApplicationThread.Stub.asInterface(b);
                }
                applicationCreated(srcClientApplication, srcClientPluginName, srcClientPid, appThread);
                reply.writeNoException();
                break;
            }
            case 6: {
                ActivityInfo srcClientActivity =
                        (ActivityInfo) data.readParcelable(null);
                ActivityInfo serverActivity =
                        (ActivityInfo) data.readParcelable(null);
                activityCreated(srcClientActivity, serverActivity);
                reply.writeNoException();
                break;
            }
            case 7: {
                ActivityInfo srcClientActivity =
                        (ActivityInfo) data.readParcelable(null);
                ActivityInfo serverActivity =
                        (ActivityInfo) data.readParcelable(null);
                // The Intent is read third, after both ActivityInfo values, and must be written in
                // that position.
                Intent newIntent = (Intent) data.readParcelable(null);
                activtyOnNewIntent(srcClientActivity, serverActivity, newIntent);
                reply.writeNoException();
                break;
            }
            case 8: {
                ActivityInfo srcClientActivity =
                        (ActivityInfo) data.readParcelable(null);
                ActivityInfo serverActivity =
                        (ActivityInfo) data.readParcelable(null);
                activityDestory(srcClientActivity, serverActivity);
                reply.writeNoException();
                break;
            }
            case 9: {
                ServiceInfo srcClientService =
                        (ServiceInfo) data.readParcelable(null);
                ServiceInfo serverService =
                        (ServiceInfo) data.readParcelable(null);
                serviceCreated(srcClientService, serverService);
                reply.writeNoException();
                break;
            }
            case 10: {
                ServiceInfo srcClientService =
                        (ServiceInfo) data.readParcelable(null);
                ServiceInfo serverService =
                        (ServiceInfo) data.readParcelable(null);
                serviceDestory(srcClientService, serverService);
                reply.writeNoException();
                break;
            }
            case 11: {
                ProviderInfo srcClientProvider =
                        (ProviderInfo) data.readParcelable(null);
                ProviderInfo serverProvider =
                        (ProviderInfo) data.readParcelable(null);
                providerCreated(srcClientProvider, serverProvider);
                reply.writeNoException();
                break;
            }
            case 12: {
                ActivityInfo srcClientReceiver =
                        (ActivityInfo) data.readParcelable(null);
                ActivityInfo serverReceiver =
                        (ActivityInfo) data.readParcelable(null);
                receiverFinished(srcClientReceiver, serverReceiver);
                reply.writeNoException();
                break;
            }
            case 13: {
                ActivityInfo srcClientActivity =
                        (ActivityInfo) data.readParcelable(null);
                boolean result = isStubActivity(srcClientActivity);
                reply.writeNoException();
                // Booleans go over as ints: 1 for true and 0 for false.
                reply.writeInt(result ? 1 : 0);
                break;
            }
            case 14: {
                ServiceInfo srcClientService =
                        (ServiceInfo) data.readParcelable(null);
                boolean result = isStubService(srcClientService);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                break;
            }
            case 15: {
                ActivityInfo srcClientReceiver =
                        (ActivityInfo) data.readParcelable(null);
                boolean result = isStubReceiver(srcClientReceiver);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                break;
            }
            case 16: {
                ProviderInfo srcClientProvider =
                        (ProviderInfo) data.readParcelable(null);
                boolean result = isStubProvider(srcClientProvider);
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                break;
            }
            case 17: {
                // The loader name is read first and the stub name second, matching
                // runInStubProcess's parameter order.
                String loaderProcessName = data.readString();
                String stubProcessName = data.readString();
                runInStubProcess(loaderProcessName, stubProcessName);
                reply.writeNoException();
                break;
            }
            case 18: {
                // readStringList fills a list that already exists, so a fresh ArrayList is created
                // before the read.
                ArrayList<String> loaderProcessNames = new ArrayList<String>();
                data.readStringList(loaderProcessNames);
                shareStubProcess(loaderProcessNames);
                reply.writeNoException();
                break;
            }
        }
    }

}
