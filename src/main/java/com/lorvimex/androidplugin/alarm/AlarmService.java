/*
 * Loops the raw alert sound. The player is built on the first start command, reused by later ones
 * and released on destroy.
 */
package com.lorvimex.androidplugin.alarm;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.lorvimex.androidplugin.R;

/**
 * Plays the alarm sound (raw "alert") over and over from its start until it is stopped.
 */
public class AlarmService extends Service {
    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start builds the player; later start commands restart the same one.
        if (player == null) {
            player = MediaPlayer.create(this, R.raw.alert);
            player.setLooping(true);
        }
        player.start();
        // START_STICKY asks the system to recreate the service after it is killed, and
        // onStartCommand may then get a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
