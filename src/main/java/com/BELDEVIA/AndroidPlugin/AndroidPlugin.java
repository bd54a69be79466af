/*
 * Exposes heap usage and battery state to a Unity game and lets the game register a
 * memory-pressure listener that reports back to it. Both battery methods read the system's stored
 * battery broadcast through GetBatteryStatusIntent. CallbackManager attaches a listener to the
 * context; its trim handler logs the level, then messages the Unity scene.
 */
package com.BELDEVIA.AndroidPlugin;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AndroidPlugin {

    private Context context;
    private Application app;

    public AndroidPlugin(Context c) {
        context = c;
        // The application context is cast to Application, so a context whose application context
        // is not an Application subclass throws ClassCastException here.
        app = (Application) context.getApplicationContext();
        Log.d("In the constructor", "making copies");
    }

    public void OnCreate() {
        Log.d("anything ", "hell world");
    }

    public void GetAllocatedMemory() {

    }

    public long CalculateMemory() {
        // Heap bytes in use: the heap reserved so far minus its free part, e.g. 64 MB total with
        // 24 MB free gives 40 MB.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    public float GetBatteryPct() {
        long size = CalculateMemory();
        Log.d("RuntimeMemory", "Allocated memory123: " + size);

        Intent batteryStatus = GetBatteryStatusIntent();

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Casting scale to float avoids integer division; level 45 with scale 100 yields 0.45, a
        // fraction rather than a percentage.
        return level / (float) scale;
    }

    public boolean IsBatteryCharging() {
        Intent batteryStatus = GetBatteryStatusIntent();

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery also counts as charging, so a device at 100% on its charger reports true.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        return isCharging;
    }

    // Reads the sticky battery broadcast without registering a real receiver
    private Intent GetBatteryStatusIntent() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        return batteryStatus;
    }

    public void CallbackManager() {
        Log.d("Memory", "callback manager called");
        // Each call registers another listener, so calling this twice doubles the logs and Unity
        // messages per memory event.
        context.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                Log.d("Memory", "end of onConfigurationChanged");
            }

            @Override
            public void onLowMemory() {
                Log.d("Memory", "onLowMemory");
            }

            @Override
            public void onTrimMemory(int level) {
                switch (level) {
                    case TRIM_MEMORY_RUNNING_MODERATE:
                        Log.d("onTrimMemory", "onTrimMemory Running Moderate: " + level);
                        break;
                    case TRIM_MEMORY_RUNNING_LOW:
                        Log.d("onTrimMemory", "onTrimMemory Low: " + level);
                        break;
                    case TRIM_MEMORY_RUNNING_CRITICAL:
                        Log.d("onTrimMemory", "onTrimMemory Critical: " + level);
                        break;
                    case TRIM_MEMORY_UI_HIDDEN:
                        Log.d("onTrimMemory", "onTrimMemory UI Hidden " + level);
                        break;
                    case TRIM_MEMORY_BACKGROUND:
                        Log.d("onTrimMemory", "onTrimMemory Background: " + level);
                        break;
                    case TRIM_MEMORY_MODERATE:
                        Log.d("onTrimMemory", "onTrimMemory Moderate: " + level);
                        break;
                    case TRIM_MEMORY_COMPLETE:
                        Log.d("onTrimMemory", "onTrimMemory Complete: " + level);
                        break;
                }
                // Runs after the switch for every trim level, including levels with no case,
                // calling PrintDebugTest on the Unity object named "Canvas".
                UnityPlayer.UnitySendMessage("Canvas", "PrintDebugTest", "Message to send");
                Log.d("Memory", "end of ontrim");
            }
        });
    }
}
