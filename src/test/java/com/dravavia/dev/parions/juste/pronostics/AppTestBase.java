package com.dravavia.dev.parions.juste.pronostics;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dravavia.dev.parions.juste.pronostics.fragments.AuthDialogFragment;
import com.dravavia.dev.parions.juste.pronostics.notifications.MyFirebaseMessagingService2;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.StubServer;
import unnamed.AppPreferences;
import unnamed.AuthWebView;
import unnamed.PronoAuthManager;
import unnamed.PronoBasket;
import unnamed.SourceRegistry;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: the stub server on a free port of this machine, Firebase's
 * start-up, the AsyncTask executor, and the browser's part of AuthWebView (fetch the page it was
 * given from the stub server and hand the answer to its onPage entry).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    protected PausedExecutorService background;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private String lastServedUrl;

    @Before
    public void startHost() throws Exception {
        server = StubServer.start(0, Paths.get("stubs/server/data"));
        System.setProperty("pronostics.server", "http://127.0.0.1:" + server.getPort());
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        }
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // the app's singletons outlive one test in this JVM: start each test logged out, basket empty
        renew(PronoAuthManager.getInstance());
        renew(PronoBasket.getInstance());
        // and with this test's own (empty) preferences: AppPreferences keeps the first test's otherwise
        java.lang.reflect.Field prefs = AppPreferences.class.getDeclaredField("preferences");
        prefs.setAccessible(true);
        prefs.set(AppPreferences.getInstance(), null);
        AppPreferences.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /** Gives a singleton the fields of a newly made instance. */
    private static void renew(Object singleton) throws Exception {
        java.lang.reflect.Constructor<?> make = singleton.getClass().getDeclaredConstructor();
        make.setAccessible(true);
        Object fresh = make.newInstance();
        for (java.lang.reflect.Field field : singleton.getClass().getDeclaredFields()) {
            if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(singleton, field.get(fresh));
            }
        }
    }

    @After
    public void stopHost() {
        if (controller != null) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        server.stop();
    }

    /** Launches MainActivity as the launcher does, and lets its first loads finish. */
    protected MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Runs the background tasks, the main looper (with its delayed posts) and the browser's part until all is still. */
    protected void settle() {
        int quiet = 0;
        for (int i = 0; i < 400 && quiet < 3; i++) {
            boolean busy = background.runAll() > 0;
            busy |= browse();
            busy |= deliverPushes();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            busy |= background.hasQueuedTasks();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Does Firebase's delivery: each message the stub server queued (GET /fcm/outbox) goes to the app's messaging service. */
    private boolean deliverPushes() {
        String[] lines;
        try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/fcm/outbox").openStream()) {
            lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        boolean delivered = false;
        for (String line : lines) {
            if (!line.isEmpty()) {
                try {
                    JSONObject message = new JSONObject(line);
                    JSONObject data = message.getJSONObject("data");
                    List<String> pairs = new ArrayList<>();
                    for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        pairs.add(key);
                        pairs.add(data.getString(key));
                    }
                    push(message.getString("from"), null, pairs.toArray(new String[0]));
                } catch (org.json.JSONException e) {
                    throw new AssertionError(line, e);
                }
                delivered = true;
            }
        }
        return delivered;
    }

    /** Firebase's part: hands the app's messaging service a message from the topic (or sender) with these data pairs. */
    static void push(String from, String collapseKey, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        bundle.putString("collapse_key", collapseKey);
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService2.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    /** Does what a browser does for AuthWebView: one request for the page last asked for. */
    private boolean browse() {
        AuthWebView view = PronoAuthManager.getInstance().webView;
        if (view == null || view.lastUrl == null || view.lastUrl == lastServedUrl) {
            return false;
        }
        lastServedUrl = view.lastUrl;
        String body = fetch(view.lastUrl, view.lastPostData);
        view.onPage(view.lastUrl, body);
        return true;
    }

    private String fetch(String url, byte[] post) {
        String address = SourceRegistry.resolve(url);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (post != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(post);
                }
            }
            List<String> cookies = connection.getHeaderFields().entrySet().stream().filter(e -> "Set-Cookie".equalsIgnoreCase(e.getKey())).map(e -> e.getValue()).findFirst().orElse(null);
            if (cookies != null) {
                for (String c : cookies) {
                    CookieManager.getInstance().setCookie(url, c);
                }
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(bytes);
            }
            return bytes.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return "";
        }
    }

    /** The rows of the visible list of the pager page (0 matches, 1 pronos, 2 month ranking, 3 ranking), as their texts. */
    protected List<String> rowsOfPage(int page) {
        return rows(visiblePage());
    }

    /** The visible page of the main pager. */
    protected View visiblePage() {
        for (Fragment f : activity.getMainFragment().getChildFragmentManager().getFragments()) {
            if (f.getView() != null && f.getUserVisibleHint()) {
                return f.getView();
            }
        }
        throw new AssertionError("no visible page");
    }

    /** The texts of each row of the first RecyclerView under root, one string a row. */
    protected static List<String> rows(View root) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = find(root, RecyclerView.class);
        if (list == null) {
            return rows;
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    /** The visible texts under a view, joined by " | ". */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the drawer row showing label, as the user does, and lets the section load. */
    protected void selectDrawerRow(String label) {
        android.widget.ListView drawer = activity.findViewById(R.id.navigation_drawer_listview);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (texts(row).equals(label)) {
                drawer.performItemClick(row, i, drawer.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + label);
    }

    /**
     * Logs in as the user does: an open sign-in dialog is closed first, then the drawer's login button, pseudo
     * and password typed in the sign-in dialog, its login button (PronoAuthManager.login -> salt -> auth.php),
     * then settle(). Needs startMain().
     */
    protected void login(String pseudo, String password) {
        DialogFragment open = dialog(AuthDialogFragment.class);
        if (open != null) {
            open.dismiss();
            settle();
        }
        tap(activity.findViewById(R.id.fragment_navigation_drawer_button_se_connecter));
        View form = dialog(AuthDialogFragment.class).getView();
        ((com.google.android.material.textfield.TextInputLayout) form.findViewById(R.id.fragment_auth_pseudo_wrapper)).getEditText().setText(pseudo);
        ((com.google.android.material.textfield.TextInputLayout) form.findViewById(R.id.fragment_auth_password_wrapper)).getEditText().setText(password);
        tap(form.findViewById(R.id.fragment_auth_login_button));
    }

    /** Clicks the view and lets what it started run. */
    protected void tap(View v) {
        v.performClick();
        settle();
    }

    /** The shown dialog of that class (the last one opened), or null. */
    protected <T extends DialogFragment> T dialog(Class<T> type) {
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                found = type.cast(f);
            }
        }
        return found;
    }

    /** Taps the view viewId of the first row under root whose texts contain text, and lets it run; returns the row's position. */
    protected int tapRow(View root, String text, int viewId) {
        RecyclerView list = find(root, RecyclerView.class);
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                tap(list.getChildAt(i).findViewById(viewId));
                return i;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    /** The row at position i of the list under root, laid out as shown. */
    protected View rowAt(View root, int i) {
        RecyclerView list = find(root, RecyclerView.class);
        rows(list);
        return list.getChildAt(i);
    }

    /** Taps the teams of the visible page's first match row showing text (opens or closes its detail); returns the row after it (the detail). */
    protected View openMatchRow(String text) {
        int row = tapRow(visiblePage(), text, R.id.match_row_equipes);
        return rowAt(visiblePage(), row + 1);
    }

    /** The first visible view with this id (and this tag, if not null) in the rows of the list under root, after a layout. */
    protected View inList(View root, int id, Object tag) {
        RecyclerView list = find(root, RecyclerView.class);
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = withId(list.getChildAt(i), id, tag);
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " in " + rows(list));
    }

    private static View withId(View root, int id, Object tag) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root.getId() == id && (tag == null || tag.equals(root.getTag()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withId(((ViewGroup) root).getChildAt(i), id, tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
