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
import com.kb.tikkio.network.RequestManager;
import com.kb.tikkio.server.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for tests and the launcher: the API stand-in, the main looper, and the
 * activities the app starts.
 */
public final class Host {
    private static final AtomicInteger inFlight = new AtomicInteger();
    private static RequestQueue watched;

    /** Starts the API stand-in (once) with fresh state. */
    public static ApiServer api() {
        ApiServer api = ApiServer.start();
        api.reset();
        return api;
    }

    /** Runs the main looper until the app's network replies have landed and cond holds. */
    public static void await(BooleanSupplier cond) {
        watch();
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (inFlight.get() == 0 && cond.getAsBoolean()) {
                return;
            }
            try {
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
        if (queue != watched) {
            watched = queue;
            inFlight.set(0);
            queue.addRequestEventListener((Request<?> request, int event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    inFlight.incrementAndGet();
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    inFlight.decrementAndGet();
                }
            });
        }
    }

    /** Starts, as the host does, the activity that from started last; it must be of type. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity(); // a permission request
        }
        assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return next;
    }

    /** Hands a finished child's result back to the parent that started it. */
    public static void returnResult(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        settle();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private Host() {
    }
}
