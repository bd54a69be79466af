/*
 * Reports this process's Java heap usage to the caller and, once CallbackManager has been called,
 * listens for system memory-pressure callbacks on the given context. Each trim callback is logged
 * by its level and then forwarded to Unity as a fixed message, so the Unity side learns that a
 * trim happened but not its level.
 */
package com.gartenia.AndroidPlugin;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AndroidPlugin {
    private Context context;
    private Application app;

    public AndroidPlugin(Context context) {
        this.context = context;
        // Throws ClassCastException if the application context is not an Application.
        this.app =  (Application) context.getApplicationContext();
        Log.d("In the constructor", "making copies");
    }

    public long CalculateMemory() {
        // memory should come back in bytes

        long totalSize = Runtime.getRuntime().totalMemory();
        long freeSize = Runtime.getRuntime().freeMemory();
        // Heap bytes in use: total minus free. For example, 64 MiB total and 24 MiB free gives
        // 41,943,040 bytes. This covers only the Java heap, not native allocations.
        long inUseMemory = totalSize - freeSize;

        return inUseMemory;

    }

    public void CallbackManager(){

        Log.d("Memory", "callback manager called");

        // Each call registers one more anonymous listener, so calling it twice doubles every log
        // line and Unity message.
        context.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                Log.d("Memory", "end of onConfigurationChanged");

            }

            @Override
            public void onLowMemory() {
                Log.d("Memory","onLowMemory");

            }

            @Override
            public void onTrimMemory(int level) {

                // Only the seven listed levels are logged. Any other level skips the switch but
                // still reaches the Unity message below.
                switch (level) {
                    case TRIM_MEMORY_COMPLETE:

                        Log.d("onTrimMemory","onTrimMemory Complete: " + level);
                        break;
                    case TRIM_MEMORY_MODERATE:
                        Log.d("onTrimMemory","onTrimMemory Moderate: " + level);

                        break;
                    case  TRIM_MEMORY_BACKGROUND:
                        Log.d("onTrimMemory","onTrimMemory Background: " + level);
                        break;

                    case TRIM_MEMORY_UI_HIDDEN:
                        Log.d("onTrimMemory","onTrimMemory UI Hidden " + level);
                        break;
                    case TRIM_MEMORY_RUNNING_CRITICAL:
                        Log.d("onTrimMemory","onTrimMemory Critical: " + level);
                        break;

                    case TRIM_MEMORY_RUNNING_LOW:
                        Log.d("onTrimMemory","onTrimMemory Low: " + level);
                        break;
                    case TRIM_MEMORY_RUNNING_MODERATE:
                        Log.d("onTrimMemory","onTrimMemory Running Moderate: " + level);

                        break;

                }
                // Goes to a GameObject named Canvas, method PrintDebugTest, with the same text for
                // every level.
                UnityPlayer.UnitySendMessage("Canvas", "PrintDebugTest", "Message to send");

                Log.d("Memory","end of ontrim");

            }
        });

    }

}
