/*
 * Shared helpers that drive the app under Robolectric against the local ApiServer. api() prepares
 * the server and the key store and starts tracking the app's Volley queue. Every helper that
 * triggers work then calls settle(), which pumps the main looper until no request sits between
 * queued and finished. follow and returnResult move between activities as the system would; the
 * rest read or write views, sign a user in, or call the server directly over HTTP.
 */
package com.kb.tikkio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.kb.tikkio.device.DeviceKeyStore;
import com.kb.tikkio.features.auth.PinStorage;
import com.kb.tikkio.network.RequestManager;
import com.kb.tikkio.server.ApiServer;
import com.kb.tikkio.util.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for tests and the launcher: the API stand-in, the main looper, and the
 * activities the app starts.
 */
public final class Host {
    /**
     * Holds requests the watched queue has reported as queued but not yet finished; queue events
     * can come from worker threads, hence a concurrent set.
     */
    private static final Set<Request<?>> inFlight = ConcurrentHashMap.newKeySet();
    /**
     * Holds the queue the listener is attached to; a different instance from RequestManager needs
     * a new listener.
     */
    private static RequestQueue watched;

    /** Starts the API stand-in (once) with fresh state, and installs the device's key store stand-in. */
    public static ApiServer api() {
        // The provider is replaced only when the one under that name is not this class loader's
        // DeviceKeyStore, so repeated calls in one sandbox keep it.
        if (!(Security.getProvider("AndroidKeyStore") instanceof DeviceKeyStore)) {
            Security.removeProvider("AndroidKeyStore"); // one of an earlier sandbox's class loader
            Security.addProvider(new DeviceKeyStore());
        }
        // start gives the running server, and reset returns its data to the seed state so each
        // test begins alike.
        ApiServer api = ApiServer.start();
        api.reset();
        // Watching here also catches requests the first activity sends while it is being built.
        watch();
        return api;
    }

    /** Runs the main looper until the app's network replies have landed and cond holds. */
    public static void await(BooleanSupplier cond) {
        watch();
        // Fifteen seconds of wall-clock time, not looper time, bound the wait; running out throws
        // AssertionError and fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // idle runs every task due on the main looper, including replies the network threads
            // have posted to it.
            shadowOf(Looper.getMainLooper()).idle();
            // Both conditions must hold in the same pass, so cond is only asked to succeed once no
            // tracked request is open.
            if (inFlight.isEmpty() && cond.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep gives the queue's threads time to post their replies before the
                // looper is idled again.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out waiting for the app");
    }

    /** Runs the main looper until the app's network replies have landed. */
    public static void settle() {
        await(() -> true);
    }

    private static void watch() {
        RequestQueue queue = RequestManager.getInstance().getRequestQueue();
        // Compared by identity: a queue replaced since the last call gets a fresh listener, and
        // entries from the old queue are dropped.
        if (queue != watched) {
            watched = queue;
            inFlight.clear();
            queue.addRequestEventListener((Request<?> request, int event) -> {
                // A request is counted from queued to finished; other events leave the set as it
                // is.
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    inFlight.add(request);
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    inFlight.remove(request);
                }
            });
        }
    }

    /** Starts, as the host does, the activity that from started last; it must be of type. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Intents with no component are skipped until an activity intent turns up or none is left.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity(); // a permission request
        }
        assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume with the started intent, so
        // its extras arrive as they would on a device.
        T next = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return next;
    }

    /** Hands a finished child's result back to the parent that started it. */
    public static void returnResult(Activity parent, Activity child) {
        // The child's own intent goes in as the request so the parent's shadow can match it to its
        // request code; result code and data are what the child set.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    /**
     * The assertion gives a direct failure on a wrong id instead of a null pointer.
     */
    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        settle();
    }

    /**
     * Unlike click, this does not settle; anything the text change queues runs at the next settle.
     */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Signs the seed user in as a login and a chosen PIN 1234 leave the app; extra: more /__test/user fields. */
    public static void signIn(ApiServer api, String... extra) throws JSONException {
        // copyOf pads the two-entry array with nulls to 2 plus extra.length, and arraycopy fills
        // from slot 2. With extra name and X, the form is email, the seed user's address, name, X.
        String[] form = Arrays.copyOf(new String[]{"email", "kari@example.com"}, 2 + extra.length);
        System.arraycopy(extra, 0, form, 2, extra.length);
        // The admin reply is stored as the app's login data, so the app starts already signed in.
        ApiConfig.saveUserAuth(api.admin("/__test/user", form).toString());
        PinStorage.savePin("1234");
    }

    /** Sends a form (none: a GET) to the API stand-in with the signed-in user's token; returns the reply. */
    public static String call(String path, String... keyValues) throws IOException {
        StringBuilder form = new StringBuilder();
        // Keys and values alternate, and the i + 1 test skips an unpaired last key. Only values
        // are URL-encoded, so a and x y give a=x+y.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            form.append(i > 0 ? "&" : "").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(ApiServer.start().base + path).openConnection();
        // Sends the token PinStorage holds, so the call acts as whoever the app has signed in.
        c.setRequestProperty("X-API-Token", PinStorage.getUserToken());
        // Writing a body makes HttpURLConnection send a POST; with no pairs the request stays a
        // GET.
        if (keyValues.length > 0) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream throws IOException on an error status, so only successful
        // replies are returned.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The API stand-in's record of its i-th user (0: the seed user). */
    public static JSONObject user(int i) throws JSONException {
        // Each call fetches the whole state again; an index past the end throws JSONException.
        return ApiServer.start().admin("/__test/state").getJSONArray("users").getJSONObject(i);
    }

    /** Loads a page as a web view would, following redirects; it must answer 200. */
    public static HttpURLConnection load(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        headers.forEach(c::setRequestProperty);
        // getResponseCode sends the request, and HttpURLConnection follows same-protocol redirects
        // by default, so the 200 comes from the final page.
        assertEquals(200, c.getResponseCode());
        return c;
    }

    private Host() {
    }
}
