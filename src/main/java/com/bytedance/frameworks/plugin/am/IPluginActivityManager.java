/*
 * Declares the stub-slot manager's calls. The select methods return a host stub for a plugin
 * component, or null when none is free; lifecycle callbacks report a stub taking or releasing a
 * component; the isStub queries test whether a component is one of the stubs; runInStubProcess and
 * shareStubProcess steer which stub process a loader gets. PluginActivityManagerProvider
 * implements it in the host, and PluginActivityManagerProxy forwards each call across processes.
 */
package com.bytedance.frameworks.plugin.am;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import java.util.List;

/** The stub-slot manager: hands out host stub components for plugin components and tracks their lifecycles. */
public interface IPluginActivityManager {
    ActivityInfo selectStubActivity(ActivityInfo info);

    ActivityInfo selectStubReceiver(ActivityInfo info);

    ServiceInfo selectStubService(ServiceInfo info);

    ProviderInfo selectStubProvider(ProviderInfo info);

    /**
     * thread lets the implementation notice when that process dies; the provider falls back to the
     * application's process name when loaderAppName is empty.
     */
    void applicationCreated(ApplicationInfo info, String loaderAppName, int version, IApplicationThread thread);

    void activityCreated(ActivityInfo info, ActivityInfo stubInfo);

    void activtyOnNewIntent(ActivityInfo info, ActivityInfo stubInfo, Intent intent);

    void activityDestory(ActivityInfo info, ActivityInfo stubInfo);

    void serviceCreated(ServiceInfo info, ServiceInfo realInfo);

    void serviceDestory(ServiceInfo info, ServiceInfo realInfo);

    void providerCreated(ProviderInfo info, ProviderInfo realInfo);

    void receiverFinished(ActivityInfo info, ActivityInfo stubInfo);

    boolean isStubActivity(ActivityInfo info);

    boolean isStubService(ServiceInfo info);

    boolean isStubReceiver(ActivityInfo info);

    boolean isStubProvider(ProviderInfo info);

    void runInStubProcess(String loaderProcessName, String stubProcessName);

    void shareStubProcess(List<String> loaderProcessNames);
}
