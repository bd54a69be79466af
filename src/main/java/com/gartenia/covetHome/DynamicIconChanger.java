/*
 * Switches the app's launcher icon among activity-alias components by enabling one alias and
 * disabling the rest through PackageManager. A choice made with setIcon is not applied at once. It
 * is stored in private SharedPreferences, and the lifecycle callback installed by the constructor
 * applies it when the target activity pauses, then clears it. aliasToClassMap is the shared table
 * of allowed keys and alias class names behind every lookup. setIcon and isAliasEnabled need the
 * context to be an Activity, while registration works with any context whose application context
 * is an Application.
 */
package com.gartenia.covetHome;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DynamicIconChanger {
    private Context context;
    /**
     * Filled once in the constructor. A HashMap gives no iteration order, which matters in
     * getCurrentIconAlias.
     */
    private Map<String, String> aliasToClassMap = new HashMap<>();
    private int numDayIcons = 7;
    private AppStateListener appStateListener;

    public DynamicIconChanger(Context context) {
        this.context = context;
        setTotalIcons(numDayIcons);

        // Here, backgrounding means only that the target activity paused. onAppForegrounded does
        // nothing.
        appStateListener = new AppStateListener() {
            @Override
            public void onAppBackgrounded() {
                Log.d("DynamicIconChanger", "App is in background");
                enableActiveAlias();
            }

            @Override
            public void onAppForegrounded() {
            }
        };
        // Register app state listener if the context is or belongs to an Application
        if (context instanceof Application) {
            Application app = (Application) context;
            if (appStateListener != null) {
                Log.d("DynamicIconChanger", "Registering app state callbacks");
                registerAppStateCallbacks(app, appStateListener);
            }
        } else if (context.getApplicationContext() instanceof Application) {
            // Reached with an Activity context: the callbacks go on its Application so they see
            // every activity's lifecycle, including the target one.
            Application app = (Application) context.getApplicationContext();
            if (appStateListener != null) {
                Log.d("DynamicIconChanger", "Registering app state callbacks");
                registerAppStateCallbacks(app, appStateListener);
            }
        }
    }

    /**
     * With newNum 7 the map holds eight entries: AppIcon for the base handler plus S_1 to S_7,
     * where S_3, for example, maps to the class ending in AliasS3. These keys are the only ones
     * setIcon accepts.
     */
    private void setTotalIcons(int newNum) {
        Log.d("DynamicIconChanger", "setTotalIcons called with newNum: " + newNum);
        aliasToClassMap.put("AppIcon", "com.gartenia.covetHome.util.DesignHomeAndroidHandler");
        for (int i = 1; i <= newNum; i++) {
            String key = String.format("S_%s", i);
            String value =
                "com.gartenia.covetHome.util.DesignHomeAndroidHandlerAliasS" + i;
            Log.d("DynamicIconChanger", "Adding alias mapping: " + key + " -> " + value);
            aliasToClassMap.put(key, value);
        }
    }


    /**
     * Validates the key, then compares its mapped class with the alias currently reported as
     * enabled. A different alias is stored as pending through enableAlias unless PackageManager
     * already reports it enabled. The visible icon does not change until enableActiveAlias runs.
     * Throws IllegalArgumentException for a null, empty or unknown key, or for a context that is
     * not an Activity.
     */
    public void setIcon(String aliasKey) {
        // Parameter check
        if (aliasKey == null || aliasKey.isEmpty()) {
            throw new IllegalArgumentException("Alias name cannot be null or empty");
        }

        if (context == null || !(context instanceof Activity)) {
            throw new IllegalArgumentException("Context must be an instance of Activity");
        }

        if (!aliasToClassMap.containsKey(aliasKey)) {
            throw new IllegalArgumentException("Alias key is not valid: " + aliasKey);
        }
        String aliasName = aliasToClassMap.get(aliasKey);
        Log.d("DynamicIconChanger", "setIcon called with aliasKey: " + aliasKey + ", aliasName: " + aliasName);
        if (aliasName == null || aliasName.isEmpty()) {
            throw new IllegalArgumentException("Alias class name cannot be null or empty for key: " + aliasKey);
        }
        String newIconAlias = aliasName;
        String currentIconAlias = getCurrentIconAlias();
        if (!newIconAlias.equals(currentIconAlias)) {
            PackageManager packageManager = context.getPackageManager();
            // Remember the new alias; it is applied when the app goes to the background
            for (String className : aliasToClassMap.values()) {
                // Only the one entry whose class equals the chosen alias can match, since every
                // mapped class name differs.
                if (className.equals(newIconAlias) && !isAliasEnabled(className)) {
                    enableAlias(packageManager, className);
                }
            }
        } else {
            // Choosing the current alias again replaces any earlier pending choice
            rememberActiveAlias(newIconAlias);
        }
    }

    /**
     * Returns the first alias, in HashMap order, whose state was explicitly set to ENABLED. An
     * alias still in its manifest default state counts as not enabled, so before any switch has
     * been applied this returns null.
     */
    public String getCurrentIconAlias(){
        PackageManager packageManager = context.getPackageManager();
        for (String className : aliasToClassMap.values()) {
            ComponentName aliasComponent = new ComponentName(context, className);
            int aliasState = packageManager.getComponentEnabledSetting(aliasComponent);
            if (aliasState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                return className;
            }
        }
        return null; // Return null if no alias is enabled
    }


    private void enableAlias(PackageManager packageManager, String aliasName) {
        if (aliasName == null || aliasName.isEmpty()) {
            throw new IllegalArgumentException("Alias name cannot be null or empty");
        }
        // Only records the alias as pending. The component state is changed later by
        // enableActiveAlias.
        rememberActiveAlias(aliasName);

    }

    private void disableAlias(PackageManager packageManager, String aliasName) {
        ComponentName aliasComponent = new ComponentName(context, aliasName);
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        packageManager.setComponentEnabledSetting(aliasComponent,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public boolean isAliasEnabled(String aliasName) {
        // Parameter check
        if (aliasName == null || aliasName.isEmpty()) {
            throw new IllegalArgumentException("Alias name cannot be null or empty");
        }

        if (context == null || !(context instanceof Activity)) {
            throw new IllegalArgumentException("Context must be an instance of Activity");
        }

        PackageManager packageManager = context.getPackageManager();
        ComponentName aliasComponent = new ComponentName(context, aliasName);
        int state = packageManager.getComponentEnabledSetting(aliasComponent);
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }
    public void rememberActiveAlias(String alias) {
        SharedPreferences prefs = context.getSharedPreferences("alias_pref", Context.MODE_PRIVATE);
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so a pause right after this call already reads the new value.
        prefs.edit().putString("active_alias", alias).apply();
    }
    /**
     * Enables the pending alias before disabling the others, so while it runs the chosen alias
     * stays enabled even as the rest are switched off. Removing the key afterwards makes later
     * pauses do nothing until setIcon stores a new choice. A stored name that is not in the map is
     * still enabled, and then every mapped alias is disabled.
     */
    public void enableActiveAlias(){
        SharedPreferences prefs = context.getSharedPreferences("alias_pref", Context.MODE_PRIVATE);
        String activeAlias = prefs.getString("active_alias", null);
        Log.d("DynamicIconChanger", " activeAlias: " + activeAlias);
        if (activeAlias != null && !activeAlias.isEmpty()) {
            PackageManager pm = context.getPackageManager();
            ComponentName activeComponent = new ComponentName(context, activeAlias);
            pm.setComponentEnabledSetting(activeComponent,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            // disable all others
            for (String className : aliasToClassMap.values()) {
                if (!className.equals(activeAlias)) {
                    Log.d("DynamicIconChanger", "Disabling alias: " + className);
                    disableAlias(pm, className);
                }
            }
            Log.d("DynamicIconChanger", "Disabled all aliases except: " + activeAlias);
            // Clear the pending alias
            prefs.edit().remove("active_alias").apply();
        } else {
            Log.d("DynamicIconChanger", "No active alias found, skipping disableInactiveAlias");
        }

    }
    public interface AppStateListener {
        void onAppBackgrounded();
        void onAppForegrounded();
    }

    public  void registerAppStateCallbacks(Application app, AppStateListener listener) {
        // Replaces the stored listener, so callbacks go to the newest one. Each call also adds
        // another lifecycle registration on the Application.
        this.appStateListener = listener;

        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private static final String TARGET_ACTIVITY = "com.gartenia.covetHome.util.DesignHomeAndroidHandler";

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d("DynamicIconChanger", "Paused: " + activity.getClass().getSimpleName());
                // Compares the exact class name, so subclasses and other activities never trigger
                // the listener. It runs on every pause of the target activity.
                if (TARGET_ACTIVITY.equals(activity.getClass().getName())) {
                    if (DynamicIconChanger.this.appStateListener != null) {
                        DynamicIconChanger.this.appStateListener.onAppBackgrounded();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }



}
