/*
 * Runs the app as a Robolectric test that does not end on its own: run() starts StubServer, gives
 * the app a real native library folder, registers AccountCenterProvider under two authorities,
 * launches the LAUNCHER activity and then reads one command per line from standard input until
 * "quit" or end of input. Commands act on the top of the stack list of activity controllers. After
 * each one, settle advances background threads, the main looper and HostJobScheduler jobs, while
 * houseKeep turns intents the app started into new controllers and destroys finished activities.
 * printScreen then prints the visible views, WebView pages and the current toast.
 */
package com.draberen.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of ./start: Android as the app sees it under Robolectric. The application from
 * the manifest is made by Robolectric; this class starts the stand-in servers, launches the
 * LAUNCHER activity, keeps the activity stack (started intents are created, finished activities
 * destroyed), plays the WebView engine (with HostWebView: page events, link taps, the page's
 * text on screen), runs the scheduled jobs (HostJobScheduler) and
 * reads the typed commands of README from standard input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostWebView.class, HostNativeLibraryHelper.class, HostNativeLibraryHelper.Handle.class, HostJobScheduler.class})
public class StartHost {

    // Controllers in start order; the last one is the top activity that top(), back, menu and
    // roots use.
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Each toast shown, with the main clock's time it was first seen showing. */
    private final Map<Toast, Long> toasts = new IdentityHashMap<>();
    private Application app;
    // Volatile because the shutdown hook reads it on another thread; it is set when the input loop
    // ends, so it tells a normal end from the process exiting earlier.
    private volatile boolean quit;

    @Test
    public void run() throws Exception {
        // The hook prints only when the JVM exits before the loop has set quit.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!quit) {
                System.out.println("[host] the app ended its process");
            }
        }));
        stub.server.StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // A device gives every app a native library folder; Robolectric leaves it unset.
        java.io.File lib = new java.io.File(app.getApplicationInfo().dataDir, "lib");
        // mkdirs makes the folder exist before nativeLibraryDir points at it, so code listing or
        // writing there finds a real directory.
        lib.mkdirs();
        app.getApplicationInfo().nativeLibraryDir = lib.getPath();
        // The phone's cloud-account and base-layer providers (device services, a stand-in here).
        Robolectric.setupContentProvider(com.smartisanos.cloudsync.AccountCenterProvider.class,
                com.smartisanos.cloudsync.AccountCenterProvider.AUTHORITY);
        Robolectric.setupContentProvider(com.smartisanos.cloudsync.AccountCenterProvider.class,
                com.smartisanos.cloudsync.AccountCenterProvider.BASE_LAYER_AUTHORITY);
        launch();
        // Gives startup work on the looper and background threads 1.5 s before the first screen is
        // printed.
        settle(1500);
        printScreen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        System.out.print("> ");
        System.out.flush();
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank and # lines are skipped but still get a fresh prompt.
            if (line.isEmpty() || line.startsWith("#")) {
                System.out.print("> ");
                System.out.flush();
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            System.out.println("$ " + line);
            try {
                // A failing command prints its exception after "!" and the loop goes on.
                command(line);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            System.out.print("> ");
            System.out.flush();
        }
        quit = true;
        System.out.println("bye");
    }

    private void command(String line) throws Exception {
        // Splits off the first word only, so "type name Ann Lee" gives w[0] "type" and rest "name
        // Ann Lee".
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "screen":
                printScreen();
                // screen, wait and unknown words return here and skip the settle-and-print at the
                // end.
                return;
            case "tap":
                System.out.println(tap(rest, false));
                break;
            case "longtap":
                System.out.println(tap(rest, true));
                break;
            case "type": {
                // The first word picks the field through find, and the remainder, spaces kept, is
                // the text: "name Ann Lee" sets "Ann Lee"; no remainder clears the field.
                String[] a = rest.split("\\s+", 2);
                View v = find(a[0]);
                if (!(v instanceof EditText)) {
                    throw new IllegalArgumentException("no text field " + a[0]);
                }
                ((EditText) v).setText(a.length > 1 ? a[1] : "");
                break;
            }
            case "back":
                back();
                break;
            case "menu": {
                Activity top = top();
                // The menu item is named by its resource id name in the app's package.
                int id = app.getResources().getIdentifier(rest, "id", app.getPackageName());
                System.out.println(top != null && shadowOf(top).clickMenuItem(id) ? "menu item " + rest : "no menu item " + rest);
                break;
            }
            case "launch":
                launch();
                break;
            case "open": {
                String[] a = rest.split("\\s+");
                // The first word is the URI, every later word must be key=value.
                deliver(extras(new Intent(Intent.ACTION_VIEW, Uri.parse(a[0])), a, 1));
                break;
            }
            case "action": {
                String[] a = rest.split("\\s+");
                // A second word is the data URI unless it looks like an extra: "action my.ACTION
                // k=1" has no URI and extras start at index 1.
                boolean uri = a.length > 1 && !isExtra(a[1]);
                Intent intent = uri ? new Intent(a[0], Uri.parse(a[1])) : new Intent(a[0]);
                deliver(extras(intent, a, uri ? 2 : 1));
                break;
            }
            case "broadcast": {
                String[] a = rest.split("\\s+");
                // Broadcasts go straight to the application and do not touch the activity stack.
                app.sendBroadcast(extras(new Intent(a[0]), a, 1));
                break;
            }
            case "flutter": {
                String[] a = rest.split("\\s+", 3);
                io.flutter.plugin.common.DartSide.Reply reply =
                        io.flutter.plugin.common.DartSide.invokeJson(a[0], a[1], a.length > 2 ? a[2] : null);
                // Steps up to 60 s of wall time so the looper can run the handler that answers;
                // the reply is printed whether or not it is done.
                long end = System.currentTimeMillis() + 60000;
                while (!reply.isDone() && System.currentTimeMillis() < end) {
                    step(50);
                }
                System.out.println("reply: " + reply);
                break;
            }
            case "wait":
                // Seconds, fractions allowed: "wait 2.5" settles 2500 ms.
                settle((long) (Double.parseDouble(rest) * 1000));
                printScreen();
                return;
            default:
                System.out.println("unknown command " + w[0]);
                return;
        }
        // Each acting command gets one second to play out before the screen is printed.
        settle(1000);
        printScreen();
    }

    private static boolean isExtra(String word) {
        return word.matches("[\\w.]+=.*");
    }

    /** The key=value words from index from on as extras: true/false a boolean, a whole number an int (a long when it does not fit), else a String. */
    private static Intent extras(Intent intent, String[] words, int from) {
        for (int i = from; i < words.length; i++) {
            if (!isExtra(words[i])) {
                throw new IllegalArgumentException("not key=value: " + words[i]);
            }
            int eq = words[i].indexOf('=');
            String key = words[i].substring(0, eq);
            String value = words[i].substring(eq + 1);
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+") && new java.math.BigInteger(value).bitLength() < 64) {
                long n = Long.parseLong(value);
                if (n == (int) n) {
                    intent.putExtra(key, (int) n);
                } else {
                    intent.putExtra(key, n);
                }
            } else {
                intent.putExtra(key, value);
            }
        }
        return intent;
    }

    // ---- activities -------------------------------------------------------------------------

    private void launch() {
        // The first LAUNCHER activity resolved in the app's own package is started.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("the manifest has no LAUNCHER activity");
        }
        main.setComponent(new ComponentName(app.getPackageName(), found.get(0).activityInfo.name));
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(main);
    }

    /** An intent as another app would send it. */
    private void deliver(Intent intent) {
        // NEW_TASK marks the intent as coming from outside an activity; with no matching activity
        // nothing is started.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) {
            System.out.println("no activity of the app handles " + intent);
            return;
        }
        intent.setComponent(new ComponentName(app.getPackageName(), found.get(0).activityInfo.name));
        start(intent);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        // Callers always set the component before this point.
        String name = intent.getComponent().getClassName();
        for (ActivityController<? extends Activity> c : stack) {
            // An existing instance of the same class with any launchMode other than standard is
            // reused: everything above it is destroyed, then it gets onNewIntent and resume.
            if (c.get().getClass().getName().equals(name) && isSingle(c.get())) {
                while (top() != c.get()) {
                    ActivityController<? extends Activity> above = stack.remove(stack.size() - 1);
                    above.pause().stop().destroy();
                }
                c.newIntent(intent);
                c.resume();
                System.out.println("[host] new intent to " + name);
                return;
            }
        }
        try {
            // A component the manifest names but the classpath lacks ends at the
            // ClassNotFoundException message.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            if (!stack.isEmpty()) {
                // The old top is paused before the new activity is created, following Android's
                // order.
                stack.get(stack.size() - 1).pause();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            stack.add(c);
            System.out.println("[host] start " + name + (intent.getData() != null ? " " + intent.getData() : ""));
            // setup drives the new activity through create, start, resume and visible.
            c.setup();
            // The old top is stopped when the new one stays; if the new one finished during setup,
            // houseKeep removes it later.
            if (stack.size() > 1 && !c.get().isFinishing()) {
                stack.get(stack.size() - 2).stop();
            }
        } catch (ClassNotFoundException e) {
            System.out.println("[host] " + name + " is not in this build");
        }
    }

    private boolean isSingle(Activity a) {
        try {
            // launchMode 0 is the standard mode; a failed lookup counts as standard.
            int mode = app.getPackageManager().getActivityInfo(a.getComponentName(), 0).launchMode;
            return mode != 0;
        } catch (Exception e) {
            return false;
        }
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Starts the activities the app asked for and removes the finished ones. */
    private boolean houseKeep() {
        // Returns whether anything was started or finished, so step knows to idle the looper and
        // look again.
        boolean changed = false;
        Intent next;
        // Drains the intents Robolectric recorded from startActivity calls.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            changed = true;
            // Implicit intents are resolved here; ones that match nothing or another package are
            // printed and dropped.
            if (next.getComponent() == null) {
                List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(next, 0);
                if (found.isEmpty() || !found.get(0).activityInfo.packageName.equals(app.getPackageName())) {
                    System.out.println("[host] started outside the app: " + next);
                    continue;
                }
                next.setComponent(new ComponentName(app.getPackageName(), found.get(0).activityInfo.name));
            }
            if (!next.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("[host] started outside the app: " + next);
                continue;
            }
            start(next);
        }
        // Walks from the top down so removing index i does not shift entries still to be visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            // Already destroyed activities are skipped so none is destroyed twice.
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                c.pause().stop().destroy();
                System.out.println("[host] finished " + c.get().getClass().getName());
                if (wasTop && !stack.isEmpty()) {
                    // The activity below comes back to the front only when the top one finished; a
                    // finished lower entry leaves the top alone.
                    stack.get(stack.size() - 1).restart().resume();
                }
                changed = true;
            }
        }
        return changed;
    }

    private void back() {
        // A dialog of the top activity gets a full back key press, down then up; otherwise the
        // activity handles back, and any finish it causes is removed by the next houseKeep.
        Dialog d = topDialog();
        if (d != null) {
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (top() != null) {
            top().onBackPressed();
        }
    }

    // ---- time -------------------------------------------------------------------------------

    /** Lets background threads run and the main looper catch up, for about millis. */
    private void settle(long millis) {
        // The do-while makes even "wait 0" run one step; the total time runs over millis by the
        // work each step does.
        long end = System.currentTimeMillis() + millis;
        do {
            step(50);
        } while (System.currentTimeMillis() < end);
    }

    private void step(long millis) {
        try {
            // The real sleep lets background threads work; the main looper then idles for the same
            // simulated time, keeping the two clocks roughly together.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        HostJobScheduler.runJobs(app);
        // Up to ten rounds, so an activity that starts or finishes another while being created is
        // followed; the loop stops at the first round with no change.
        for (int i = 0; i < 10 && houseKeep(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each toast's first-seen time is taken once from the main clock, which showingToast
        // compares against.
        for (Toast t : shadowOf(app).getShownToasts()) {
            if (!toasts.containsKey(t)) {
                toasts.put(t, SystemClock.uptimeMillis());
            }
        }
    }

    // ---- the WebView engine's part ----------------------------------------------------------

    /** The HTML a WebView shows: its data, or the page at its URL (assets, or the network). */
    private String html(WebView web) {
        // A loaded URL wins over loadDataWithBaseURL data; with neither the result is null.
        String url = shadowOf(web).getLastLoadedUrl();
        try {
            if (url == null) {
                return shadowOf(web).getLastLoadDataWithBaseURL() != null ? shadowOf(web).getLastLoadDataWithBaseURL().data : null;
            }
            // Asset URLs are read from the app's assets with the prefix removed; any other URL,
            // the StubServer's included, is opened with java.net.URL.
            InputStream in = url.startsWith("file:///android_asset/")
                    ? app.getAssets().open(url.substring("file:///android_asset/".length()))
                    : new URL(url).openStream();
            try (InputStream body = in) {
                return new String(stub.server.StubServer.readAll(body), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // A failure becomes text in place of the page, so the screen still prints.
            return "(page not loaded: " + e + ")";
        }
    }

    /** The page's links as {text, href} pairs. */
    private static List<String[]> links(String html) {
        List<String[]> out = new ArrayList<>();
        // Matches double-quoted hrefs only; (?s) lets a link span lines, and the lazy group ends
        // at the first </a>, whose inner tags are stripped from the text.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?s)<a[^>]*href=\"([^\"]+)\"[^>]*>(.*?)</a>").matcher(html);
        while (m.find()) {
            out.add(new String[]{m.group(2).replaceAll("<[^>]+>", "").trim(), m.group(1)});
        }
        return out;
    }

    // ---- views ------------------------------------------------------------------------------

    /** The showing dialog of the top activity: only it takes the back key. */
    private Dialog topDialog() {
        // Newest dialogs first; each context is unwrapped through ContextWrappers until an
        // Activity is reached.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context c = shown.get(i).getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (shown.get(i).isShowing() && c == top()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The text of the toast that shows now (as Android, 2 s, or 3.5 s when long), the latest one; else null. */
    private String showingToast() {
        // A toast shows 2000 ms, or 3500 ms when long, unless cancelled; seen at 10000 and short,
        // it shows at 11500 but not at 12000. Among those showing, the latest seen wins.
        Toast showing = null;
        long shownAt = Long.MIN_VALUE;
        for (Map.Entry<Toast, Long> e : toasts.entrySet()) {
            long shownFor = e.getKey().getDuration() == Toast.LENGTH_LONG ? 3500 : 2000;
            if (!shadowOf(e.getKey()).isCancelled() && SystemClock.uptimeMillis() - e.getValue() < shownFor
                    && e.getValue() >= shownAt) {
                showing = e.getKey();
                shownAt = e.getValue();
            }
        }
        // The text is read from the shadow's "text" field by reflection.
        return showing == null ? null : String.valueOf((Object) ReflectionHelpers.getField(shadowOf(showing), "text"));
    }

    // The top activity's window first, then every showing dialog, which printScreen marks with "--
    // dialog".
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Activity top = top();
        if (top != null && top.getWindow() != null) {
            roots.add(top.getWindow().getDecorView());
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) {
                roots.add(d.getWindow().getDecorView());
            }
        }
        return roots;
    }

    private static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree.
        if (root.getVisibility() != View.VISIBLE) {
            return out;
        }
        out.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.addAll(all(g.getChildAt(i)));
            }
        }
        return out;
    }

    private String idName(View v) {
        // Views without an id give "", ids with no resource name give hex: id 255 prints "#ff".
        if (v.getId() == View.NO_ID) {
            return "";
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "#" + Integer.toHexString(v.getId());
        }
    }

    private void printScreen() {
        Activity top = top();
        System.out.println("== screen: " + (top == null ? "(no activity)" : top.getClass().getName()));
        List<View> roots = roots();
        for (int r = 0; r < roots.size(); r++) {
            if (r > 0) {
                System.out.println("  -- dialog");
            }
            for (View v : all(roots.get(r))) {
                String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
                String id = idName(v);
                boolean web = v instanceof WebView;
                // A view is listed when it has an id name, text, a WebView, is clickable, or its
                // class name starts with "Flutter".
                if (id.isEmpty() && (text == null || text.isEmpty()) && !web && !v.isClickable()
                        && !v.getClass().getSimpleName().startsWith("Flutter")) {
                    continue;
                }
                StringBuilder sb = new StringBuilder("  ");
                // Lines read "  name EditText \"Ann\"", with "-" for a view without an id name.
                sb.append(id.isEmpty() ? "-" : id).append(" ").append(v.getClass().getSimpleName());
                if (text != null && !text.isEmpty()) {
                    sb.append(" \"").append(text.replace("\n", "\\n")).append("\"");
                }
                System.out.println(sb);
                if (web) {
                    WebView wv = (WebView) v;
                    String html = html(wv);
                    String url = shadowOf(wv).getLastLoadedUrl();
                    // The page text drops <head>, turns tags into spaces and collapses whitespace.
                    System.out.println("    page " + (url != null ? url : "(data)") + ": "
                            + (html == null ? "" : html.replaceAll("(?s)<head>.*?</head>", "")
                            .replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim()));
                    if (html != null) {
                        for (String[] link : links(html)) {
                            System.out.println("    link " + link[0] + " -> " + link[1]);
                        }
                    }
                }
            }
        }
        String toast = showingToast();
        if (toast != null) {
            System.out.println("  -- toast \"" + toast.replace("\n", "\\n") + "\"");
        }
    }

    /** A view by id name, else the visible view (or clickable text span, or page link) by its text. */
    private View find(String key) {
        // Id names are searched across all roots before any text, so an id match in a dialog wins
        // over a text match in the activity.
        for (View root : roots()) {
            for (View v : all(root)) {
                if (idName(v).equals(key)) {
                    return v;
                }
            }
        }
        for (View root : roots()) {
            for (View v : all(root)) {
                if (v instanceof TextView && ((TextView) v).getText().toString().equals(key)) {
                    return v;
                }
            }
        }
        return null;
    }

    private String tap(String key, boolean longTap) {
        View v = find(key);
        if (v != null) {
            // performClick returns false when no click listener ran, reported as "not clickable".
            boolean done = longTap ? v.performLongClick() : v.performClick();
            return (done ? "tapped " : "not clickable: ") + key;
        }
        for (View root : roots()) {
            for (View t : all(root)) {
                if (t instanceof TextView && ((TextView) t).getText() instanceof Spanned) {
                    Spanned s = (Spanned) ((TextView) t).getText();
                    // Clickable spans match by their exact covered text; the first match is
                    // clicked.
                    for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
                        if (s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString().equals(key)) {
                            span.onClick(t);
                            return "tapped link " + key;
                        }
                    }
                }
                if (t instanceof WebView) {
                    WebView web = (WebView) t;
                    String html = html(web);
                    for (String[] link : html == null ? new ArrayList<String[]>() : links(html)) {
                        // Page links match by text or href; the page's WebViewClient may take the
                        // URL, otherwise the WebView loads it.
                        if (link[0].equals(key) || link[1].equals(key)) {
                            WebViewClient client = shadowOf(web).getWebViewClient();
                            if (client == null || !client.shouldOverrideUrlLoading(web, link[1])) {
                                web.loadUrl(link[1]);
                            }
                            return "tapped link " + link[1];
                        }
                    }
                }
            }
        }
        return "nothing to tap: " + key;
    }
}
