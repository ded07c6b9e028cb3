package com.bytedance.frameworks.plugin.am;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.bytedance.frameworks.plugin.PluginApplication;
import com.bytedance.frameworks.plugin.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Stub-slot manager of the host. The stubs are the host's own components whose classes live in
 * the stub package; each is a slot that holds at most one plugin component at a time. A plugin
 * component runs in its loader process (its processName), and every loader process is given one
 * stub process: the one runInStubProcess named for it, else the one a loader it shares with
 * (shareStubProcess) already has, else a stub process no other loader holds. A loader holds its
 * stub process while it occupies a slot or its application is running (applicationCreated, until
 * its thread dies). The slots are read from the manifest in onCreate; what changes is guarded by
 * the provider itself.
 */
public class PluginActivityManagerProvider extends PluginActivityManagerNative {

    private static final String STUB_PACKAGE = "com.bytedance.frameworks.plugin.stub.";

    private static final int ACTIVITY = 0;
    private static final int RECEIVER = 1;
    private static final int SERVICE = 2;
    private static final int PROVIDER = 3;

    /** One stub and the plugin component (package/name) it holds, with that component's loader process. */
    private static final class Slot {
        final int kind;
        final ComponentInfo stub;
        String occupant;
        String loader;

        Slot(int kind, ComponentInfo stub) {
            this.kind = kind;
            this.stub = stub;
        }
    }

    private final List<Slot> mSlots = new ArrayList<Slot>();
    /** Stub process names, in manifest order. */
    private final LinkedHashSet<String> mStubProcesses = new LinkedHashSet<String>();
    /** Loader process -> the stub process it holds now. */
    private final HashMap<String, String> mHeld = new HashMap<String, String>();
    /** Loader process -> the stub process runInStubProcess named for it. */
    private final HashMap<String, String> mPinned = new HashMap<String, String>();
    private final List<List<String>> mShared = new ArrayList<List<String>>();
    /** Loader processes whose application is running, with the watch on their thread (null when none was given). */
    private final HashMap<String, IBinder.DeathRecipient> mRunning = new HashMap<String, IBinder.DeathRecipient>();

    @Override
    public boolean onCreate() {
        if (PluginApplication.getAppContext() == null) {
            PluginApplication.setAppContext(getContext());
        }
        try {
            PackageInfo host = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS
                            | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS);
            addStubs(ACTIVITY, host.activities);
            addStubs(RECEIVER, host.receivers);
            addStubs(SERVICE, host.services);
            addStubs(PROVIDER, host.providers);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("no host package: " + e);
        }
        return true;
    }

    private void addStubs(int kind, ComponentInfo[] infos) {
        for (int i = 0; infos != null && i < infos.length; i++) {
            if (infos[i].name.startsWith(STUB_PACKAGE)) {
                mSlots.add(new Slot(kind, infos[i]));
                mStubProcesses.add(infos[i].processName);
            }
        }
    }

    private static String key(ComponentInfo info) {
        return info.packageName + "/" + info.name;
    }

    private static String loaderOf(ComponentInfo info) {
        return TextUtils.isEmpty(info.processName) ? info.packageName : info.processName;
    }

    private Slot slotOf(int kind, ComponentInfo stub) {
        if (stub != null && TextUtils.equals(stub.packageName, getContext().getPackageName())) {
            for (Slot slot : mSlots) {
                if (slot.kind == kind && slot.stub.name.equals(stub.name)) {
                    return slot;
                }
            }
        }
        return null;
    }

    private boolean shares(String loader, String other) {
        for (List<String> group : mShared) {
            if (group.contains(loader) && group.contains(other)) {
                return true;
            }
        }
        return false;
    }

    /** The stub process the loader holds, else the one it may take now (then held); null when others hold every one. */
    private String stubProcessOf(String loader) {
        String process = mHeld.containsKey(loader) ? mHeld.get(loader) : takeableProcess(loader);
        if (process != null) {
            mHeld.put(loader, process);
        }
        return process;
    }

    private String takeableProcess(String loader) {
        if (mPinned.containsKey(loader)) {
            return mPinned.get(loader);
        }
        for (String other : mHeld.keySet()) {
            if (shares(loader, other)) {
                return mHeld.get(other);
            }
        }
        for (String process : mStubProcesses) {
            if (!mHeld.containsValue(process)) {
                return process;
            }
        }
        return null;
    }

    /** The slot the component already has, else a free stub of its kind in its stub process (reserved for it). */
    private synchronized ComponentInfo select(int kind, ComponentInfo info) {
        String key = key(info);
        for (Slot slot : mSlots) {
            if (slot.kind == kind && key.equals(slot.occupant)) {
                return slot.stub;
            }
        }
        String loader = loaderOf(info);
        String process = stubProcessOf(loader);
        for (Slot slot : mSlots) {
            if (slot.kind == kind && slot.occupant == null && TextUtils.equals(slot.stub.processName, process)
                    && (kind != ACTIVITY || ((ActivityInfo) slot.stub).launchMode == ((ActivityInfo) info).launchMode)) {
                slot.occupant = key;
                slot.loader = loader;
                return slot.stub;
            }
        }
        release(loader);
        return null;
    }

    /** A lifecycle report carries a plugin component and its stub, in either order: the stub holds the component. */
    private synchronized void occupy(int kind, ComponentInfo a, ComponentInfo b) {
        Slot slot = slotOf(kind, b);
        ComponentInfo component = a;
        if (slot == null) {
            slot = slotOf(kind, a);
            component = b;
        }
        if (slot != null && component != null) {
            slot.occupant = key(component);
            slot.loader = loaderOf(component);
            mHeld.put(slot.loader, slot.stub.processName);
        }
    }

    private synchronized void free(int kind, ComponentInfo a, ComponentInfo b) {
        Slot slot = slotOf(kind, b);
        if (slot == null) {
            slot = slotOf(kind, a);
        }
        if (slot != null && slot.loader != null) {
            String loader = slot.loader;
            slot.occupant = null;
            slot.loader = null;
            release(loader);
        }
    }

    /** Lets go of the loader's stub process once it occupies no slot and its application is not running. */
    private void release(String loader) {
        if (mRunning.containsKey(loader)) {
            return;
        }
        for (Slot slot : mSlots) {
            if (loader.equals(slot.loader)) {
                return;
            }
        }
        mHeld.remove(loader);
    }

    @Override
    public ActivityInfo selectStubActivity(ActivityInfo info) {
        return (ActivityInfo) select(ACTIVITY, info);
    }

    @Override
    public ActivityInfo selectStubReceiver(ActivityInfo info) {
        return (ActivityInfo) select(RECEIVER, info);
    }

    @Override
    public ServiceInfo selectStubService(ServiceInfo info) {
        return (ServiceInfo) select(SERVICE, info);
    }

    @Override
    public ProviderInfo selectStubProvider(ProviderInfo info) {
        return (ProviderInfo) select(PROVIDER, info);
    }

    @Override
    public synchronized void applicationCreated(ApplicationInfo info, String loaderAppName, int version,
            IApplicationThread thread) {
        final String loader = TextUtils.isEmpty(loaderAppName) ? info.processName : loaderAppName;
        final IBinder binder = thread != null ? thread.asBinder() : null;
        if (binder == null) {
            mRunning.put(loader, null);
            return;
        }
        IBinder.DeathRecipient death = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                processDied(loader, this);
            }
        };
        mRunning.put(loader, death);
        try {
            binder.linkToDeath(death, 0);
        } catch (RemoteException e) {
            processDied(loader, death);
        }
    }

    /** The loader's process is gone, and with it every component it ran in its stubs. */
    private synchronized void processDied(String loader, IBinder.DeathRecipient death) {
        if (mRunning.get(loader) != death) {
            return;
        }
        mRunning.remove(loader);
        for (Slot slot : mSlots) {
            if (loader.equals(slot.loader)) {
                slot.occupant = null;
                slot.loader = null;
            }
        }
        mHeld.remove(loader);
    }

    @Override
    public void activityCreated(ActivityInfo info, ActivityInfo stubInfo) {
        occupy(ACTIVITY, info, stubInfo);
    }

    @Override
    public void activtyOnNewIntent(ActivityInfo info, ActivityInfo stubInfo, Intent intent) {
        occupy(ACTIVITY, info, stubInfo);
    }

    @Override
    public void activityDestory(ActivityInfo info, ActivityInfo stubInfo) {
        free(ACTIVITY, info, stubInfo);
    }

    @Override
    public void serviceCreated(ServiceInfo info, ServiceInfo realInfo) {
        occupy(SERVICE, info, realInfo);
    }

    @Override
    public void serviceDestory(ServiceInfo info, ServiceInfo realInfo) {
        free(SERVICE, info, realInfo);
    }

    @Override
    public void providerCreated(ProviderInfo info, ProviderInfo realInfo) {
        occupy(PROVIDER, info, realInfo);
    }

    @Override
    public void receiverFinished(ActivityInfo info, ActivityInfo stubInfo) {
        free(RECEIVER, info, stubInfo);
    }

    @Override
    public boolean isStubActivity(ActivityInfo info) {
        return slotOf(ACTIVITY, info) != null;
    }

    @Override
    public boolean isStubService(ServiceInfo info) {
        return slotOf(SERVICE, info) != null;
    }

    @Override
    public boolean isStubReceiver(ActivityInfo info) {
        return slotOf(RECEIVER, info) != null;
    }

    @Override
    public boolean isStubProvider(ProviderInfo info) {
        return slotOf(PROVIDER, info) != null;
    }

    @Override
    public synchronized void runInStubProcess(String loaderProcessName, String stubProcessName) {
        mPinned.put(loaderProcessName, stubProcessName);
    }

    @Override
    public synchronized void shareStubProcess(List<String> loaderProcessNames) {
        mShared.add(new ArrayList<String>(loaderProcessNames));
    }
}
