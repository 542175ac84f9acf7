/*
 * Keeps one request queue shared by all instances, created on first use with no response cache.
 * Every request is a POST of the given form params with a 30 s timeout and no retries. Volley
 * returns the body or the error message to the callback.
 */
package util;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * Posts a form to the backend and hands the response body, or the failure message, to the
 * callback on the main thread.
 */
public class ApiClient {
    private static RequestQueue queue;

    public ApiClient(Context context) {
    }

    public void request(String url, Map<String, String> params, ApiCallback callback) {
        // Locking the class makes concurrent first calls create and start a single queue.
        synchronized (ApiClient.class) {
            if (queue == null) {
                queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
                queue.start();
            }
        }
        StringRequest request = new StringRequest(StringRequest.Method.POST, url, callback::onSuccess,
                error -> callback.onError(error.getMessage() != null ? error.getMessage() : String.valueOf(error))) {
            @Override
            protected Map<String, String> getParams() {
                // These params are sent as the form-encoded POST body.
                return params;
            }
        };
        // 30 s timeout and 0 retries, so each request is tried once; the 1f backoff factor never
        // comes into play.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        queue.add(request);
    }

    public interface ApiCallback {
        void onSuccess(String response);

        void onError(String message);
    }
}
