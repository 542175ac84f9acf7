package com.w38s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.squareup.picasso.PicassoProvider;
import com.vmd.vandopulsa.R;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.model.ConfigStore;
import backend.BackendServer;
import util.ApiClient;

/** Runs the app in Robolectric against the backend stand-in, following the screens it opens. */
class AppDriver extends ExternalResource {
    BackendServer server;
    Activity current;

    @Override
    protected void before() throws Exception {
        server = BackendServer.start();
        // This is set before any screen is launched, so the app's requests reach this run's
        // server.
        System.setProperty("vandopulsa.backend", server.baseUrl());
        // Each run starts from a fresh app: no cached singleton or request queue from an earlier one.
        reset(ConfigStore.class, "instance");
        // The earlier queue is stopped so its dispatch threads do not keep delivering answers into
        // this run.
        RequestQueue queue = (RequestQueue) reset(ApiClient.class, "queue");
        if (queue != null) {
            queue.stop();
        }
        // A device creates the providers it declares when the app starts; Robolectric waits to be asked.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * This clears a static field and returns its old value. A wrong or renamed field name throws,
     * which fails every test in setup.
     */
    private static Object reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }

    <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start, resume and visible, so its views are
        // laid out before the test touches them.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        current = activity;
        return activity;
    }

    /** Idles the main looper, and lets time pass, until the condition holds or 30 s have passed. */
    boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time because idling the paused looper alone lets no real
        // time pass for network threads.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // This sleep gives the server and Volley threads real time to answer.
            Thread.sleep(20);
            // This advances the looper clock by 100 ms so that delayed posts, such as timers, also
            // run.
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return false;
    }

    /** Waits for the current screen to start another one, launches it and returns it, or null. */
    Activity follow() throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so the result is kept in next
        // rather than asked for again.
        waitFor(() -> (next[0] = shadowOf(current).getNextStartedActivity()) != null);
        // The result is null on timeout, or when the started intent names no component.
        if (next[0] == null || next[0].getComponent() == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        return launch(type, next[0]);
    }

    static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Hidden subtrees are skipped, so text inside a GONE or INVISIBLE section counts as not
        // shown.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The stand-in's live seed data: a test changes what the server answers by changing it. */
    JSONObject seed() throws Exception {
        Field seed = BackendServer.class.getDeclaredField("seed");
        seed.setAccessible(true);
        // This is the server's own object, so a test's edits change the server's next answers.
        return (JSONObject) seed.get(server);
    }

    /** Signs the user in as login and startup leave it: the session and the cached products. */
    ConfigStore signIn(String username) throws Exception {
        ConfigStore config = ConfigStore.getInstance(RuntimeEnvironment.getApplication());
        config.saveUsername(username);
        // The token comes from the server's record of the user, so authenticated requests match
        // what the server holds.
        config.saveToken(server.user(username).getString("token"));
        config.saveProducts(seed().getJSONArray("products"));
        return config;
    }

    /** Idles until every request the app has sent so far is answered and its answer handled. */
    void awaitRequests() throws Exception {
        Field queue = ApiClient.class.getDeclaredField("queue");
        queue.setAccessible(true);
        // mCurrentRequests is Volley's private set of requests not yet finished.
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        // A queue must already exist, so the app must have sent a request first; otherwise reading
        // the field throws.
        Set<?> requests = (Set<?>) current.get(queue.get(null));
        waitFor(() -> {
            // Volley changes this set under its own lock, so it is read under the same lock.
            synchronized (requests) {
                return requests.isEmpty();
            }
        });
    }

    /** An HTTP auth handler that records the credentials given, in answer[0], or "cancelled" in answer[1]. */
    static HttpAuthHandler authRecorder(String[] answer) {
        // Each callback writes its own slot, so one array can hold a proceed from one request and
        // a cancel from another.
        return new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answer[0] = username + ":" + password;
            }

            @Override
            public void cancel() {
                answer[1] = "cancelled";
            }
        };
    }

    /** Launches the screen the app's link routing opens for the path. */
    Activity open(String path) throws Exception {
        Intent intent = ConfigStore.getInstance(RuntimeEnvironment.getApplication()).resolveIntent(server.baseUrl() + path, path);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return launch(type, intent);
    }

    /** Adds to atEnd, for each insert the adapter reports, whether it named the last rows, where appended rows land. */
    static void recordInserts(RecyclerView.Adapter<?> adapter, List<Boolean> atEnd) {
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                // This is checked as each event arrives. For example, 3 rows inserted at 7 in a
                // list of 10 gives 7 + 3 = 10, which is true.
                atEnd.add(start + count == adapter.getItemCount());
            }
        });
    }

    static List<String> visibleTexts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /** Logs the user in on the login screen and follows the app to Home. */
    HomeActivity home(String username, String password) throws Exception {
        login(username, password);
        return (HomeActivity) follow();
    }

    private void login(String username, String password) throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        // This launches the screen login opens, so home() can then follow the screen that one
        // opens.
        follow();
    }

    /** Clicks the view that shows the text, or the nearest clickable view around it. */
    static void click(View root, String text) {
        View view = find(root, text);
        // This climbs to the nearest clickable ancestor. A text that no view shows makes find
        // return null, and this line then throws.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Logs in on the login screen and lets startup load its data, up to where it opens the next screen. */
    void signIn(String username, String password) throws Exception {
        login(username, password);
        // It only waits for the next start and does not launch it, so the test chooses which
        // screen to open.
        waitFor(() -> shadowOf(current).getNextStartedActivity() != null);
    }

    @Override
    protected void after() {
        server.stop();
    }
}
