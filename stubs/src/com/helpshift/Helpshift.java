// Stand-in for the Helpshift customer support SDK (a support service not available here): the
// members the customer support code calls. It counts its installs and keeps the pushes handed to it.
package com.helpshift;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Helpshift {
    public static int installs;
    public static final List<Map<String, String>> pushes = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public static synchronized void install(Application application) {
        installs++;
    }

    public static synchronized void handlePush(Map<String, String> data) {
        if (installs == 0) {
            throw new IllegalStateException("Helpshift is not installed");
        }
        pushes.add(data);
    }
}
