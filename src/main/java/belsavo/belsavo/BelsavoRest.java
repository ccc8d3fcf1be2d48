/*
 * Sends player commands to a device over HTTP GET and reads back its state, all through one shared
 * Volley queue. Each command method builds a URL from the given host plus a fixed cmd query, sets
 * a 10 s retry policy, and queues the request. Command responses are only logged. getState is the
 * only method that returns anything to its caller, and it does so through a StateCallback. Every
 * method creates the static queue on first use, so any of them can be called first.
 */
package belsavo.belsavo;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class BelsavoRest {
    /**
     * Shared by every method and created by whichever one runs first, using that caller's Context;
     * the Context passed to later calls is not used at all.
     */
    public static RequestQueue queue;
    /**
     * Receives the raw body of a getstate response; getState calls it on a worker thread, not the
     * main thread.
     */
    public interface StateCallback {
        public void pushState(String state);
    }

    public static void play(Context context, final String host) {
        // Lazy creation; every method repeats this check, so no separate init call is needed
        // before the first command.
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        Log.d("DEVTAG", "VolmioRest.play() http://" + host + "/api/v1/commands/?cmd=play");

        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://" + host + "/api/v1/commands/?cmd=play",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("DEVTAG", response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("DEVTAG", "Error: " + error.toString());
            }
        });


        // With Volley's DefaultRetryPolicy the first try waits 10000 ms, and each retry grows the
        // timeout by timeout times the backoff multiplier. With the library defaults (one retry,
        // multiplier 1) the retry waits 20000 ms, so an unreachable host gives up after about 30
        // s.
        int socketTimeout = 10000; // 10 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        stringRequest.setRetryPolicy(policy);
        queue.add(stringRequest);
    }
    /**
     * Same request shape as play with cmd=pause. The error listener is empty, so a failed pause
     * leaves no trace.
     */
    public static void pause(Context context, String host) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }

        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://" + host + "/api/v1/commands/?cmd=pause",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("DEVTAG", response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        int socketTimeout = 10000; // 10 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        stringRequest.setRetryPolicy(policy);

        queue.add(stringRequest);
    }
    public static void stop(Context context, String host) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://" + host + "/api/v1/commands/?cmd=stop",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("DEVTAG", response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        int socketTimeout = 10000; // 10 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        stringRequest.setRetryPolicy(policy);

        queue.add(stringRequest);
    }
    /**
     * prev and next differ from stop only in the cmd value.
     */
    public static void prev(Context context, String host) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://" + host + "/api/v1/commands/?cmd=prev",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("DEVTAG", response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        int socketTimeout = 10000; // 10 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        stringRequest.setRetryPolicy(policy);

        queue.add(stringRequest);
    }
    public static void next(Context context, String host) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://" + host + "/api/v1/commands/?cmd=next",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("DEVTAG", response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        int socketTimeout = 10000; // 10 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        stringRequest.setRetryPolicy(policy);
        queue.add(stringRequest);
    }
    /**
     * Volume is a relative step sent as cmd=volume&volume=plus; there is no absolute level here.
     */
    public static void volumeUp(Context context, String host) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://" + host + "/api/v1/commands/?cmd=volume&volume=plus",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("DEVTAG", response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        int socketTimeout = 10000; // 10 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        stringRequest.setRetryPolicy(policy);
        queue.add(stringRequest);
    }
    /**
     * Mirror of volumeUp with volume=minus.
     */
    public static void volumeDown(Context context, String host) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://" + host + "/api/v1/commands/?cmd=volume&volume=minus",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("DEVTAG", response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        int socketTimeout = 10000; // 10 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        stringRequest.setRetryPolicy(policy);

        queue.add(stringRequest);
    }

    /**
     * Fetches "/api/v1/getstate" and passes the body to sc unparsed. On any error sc is never
     * called, so a caller waiting for a state gets nothing.
     */
    public static void getState(Context context, final String host, final StateCallback sc) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://" + host + "/api/v1/getstate",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String result) {
                        // Volley delivers onResponse on the main thread; starting a new Thread
                        // moves pushState off it, so the callback must not touch views directly
                        // and may run concurrently with the next response.
                        new Thread(new Runnable() {
                            public void run() {
                                sc.pushState(result);
                            }
                        }).start();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        int socketTimeout = 10000; // 10 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        stringRequest.setRetryPolicy(policy);
        queue.add(stringRequest);
    }
}
