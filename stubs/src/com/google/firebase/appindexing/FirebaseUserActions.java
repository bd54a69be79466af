// Stand-in for Firebase App Indexing's user action log (Google's app indexing service): it keeps
// the actions started and not yet ended, and prints each start and end.
package com.google.firebase.appindexing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUserActions {
    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();
    public final List<Action> started = new ArrayList<>();

    public static FirebaseUserActions getInstance(Context context) {
        return INSTANCE;
    }

    public void start(Action action) {
        started.add(action);
        System.out.println("[app indexing] start " + action);
    }

    public void end(Action action) {
        if (started.remove(action)) {
            System.out.println("[app indexing] end " + action);
        }
    }
}
