package com.gartenia.covetHome.util;

import android.content.Intent;
import android.os.Bundle;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.gartenia.home.AndroidInterface.NanigansWrapper;

/**
 * The launcher activity: the Unity activity with the plugin statics, which starts the EA
 * application lifecycle tracking and forwards new intents and activity results to it.
 */
public class DesignHomeAndroidHandler extends NanigansWrapper {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationLifecycle.getInstance().initialize(this, savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ApplicationLifecycle.getInstance().notifyActivityOnNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ApplicationLifecycle.getInstance().notifyActivityResult(this, requestCode, resultCode, data);
    }
}
