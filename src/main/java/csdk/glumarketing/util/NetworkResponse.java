package csdk.glumarketing.util;

import java.util.Map;

/** code 0 with throwable set when no response came (timeout, refused connection, I/O error). */
public class NetworkResponse {
    public int code;
    public byte[] body;
    public Map<String, String> responseHeaders;
    public Throwable throwable;
}
