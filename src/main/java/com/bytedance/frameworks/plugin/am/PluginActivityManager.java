/*
 * Static facade over the plugin activity manager: each method gets the shared
 * IPluginActivityManager from PluginActivityManagerNative.getDefault() and forwards its arguments
 * unchanged, so callers never hold that instance themselves. Every call is wrapped so that any
 * Exception is printed and swallowed. Lookups then fall back to null and the isStub checks to
 * false, which callers must read as "no stub" rather than as an error. Lifecycle notifications
 * (application, activity, service, provider, receiver) return nothing, so a failed forward is
 * silent to the caller.
 */
package com.bytedance.frameworks.plugin.am;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import java.util.List;

/**
 * 对外提供相应的接口, 以提供分配坑位的功能;<br/> 使用该方法, 一定要保证在使用之前必须ContentProvider的启动已经准备好,
 * 否则就会出错;
 */
public final class PluginActivityManager {

    /**
     * 分配一个Activity loader坑位
     */
    public static ActivityInfo selectStubActivity(ActivityInfo info) {
        // If getDefault() yields null, the NullPointerException from this call is caught below
        // too, so a missing manager and a failed remote call look the same to the caller.
        try {
            return PluginActivityManagerNative.getDefault().selectStubActivity(info);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null means no stub ActivityInfo was obtained, either because the manager returned none
        // or because the call threw.
        return null;
    }

    /**
     * 当前Application被创建
     */
    public static void applicationCreated(ApplicationInfo info, String loaderAppName, int version,
            IApplicationThread thread) {
        // The int is forwarded as the third argument; onTransact code 5 reads it right after the
        // name string, before the optional binder.
        try {
            PluginActivityManagerNative.getDefault().applicationCreated(info, loaderAppName, version, thread);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Activity创建时被调用
     */
    public static void activityCreated(ActivityInfo info, ActivityInfo stubInfo) {
        try {
            PluginActivityManagerNative.getDefault().activityCreated(info, stubInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 回调Activity的onNewIntent函数
     */
    public static void activtyOnNewIntent(ActivityInfo info, ActivityInfo stubInfo, Intent intent) {
        try {
            PluginActivityManagerNative.getDefault().activtyOnNewIntent(info, stubInfo, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Activity被销毁时调用
     */
    public static void activityDestory(ActivityInfo info, ActivityInfo stubInfo) {
        // Follows the same print-and-swallow pattern as the other notifications, so a caller
        // cannot tell whether the destroy notice arrived.
        try {
            PluginActivityManagerNative.getDefault().activityDestory(info, stubInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ActivityManager创建对应的Service
     */
    public static void serviceCreated(ServiceInfo info, ServiceInfo realInfo) {
        try {
            PluginActivityManagerNative.getDefault().serviceCreated(info, realInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * service 被销毁
     */
    public static void serviceDestory(ServiceInfo info, ServiceInfo realInfo) {
        try {
            PluginActivityManagerNative.getDefault().serviceDestory(info, realInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ActivityManager创建对应的ContentProvider
     */
    public static void providerCreated(ProviderInfo info, ProviderInfo realInfo) {
        try {
            PluginActivityManagerNative.getDefault().providerCreated(info, realInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receiver处理完成
     */
    public static void receiverFinished(ActivityInfo info, ActivityInfo stubInfo) {
        try {
            PluginActivityManagerNative.getDefault().receiverFinished(info, stubInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers whether the given ActivityInfo is one of the stub slots, delegating the decision
     * entirely to the manager.
     */
    public static boolean isStubActivity(ActivityInfo info) {
        try {
            return PluginActivityManagerNative.getDefault().isStubActivity(info);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // False also covers a thrown exception, so a failed check cannot be told apart from a real
        // "not a stub" answer.
        return false;
    }

    /**
     * 分配一个Service loader坑位
     */
    public static ServiceInfo selectStubService(ServiceInfo info) {
        try {
            return PluginActivityManagerNative.getDefault().selectStubService(info);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null here can mean either that no stub service was assigned or that the forward threw.
        return null;
    }

    /**
     * 分配一个Receiver loader坑位
     */
    public static ActivityInfo selectStubReceiver(ActivityInfo info) {
        try {
            return PluginActivityManagerNative.getDefault().selectStubReceiver(info);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null here can mean either that no stub receiver was assigned or that the forward threw.
        return null;
    }

    /**
     * 分配一个ContentProvider loader坑位
     */
    public static ProviderInfo selectStubProvider(ProviderInfo info) {
        try {
            return PluginActivityManagerNative.getDefault().selectStubProvider(info);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null here can mean either that no stub provider was assigned or that the forward threw.
        return null;
    }

    public static boolean isStubService(ServiceInfo info) {
        try {
            return PluginActivityManagerNative.getDefault().isStubService(info);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // False is also returned when the forward throws, like the other isStub checks.
        return false;
    }

    public static boolean isStubReceiver(ActivityInfo info) {
        try {
            return PluginActivityManagerNative.getDefault().isStubReceiver(info);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean isStubProvider(ProviderInfo info) {
        try {
            return PluginActivityManagerNative.getDefault().isStubProvider(info);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The loader process name goes first and the stub process name second; onTransact code 17
     * reads them back in that order.
     */
    public static void runInStubProcess(String loaderProcessName, String stubProcessName) {
        try {
            PluginActivityManagerNative.getDefault().runInStubProcess(loaderProcessName, stubProcessName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The list is forwarded as given; onTransact code 18 reads it back into a newly created
     * ArrayList.
     */
    public static void shareStubProcess(List<String> loaderProcessNames) {
        try {
            PluginActivityManagerNative.getDefault().shareStubProcess(loaderProcessNames);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
