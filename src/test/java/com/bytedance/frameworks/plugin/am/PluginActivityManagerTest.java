/*
 * Tests how the plugin activity manager hands out and takes back stub components. Before each
 * test, plugins A and B are installed from signed APKs whose components come from body(). The
 * tests cover stub selection for activities, services, receivers and providers, the single
 * singleTask stub per stub process, and freeing stubs on destroy. They also cover how loader
 * processes hold stub processes, shared and redirected stub processes, binder death, and lifecycle
 * reports that name a stub in either argument order.
 */
package com.bytedance.frameworks.plugin.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import com.bytedance.frameworks.plugin.PluginApks;
import com.bytedance.frameworks.plugin.pm.PluginPackageManager;
import com.draberen.start.HostNativeLibraryHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {HostNativeLibraryHelper.class, HostNativeLibraryHelper.Handle.class})
public class PluginActivityManagerTest {
    // The two plugin package names used everywhere below.
    static final String A = "com.draberen.plugin.a", B = "com.draberen.plugin.b";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Both plugins: standard, singleTask and singleTop activities (two each), one in a ":remote" process, two services, two receivers, a provider. */
    static String body(String pkg) {
        StringBuilder b = new StringBuilder();
        // Each entry closes the name quote and adds its own attribute, so "Task\"
        // android:launchMode=\"singleTask" yields <activity android:name="pkg.Task"
        // android:launchMode="singleTask"/>.
        for (String a : new String[]{"Main", "Other", "Task\" android:launchMode=\"singleTask", "Task2\" android:launchMode=\"singleTask",
                "Top\" android:launchMode=\"singleTop", "Top2\" android:launchMode=\"singleTop", "Remote\" android:process=\":remote"}) {
            b.append("<activity android:name=\"").append(pkg).append('.').append(a).append("\"/>");
        }
        return b.append("<service android:name=\"").append(pkg).append(".Svc\"/><service android:name=\"").append(pkg).append(".Svc2\"/>")
                .append("<receiver android:name=\"").append(pkg).append(".Rcv\"/><receiver android:name=\"").append(pkg).append(".Rcv2\"/>")
                .append("<provider android:name=\"").append(pkg).append(".Prv\" android:authorities=\"").append(pkg).append(".data\"/>")
                .toString();
    }

    @Before
    public void installTwoPlugins() throws Exception {
        // Each entry becomes one dependOnPlugins item of the host config, so the manager knows
        // both packages before they are installed.
        PluginApks.startManager(tmp.getRoot(), "{\"packageName\":\"" + A + "\"}", "{\"packageName\":\"" + B + "\"}");
        for (String pkg : new String[]{A, B}) {
            // Each install is expected to return 1.
            assertEquals(1, PluginPackageManager.installPackage(
                    PluginApks.sign(PluginApks.build(tmp.getRoot(), pkg, 1, body(pkg), null)).getPath(), false, 0));
        }
    }

    static ActivityInfo activity(String pkg, String name) {
        return PluginPackageManager.getActivityInfo(new ComponentName(pkg, pkg + "." + name), 0);
    }

    static ServiceInfo service(String pkg, String name) {
        return PluginPackageManager.getServiceInfo(new ComponentName(pkg, pkg + "." + name), 0);
    }

    static ActivityInfo receiver(String pkg, String name) {
        return PluginPackageManager.getReceiverInfo(new ComponentName(pkg, pkg + "." + name), 0);
    }

    // Selects a stub for the named plugin activity; it gives null when no fitting stub is free.
    static ActivityInfo select(String pkg, String name) {
        return PluginActivityManager.selectStubActivity(activity(pkg, name));
    }

    @Test
    public void pluginComponentsGetFreeStubsAndGiveThemBack() {
        ActivityInfo main = activity(A, "Main"), task = activity(A, "Task");
        ActivityInfo standard = PluginActivityManager.selectStubActivity(main);
        ActivityInfo single = PluginActivityManager.selectStubActivity(task);
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, standard.launchMode);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, single.launchMode);
        assertTrue(PluginActivityManager.isStubActivity(standard));
        assertTrue(PluginActivityManager.isStubActivity(single));
        assertFalse(PluginActivityManager.isStubActivity(main));
        // A standard activity gets the same stub again; selecting it does not use the stub up.
        assertEquals(standard.name, PluginActivityManager.selectStubActivity(main).name);

        // one singleTask stub per stub process: the next singleTask activity waits until the first is destroyed
        assertNull(select(A, "Task2"));
        // A create followed by a destroy for the same pair frees the singleTask stub, which Task2
        // then receives.
        PluginActivityManager.activityCreated(task, single);
        PluginActivityManager.activityDestory(task, single);
        assertEquals(single.name, select(A, "Task2").name);

        // the second plugin runs in the other stub process
        ActivityInfo other = select(B, "Main");
        assertTrue(PluginActivityManager.isStubActivity(other));
        // B's activity lands in a different stub process from A's.
        assertNotEquals(standard.processName, other.processName);

        ServiceInfo svc = service(A, "Svc");
        ServiceInfo svcStub = PluginActivityManager.selectStubService(svc);
        assertTrue(PluginActivityManager.isStubService(svcStub));
        assertFalse(PluginActivityManager.isStubService(svc));
        // While Svc holds the service stub, no free one remains for Svc2; destroying Svc gives it
        // back.
        assertNull(PluginActivityManager.selectStubService(service(A, "Svc2")));
        PluginActivityManager.serviceDestory(svc, svcStub);
        assertEquals(svcStub.name, PluginActivityManager.selectStubService(service(A, "Svc2")).name);

        ActivityInfo rcv = receiver(A, "Rcv");
        ActivityInfo rcvStub = PluginActivityManager.selectStubReceiver(rcv);
        assertTrue(PluginActivityManager.isStubReceiver(rcvStub));
        assertFalse(PluginActivityManager.isStubReceiver(rcv));
        // A's receiver stub lives in the same stub process as A's activity stub.
        assertEquals(standard.processName, rcvStub.processName);

        ProviderInfo prv = PluginPackageManager.getProviderInfo(new ComponentName(A, A + ".Prv"), 0);
        ProviderInfo prvStub = PluginActivityManager.selectStubProvider(prv);
        assertTrue(PluginActivityManager.isStubProvider(prvStub));
        assertFalse(PluginActivityManager.isStubProvider(prv));
    }

    @Test
    public void loaderProcessesHoldStubProcessesWhileBusyAndShareThemWhenTold() {
        ActivityInfo aMain = select(A, "Main"), bMain = select(B, "Main");
        // both stub processes are held, so a third loader process gets nothing
        assertNull(select(A, "Remote"));
        // a running loader keeps its stub process after its last slot is freed; one that does not run lets it go
        PluginActivityManager.applicationCreated(activity(B, "Main").applicationInfo, B, 1, new IApplicationThread.Stub() { });
        PluginActivityManager.activityDestory(activity(B, "Main"), bMain);
        // B still holds its process, so Remote gets none; once A's last activity is destroyed, A's
        // process goes to Remote.
        assertNull(select(A, "Remote"));
        PluginActivityManager.activityDestory(activity(A, "Main"), aMain);
        assertEquals(aMain.processName, select(A, "Remote").processName);

        // Both stub processes are now held, by B's loader and by A's remote process, so A's Main
        // gets none.
        assertNull(select(A, "Main"));
        // After sharing, A may run in B's stub process.
        PluginActivityManager.shareStubProcess(Arrays.asList(B, A));
        assertEquals(bMain.processName, select(A, "Main").processName);
        // B's ":remote" process is pointed at the process that aMain used, so B's Remote activity
        // gets that process.
        PluginActivityManager.runInStubProcess(B + ":remote", aMain.processName);
        assertEquals(aMain.processName, select(B, "Remote").processName);
    }

    @Test
    public void aLoaderWhoseProcessDiesGivesUpItsStubProcess() {
        select(A, "Main");
        ActivityInfo bMain = select(B, "Main");
        IApplicationThread.Stub thread = new IApplicationThread.Stub() { };
        PluginActivityManager.applicationCreated(activity(B, "Main").applicationInfo, B, 1, thread);
        PluginActivityManager.activityDestory(activity(B, "Main"), bMain);
        assertNull(select(A, "Remote"));
        // The shadow records the death recipient that applicationCreated linked to the thread;
        // exactly one is expected.
        ShadowBinder binder = Shadow.extract(thread);
        assertEquals(1, binder.getDeathRecipients().size());
        // Calling binderDied stands for the loader's death, and its stub process becomes free for
        // A's Remote activity.
        binder.getDeathRecipients().get(0).binderDied();
        assertEquals(bMain.processName, select(A, "Remote").processName);
    }

    @Test
    public void lifecycleReportsHoldAndFreeTheStubTheyNameInEitherOrder() {
        ActivityInfo top = select(A, "Top");
        PluginActivityManager.activityDestory(activity(A, "Top"), top);
        // a report for a stub not handed out by this manager (it restarted) holds the stub as well
        PluginActivityManager.activityCreated(activity(A, "Top2"), top);
        // With Top2 recorded on that stub, Top gets none, while Top2 is handed the same stub
        // again.
        assertNull(select(A, "Top"));
        assertEquals(top.name, select(A, "Top2").name);

        ServiceInfo svcStub = PluginActivityManager.selectStubService(service(A, "Svc"));
        // The service reports here pass the stub first, the reverse of the earlier destroy, and
        // the stub is still held and then freed.
        PluginActivityManager.serviceCreated(svcStub, service(A, "Svc"));
        PluginActivityManager.serviceDestory(svcStub, service(A, "Svc"));
        assertEquals(svcStub.name, PluginActivityManager.selectStubService(service(A, "Svc2")).name);

        ActivityInfo rcvStub = PluginActivityManager.selectStubReceiver(receiver(A, "Rcv"));
        // While Rcv holds the receiver stub, Rcv2 gets none until receiverFinished frees it.
        assertNull(PluginActivityManager.selectStubReceiver(receiver(A, "Rcv2")));
        PluginActivityManager.receiverFinished(receiver(A, "Rcv"), rcvStub);
        assertEquals(rcvStub.name, PluginActivityManager.selectStubReceiver(receiver(A, "Rcv2")).name);
    }
}
