package com.lorvimex.androidplugin.tts;

/**
 * Results of the text to speech plugin. Unity implements it as an AndroidJavaProxy, so the method
 * names stay as they are called.
 */
public interface TTSCallback {

    /** 1 when the engine is ready, 0 when it failed. */
    void Init(int status);

    void onStartSpeech(String utteranceId);

    void onErrorSpeech(String utteranceId);

    void onDoneSpeech(String utteranceId);

    /** Comma-separated countries of the available locales, "" before init. */
    void onGetLocaleCountry(String localeCountry);

    /** 1 when the locale is set, 0 when it is not supported or there is no engine. */
    void onSetLocale(int status);
}
