// Stand-in for the Tapjoy SDK (an ad service): a placement whose content (here the offer wall) is there once Tapjoy is connected; showing it opens it and the user dismisses it, on the main thread.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TJPlacement {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String name;
    private final TJPlacementListener listener;
    private volatile boolean ready;

    /** The names of the placements shown, in order. */
    public static final List<String> shown = Collections.synchronizedList(new ArrayList<String>());

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void requestContent() {
        main.post(() -> {
            if (!Tapjoy.isConnected()) {
                listener.onRequestFailure(this, new TJError(-1, "Tapjoy is not connected"));
                return;
            }
            ready = true;
            listener.onContentReady(this);
        });
    }

    public boolean isContentReady() {
        return ready;
    }

    public void showContent() {
        shown.add(name);
        main.post(() -> {
            ready = false;
            listener.onContentShow(this);
            listener.onContentDismiss(this);
        });
    }
}
