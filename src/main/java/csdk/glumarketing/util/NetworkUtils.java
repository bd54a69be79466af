/*
 * Runs one blocking HTTP exchange per call over HttpURLConnection. open sets the method, timeouts
 * and headers; the calling method then reads the status and headers and copies the body into
 * memory or into a file. Any IOException or RuntimeException is caught and returned as code 0 with
 * the throwable; on Android this includes the error for network use on the main thread. The
 * connection is disconnected in every case. Call these methods from a worker thread, and check
 * code or throwable instead of catching.
 */
package csdk.glumarketing.util;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Blocking HTTP over HttpURLConnection. Failures come back in the response, never thrown. */
public class NetworkUtils {
    /**
     * Applied separately to the connect and to each read, so one call can take longer than 30 s in
     * total.
     */
    private static final long DEFAULT_TIMEOUT_MS = 30000;

    public static NetworkResponse sendRequest(String method, URL url, Map<String, String> headers, String body) {
        return sendRequest(method, url, headers, body, DEFAULT_TIMEOUT_MS);
    }

    public static NetworkResponse sendRequest(String method, URL url, Map<String, String> headers, String body, long timeoutMS) {
        NetworkResponse response = new NetworkResponse();
        HttpURLConnection connection = null;
        try {
            connection = open(method, url, headers, timeoutMS);
            if (body != null) {
                // Output must be enabled before getOutputStream; the body is sent as UTF-8 bytes.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // getResponseCode completes the request and reads the status line.
            response.code = connection.getResponseCode();
            response.responseHeaders = headers(connection);
            // A status of 400 or above is read from the error stream, because getInputStream
            // throws for those codes; a null error stream leaves body null.
            InputStream in = response.code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                copy(in, bytes);
                response.body = bytes.toByteArray();
            }
        } catch (IOException | RuntimeException e) {
            // Overwrites any status already read, so a failure while reading a 200 body still
            // reports code 0.
            response.code = 0;
            response.throwable = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    public static NetworkResponse downloadIntoFile(URL url, File file) {
        return downloadIntoFile(url, file, DEFAULT_TIMEOUT_MS);
    }

    /** The file is written only for a 2xx response. */
    public static NetworkResponse downloadIntoFile(URL url, File file, long timeoutMS) {
        NetworkResponse response = new NetworkResponse();
        HttpURLConnection connection = null;
        try {
            connection = open("GET", url, null, timeoutMS);
            response.code = connection.getResponseCode();
            response.responseHeaders = headers(connection);
            // Example: a 304 or a 404 sets the code and headers but creates no file.
            if (response.code >= 200 && response.code < 300) {
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(connection.getInputStream(), out);
                }
            }
        } catch (IOException | RuntimeException e) {
            response.code = 0;
            response.throwable = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    private static HttpURLConnection open(String method, URL url, Map<String, String> headers, long timeoutMS) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout((int) timeoutMS);
        connection.setReadTimeout((int) timeoutMS);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /** Repeated headers are joined with ", "; the status line (null name) is left out. */
    private static Map<String, String> headers(HttpURLConnection connection) {
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null) {
                // Example: two Set-Cookie values a=1 and b=2 become "a=1, b=2".
                headers.put(header.getKey(), TextUtils.join(", ", header.getValue()));
            }
        }
        return headers;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Only the input is closed here; callers close their own output.
            in.close();
        }
    }
}
