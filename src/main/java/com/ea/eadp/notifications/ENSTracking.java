/*
 * Sends one notification tracking event to the service's events route as an authenticated JSON
 * POST. sendEvent checks the event's enable flag and loads the stored configuration, then builds
 * the URL, body and Basic auth header on the calling thread. A missing configuration saves the
 * event for a later retry, while a failure in building the URL, body or header ends the attempt
 * without saving. The network call then runs on a shared cached thread pool, and
 * handleConnectionResult uses the status code to decide whether the event is saved again for
 * retry.
 */
package com.ea.eadp.notifications;

import android.content.Context;
import android.util.Base64;

import com.ea.eadp.foundation.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ENSTracking {
    private static final String TAG = "ENSTracking";

    /**
     * A cached pool reuses idle threads and creates new ones on demand, so concurrent sends do not
     * wait behind each other.
     */
    private static ExecutorService ms_executor = Executors.newCachedThreadPool();

    public static void sendEvent(Context context, ENSTrackingEvent event) {
        if (!event.isEnabled()) {
            Log.debug(TAG, "Tracking event %s is disabled. Not sending.", event.toString());
            return;
        }

        ENSConfiguration config = NotificationService.getInstance().getConfiguration(context);
        if (config == null) {
            Log.warn(TAG, "Could not retrieve ENS configuration, persisting event for later retry.");
            PersistenceManager.saveTrackingEvent(context, event);
            return;
        }

        // The URL, body and header are all computed before the hand-off, so the worker only
        // captures values that are already built; a failure at any of these steps is logged and
        // the event is dropped, not saved.
        URL routeUrl = getRouteUrl(config.getEndpoint());
        if (routeUrl == null) {
            Log.error(TAG, "Failed to send tracking event, unable to form URL.");
            return;
        }

        String requestBody = event.toRequestBody(config.getDeviceId());
        if (requestBody == null) {
            Log.error(TAG, "Failed to send tracking event, unable to form request body.");
            return;
        }

        String basicAuthHeader = getBasicAuthHeader(config.getApiKey(), config.getApiSecret());
        if (basicAuthHeader == null) {
            Log.error(TAG, "Failed to send tracking event, unable to form authorization header.");
            return;
        }

        // The request runs later on a pool thread, so sendEvent returns before anything is sent
        // and callers get no result back.
        ms_executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) routeUrl.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", basicAuthHeader);
                // Asks the server not to compress the response.
                conn.setRequestProperty("Accept-Encoding", "identity");
                // Each timeout is 5000 ms; a timeout surfaces as an exception and takes the
                // save-for-retry path below.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                try (OutputStream os = new BufferedOutputStream(conn.getOutputStream())) {
                    Log.debug(TAG, "Sending tracking event: %s", requestBody);
                    os.write(requestBody.getBytes("UTF-8"));
                    os.flush();
                }

                handleConnectionResult(context, conn, event, requestBody);
            } catch (Exception e) {
                Log.error(TAG, "Failed to send tracking event %s, error message: %s. Saving for later retry.", requestBody, e.getMessage());
                PersistenceManager.saveTrackingEvent(context, event);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    private static URL getRouteUrl(String endpoint) {
        try {
            // The route is appended directly to the configured base, so an endpoint value X
            // becomes X + "/events".
            return new URL(endpoint + "/events");
        } catch (MalformedURLException e) {
            Log.error(TAG, "Failed to create endpoint URL: %s", e.getMessage());
            return null;
        }
    }

    private static String getBasicAuthHeader(String apiKey, String apiSecret) {
        String authString = apiKey + ":" + apiSecret;

        try {
            byte[] bytes = authString.getBytes("UTF-8");
            // The credentials are the key and secret joined by a colon; NO_WRAP keeps the Base64
            // text on one line, because a line break inside a header value would break the header.
            return "Basic " + Base64.encodeToString(bytes, 0, bytes.length, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            Log.error(TAG, "Failed to create authorization header: %s", e.getMessage());
            return null;
        }
    }

    private static void handleConnectionResult(Context context, HttpURLConnection conn, ENSTrackingEvent event, String requestBody) throws IOException {
        int responseCode = conn.getResponseCode();

        // A 2xx code is only logged. A 5xx code is treated as transient, and the event is saved
        // for retry. Any other code, such as 404, is logged together with any error body, and the
        // event is dropped.
        if (200 <= responseCode && responseCode < 300) {
            Log.debug(TAG, "Success: received response code %d for tracking event %s", responseCode, requestBody);
        } else if (500 <= responseCode && responseCode < 600) {
            Log.error(TAG, "Server error (retryable): received response code %d for tracking event %s", responseCode, requestBody);
            PersistenceManager.saveTrackingEvent(context, event);
        } else {
            // getErrorStream may return null when the server sent no body, and handling ends
            // there.
            InputStream errStream = conn.getErrorStream();
            if (errStream == null) {
                Log.debug(TAG, "Error: received response code %d for tracking event %s, no error data was sent.", responseCode, requestBody);
                return;
            }

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(errStream))) {
                StringBuilder resultMsg = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    resultMsg.append(line);
                }

                Log.error(TAG, "Client error: received response code %d for tracking event %s, response: %s", responseCode, requestBody, resultMsg.toString());
            } catch (IOException e) {
                Log.error(TAG, "Failed to read error response: %s", e.toString());
            }
        }
    }
}
