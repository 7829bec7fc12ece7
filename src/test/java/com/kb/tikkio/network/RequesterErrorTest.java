/*
 * Checks how JsonRequester and StringRequester report to their callbacks and which toast each kind
 * of Volley error gives. Most cases never reach the network: fail() catches each new request as
 * the shared RequestManager queue takes it, keeps its error listener, cancels it, and then feeds
 * that listener a chosen error. The last test sends real requests to Host's API server and waits
 * on the callback log. Screen serves as Context and as both callbacks, writing each call to calls,
 * whose order the tests compare.
 */
package com.kb.tikkio.network;

import static com.kb.tikkio.util.Strings.getString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.kb.tikkio.Host;
import com.kb.tikkio.R;
import com.kb.tikkio.util.ApiConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** JsonRequester and StringRequester: the callbacks, and the toast each kind of VolleyError shows. */
@RunWith(RobolectricTestRunner.class)
public class RequesterErrorTest {
    /**
     * Each request adds two entries, a start and then a response or an error, which is why the
     * last test awaits sizes 2, 4 and 6.
     */
    private final List<String> calls = new ArrayList<>();
    private final Screen screen = new Screen();
    private Response.ErrorListener errorListener;
    private int timeoutMs;

    /**
     * Wrapping the application makes this object usable as the requesters' Context, which their
     * toasts need, as well as their callback.
     */
    private class Screen extends ContextWrapper implements JsonRequester.Callback, StringRequester.Callback {
        Screen() {
            super(RuntimeEnvironment.getApplication());
        }

        public void onStart(String tag) {
            calls.add("start " + tag);
        }

        public void onError(String tag, VolleyError error) {
            calls.add("error " + tag + " " + error.getClass().getSimpleName());
        }

        public void onResponse(String tag, String response) {
            calls.add("response " + tag);
        }
    }

    /** Sends a request through the requester, keeps its error listener and cancels it before the network. */
    private void fail(boolean json, VolleyError error) {
        RequestQueue queue = RequestManager.getInstance().getRequestQueue();
        // The event fires while the requester's constructor adds the request, so the listener can
        // be removed right after; cancelling keeps the request off the network, leaving the
        // handed-over error as its only outcome.
        RequestQueue.RequestEventListener grab = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                errorListener = request.getErrorListener();
                timeoutMs = request.getTimeoutMs();
                request.cancel();
            }
        };
        queue.addRequestEventListener(grab);
        if (json) {
            new JsonRequester(screen, "/x", "j", null, null);
        } else {
            new StringRequester(screen, "/x", "s", null);
        }
        queue.removeRequestEventListener(grab);
        assertTrue("a reply that never comes must time out", timeoutMs > 0);
        // Clearing earlier toasts makes toasts() count only what this one error shows.
        ShadowToast.reset();
        errorListener.onErrorResponse(error);
    }

    private static String toasts() {
        // Count, then latest text, for example "1 No connection"; when nothing was shown it reads
        // "0 null".
        return ShadowToast.shownToastCount() + " " + ShadowToast.getTextOfLatestToast();
    }

    private static ServerError server(String body) {
        // Builds a Volley ClientError, a kind of ServerError, with status 400, the body as UTF-8
        // bytes and no headers.
        return new ClientError(new NetworkResponse(400, body.getBytes(StandardCharsets.UTF_8), false, 0, Collections.emptyList()));
    }

    @Test
    public void eachErrorKindShowsItsToast() {
        // Each row is an error, the expected toasts() after a JsonRequester, and after a
        // StringRequester; they differ only for ParseError, which the JSON requester shows no
        // toast for.
        Object[][] table = {
                {new NoConnectionError(), "1 No connection", "1 No connection"},
                {new NetworkError(), "1 Network error", "1 Network error"},
                {new AuthFailureError(), "1 Authentication error", "1 Authentication error"},
                {new TimeoutError(), "1 Timeout error", "1 Timeout error"},
                {new ParseError(), "0 null", "1 Parse error"},
                {new VolleyError(), "1 Unidentified error", "1 Unidentified error"},
        };
        for (Object[] row : table) {
            fail(true, (VolleyError) row[0]);
            assertEquals(row[0].getClass().getSimpleName(), row[1], toasts());
            fail(false, (VolleyError) row[0]);
            assertEquals(row[0].getClass().getSimpleName(), row[2], toasts());
        }
        // The first row's log shows each requester calling onStart when built and then onError
        // with the same error class.
        assertEquals("[start j, error j NoConnectionError, start s, error s NoConnectionError]", calls.subList(0, 4).toString());
    }

    @Test
    public void serverErrorsShowTheMessageFromTheBody() {
        // The JSON requester reads errorMessage from the body; the string requester reads error,
        // from a 400 ClientError and a 500 ServerError alike.
        fail(true, server("{\"errorMessage\":\"Sold out\"}"));
        assertEquals("1 Sold out", toasts());
        fail(false, server("{\"error\":\"Wrong password\"}"));
        assertEquals("1 Wrong password", toasts());
        fail(false, new ServerError(new NetworkResponse(500, "{\"error\":\"Down\"}".getBytes(), false, 0, Collections.emptyList())));
        assertEquals("1 Down", toasts());
        // A JSON error body without errorMessage gives two toasts, the malformed-response notice
        // and then the raw body, which is the latest.
        fail(true, server("{\"error\":\"Wrong key\"}"));
        assertEquals("2 {\"error\":\"Wrong key\"}", toasts());
        assertTrue(ShadowToast.showedToast("Malformed response from server"));
    }

    @Test
    public void realRepliesReachTheCallbacksAndToasts() throws Exception {
        Host.api();
        Host.settle(); // starts counting the queue's requests before the first one
        new JsonRequester(screen, getString(R.string.http_events_v2_post), "events", null, new JSONObject());
        Host.await(() -> calls.size() == 2);
        JSONObject login = new JSONObject().put("email", "kari@example.com").put("password", "wrong");
        new JsonRequester(screen, getString(R.string.http_user_auth_post), "auth", null, login);
        Host.await(() -> calls.size() == 4);
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        // With ApiConfig's headers and nobody signed in, the list request is expected to fail as
        // AuthFailureError.
        new StringRequester(screen, getString(R.string.http_user_list), "list", ApiConfig.getHeaders());
        Host.await(() -> calls.size() == 6);
        assertEquals("Authentication error", ShadowToast.getTextOfLatestToast());
        assertEquals("[start events, response events, start auth, error auth ClientError, start list, "
                + "error list AuthFailureError]", calls.toString());
    }
}
