/*
 * Robolectric tests of the consent screen as the app starts it. An agreement dialog shows either
 * the server's notice in a WebView or, with no stub data, a local text with two clickable links.
 * Declining exits with status 0, and agreeing stores consent, runs the held start tasks and opens
 * the Flutter activity. The stub server is started once for the class, and awaitDialog drives the
 * main looper until a dialog shows.
 */
package com.draberen.mall.agreement;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.bytedance.mpaas.utils.PrivacyUtils;
import com.draberen.mall.MainFlutterActivity;
import com.draberen.start.HostWebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The consent screen and the start chain behind it, as the launcher starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class PrivacyAgreementActivityTest {

    @BeforeClass
    public static void servers() throws Exception {
        // Started once for the whole class; every test's notice fetch goes through it.
        stub.server.StubServer.start();
    }

    /**
     * Each round sleeps 50 ms and then runs the main looper, so a dialog posted after a background
     * fetch gets shown. The loop gives up after 1200 rounds, and the assertion fails if no dialog
     * appeared.
     */
    private static Dialog awaitDialog() throws InterruptedException {
        for (int i = 0; i < 1200 && ShadowDialog.getLatestDialog() == null; i++) { // 60 s at least
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no agreement dialog", d);
        return d;
    }

    @Test
    public void onlineDialogShowsTheServersNoticeAndItsLinksOpenThePage() throws Exception {
        PrivacyAgreementActivity activity = Robolectric.setupActivity(PrivacyAgreementActivity.class);
        AlertDialog dialog = (AlertDialog) awaitDialog();
        WebView page = dialog.findViewById(com.bytedance.mpaas.app.R.id.webView);
        // Either text counts as the server's notice reaching the WebView.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("notify") 
                || shadowOf(page).getLastLoadDataWithBaseURL().data.contains("《隐私政策》"));
        // A policy URL passed to the WebView client must start UserExperienceActivity with that
        // page's title, not load inside the dialog.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://resource.mall.example/docs/policy_cn.html");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserExperienceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("隐私政策", next.getStringExtra(UserExperienceActivity.TITLE));
        // The page activity is built from the captured intent to check that it loads the URL and
        // shows the title.
        UserExperienceActivity pageActivity = Robolectric.buildActivity(UserExperienceActivity.class, next).setup().get();
        WebView web = pageActivity.findViewById(com.bytedance.mpaas.app.R.id.experience_plan_info);
        assertEquals("https://resource.mall.example/docs/policy_cn.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("隐私政策", ((TextView) pageActivity.findViewById(com.bytedance.mpaas.app.R.id.title_name)).getText().toString());
    }

    @Test
    public void withoutTheServerTheLocalDialogLinksEachPolicy() throws Exception {
        // The stub server reads its files from the stub.data property. Pointing it at an empty
        // temp directory leaves the fetch with nothing, so the local dialog shows. The finally
        // block puts the old value back.
        String data = System.getProperty("stub.data");
        File empty = Files.createTempDirectory("no-agreement").toFile();
        System.setProperty("stub.data", empty.getPath());
        try {
            PrivacyAgreementActivity activity = Robolectric.setupActivity(PrivacyAgreementActivity.class);
            AlertDialog dialog = (AlertDialog) awaitDialog();
            TextView message = dialog.findViewById(android.R.id.message);
            Spanned text = (Spanned) message.getText();
            ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
            // The local text carries two links; spans[1] covers the user agreement title and opens
            // its agreement_cn.html page.
            assertEquals(2, spans.length);
            assertEquals("《用户协议》", text.subSequence(text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])).toString());
            spans[1].onClick(message);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals("用户协议", next.getStringExtra(UserExperienceActivity.TITLE));
            assertTrue(next.getStringExtra(UserExperienceActivity.URL).endsWith("agreement_cn.html"));
        } finally {
            System.setProperty("stub.data", data);
        }
    }

    @Test
    public void declineEndsTheApp() throws Exception {
        Robolectric.setupActivity(PrivacyAgreementActivity.class);
        AlertDialog dialog = (AlertDialog) awaitDialog();
        SecurityManager before = System.getSecurityManager();
        // Replaces the security manager for the click: checkPermission allows everything, and
        // checkExit throws with the status, so System.exit surfaces as a catchable exception. The
        // previous manager is restored in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Reached only if the click and the looper run never called System.exit.
            fail("decline did not end the app");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // Declining leaves consent unset.
        assertFalse(PrivacyUtils.isUserAgreed());
    }

    @Test
    public void agreeSavesConsentRunsTheHeldPeriodsAndOpensFlutter() throws Exception {
        // No InitMonitor lines exist before consent, because the held tasks have not run yet.
        assertTrue(ShadowLog.getLogsForTag("InitMonitor").isEmpty());
        PrivacyAgreementActivity activity = Robolectric.setupActivity(PrivacyAgreementActivity.class);
        AlertDialog dialog = (AlertDialog) awaitDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrivacyUtils.isUserAgreed());
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainFlutterActivity.class.getName(), next.getComponent().getClassName());
        // the held APP_ONCREATE2SUPER period ran its tasks in dependency order
        StringBuilder ran = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InitMonitor")) {
            // Takes the first word of each InitMonitor message as the task name.
            ran.append(item.msg.split(" ")[0]).append(' ');
        }
        String order = ran.toString();
        // BdtrackerInitTask must appear, and before VesselInitTask, which must come before
        // DynamicInitTask.
        assertTrue(order, order.indexOf("BdtrackerInitTask") >= 0
                && order.indexOf("BdtrackerInitTask") < order.indexOf("VesselInitTask")
                && order.indexOf("VesselInitTask") < order.indexOf("DynamicInitTask"));
        // The Flutter activity must start from the captured intent once consent is stored.
        Robolectric.buildActivity(MainFlutterActivity.class, next).setup();

        // the next launch goes straight on
        PrivacyAgreementActivity again = Robolectric.setupActivity(PrivacyAgreementActivity.class);
        // With consent stored, a new launch finishes at once and starts the Flutter activity
        // without a dialog.
        assertTrue(again.isFinishing());
        assertEquals(MainFlutterActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
