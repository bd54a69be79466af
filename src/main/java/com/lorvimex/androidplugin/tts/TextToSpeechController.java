/*
 * Hosts an Android TextToSpeech engine inside a headless Fragment and reports its progress through
 * a TTSCallback. When the fragment's activity is created, onActivityCreated registers a receiver
 * for the data-installed broadcast and, if an installer activity resolves, starts the voice-data
 * check. Its result arrives in onActivityResult, which either creates the engine or launches the
 * installer, and the install broadcast then creates it too. The engine's onInit sets hasInit and
 * reports Init(1) or Init(0). Speaking, pitch, rate and locale calls act on the engine only once
 * it exists, locale listing also needs hasInit, and locale results go back through the callback.
 */
package com.lorvimex.androidplugin.tts;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TextToSpeechController extends Fragment implements
        TextToSpeech.OnInitListener {

    protected static final String TAG = "TextToSpeechController";

	/** request code for the voice data check **/
	private int MY_DATA_CHECK_CODE = 0;

    /**
     * Cached by getActivityInstance on first use; checkTTSActivity reads it, while the broadcast
     * and engine code call getActivity() directly.
     */
    private Activity activity;
    /**
     * Null until the data check passes or the data-installed broadcast arrives, and again after
     * Shutdown; the setters, isSpeaking and the locale methods check for null, while speak
     * requires it to be set.
     */
    private TextToSpeech tts;
    private String whatToSay;
    /**
     * True only after an onInit that reports SUCCESS, until the next onActivityCreated or
     * Shutdown; it gates getAvailableLocale.
     */
    private boolean hasInit = false;
    /**
     * Filled by getAvailableLocale; setLocaleByCountry searches only this list, so it is empty
     * until a scan has run.
     */
    private List<Locale> localeList = new ArrayList<Locale>();

    /** available country list after client request **/
    private String localeCountry = null;

    /**
     * May be null; every callback site checks before calling, so events raised before
     * setTextToSpeechCallbackListener are dropped.
     */
    private TTSCallback ttsCallback;

    /** BroadcastReceiver to handle ACTION_TTS_DATA_INSTALLED event **/
    BroadcastReceiver ttsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to the install-finished action; getTTSInstance ignores it while an
            // engine exists, so a repeated broadcast creates no second engine.
            if (intent.getAction().equals(
                    TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED)) {
                getTTSInstance();
            }
        }
    };

    /**
     * UtteranceProgressListener to handle speech callback event
     */
    UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {

        @Override
        public void onStart(String utteranceId) {
            // The id here is the one passed to speak, forwarded unchanged to the callback.
            if (ttsCallback != null) {
                ttsCallback.onStartSpeech(utteranceId);
            }
            Log.d(TAG, "onStart ( utteranceId :" + utteranceId + " ) ");
        }

        @Override
        public void onError(String utteranceId) {
            if (ttsCallback != null) {
                ttsCallback.onErrorSpeech(utteranceId);
            }
            Log.d(TAG, "onError ( utteranceId :" + utteranceId + " ) ");
        }

        @Override
        public void onDone(String utteranceId) {
            if (ttsCallback != null) {
                ttsCallback.onDoneSpeech(utteranceId);
            }
            Log.d(TAG, "onDone ( utteranceId :" + utteranceId + " ) ");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the activity cache as soon as the fragment is created, so checkTTSActivity can use
        // it.
        getActivityInstance();
        Log.e("TTS", " onCreate");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cleared here, so getAvailableLocale answers "" until an onInit reports success.
        hasInit = false;
        getActivityInstance();
        // The receiver is registered before the check starts, so an install launched from
        // onActivityResult can still be caught when it finishes.
        registerBroadcastEvent();
        checkTTSData();

        Log.e("TTS", " onActivityCreated");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it lets onDestroy still reach super.onDestroy.
        try {
            unregisterBroadcastEvent();
        } catch (IllegalArgumentException e) {
            // already unregistered through unregisterBroadcastEvent
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * check if voice data is installed
     */
    public void checkTTSData() {
        // The check starts only when checkTTSActivity finds an installer activity; otherwise
        // nothing happens and no callback is sent.
        if (checkTTSActivity()) {

            Log.e("TTS", " checking TTSData...");
            Intent checkVoiceData = new Intent();
            checkVoiceData
                    .setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            // The result comes back to this fragment's onActivityResult with request code 0.
            startActivityForResult(checkVoiceData, MY_DATA_CHECK_CODE);
        }
    }

    /**
     * check to see if TTS Activity is installed on system
     *
     * @return TTSActivity isInstalled
     */
    public boolean checkTTSActivity() {
        getActivityInstance();
        PackageManager pm = activity.getPackageManager();
        Intent installTTSIntent = new Intent();
        installTTSIntent
                .setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        // MATCH_DEFAULT_ONLY limits the lookup to activities declaring the default category; null
        // means none can handle ACTION_INSTALL_TTS_DATA.
        ResolveInfo resolveInfo = pm.resolveActivity(installTTSIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null) {
            Log.e("TTS",
                    " Not able to find the activity which should be started for this intent ");
            return false;
        } else {
            Log.e("TTS",
                    " able to find the activity which should be started for this intent ");
            return true;
        }
    }

    public void registerBroadcastEvent() {
        // Uses getActivity() rather than the cached field, so the fragment must be attached to an
        // activity.
        getActivity().registerReceiver(
                ttsBroadcastReceiver,
                new IntentFilter(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED));
    }

    public void unregisterBroadcastEvent() {
        getActivity().unregisterReceiver(ttsBroadcastReceiver);
    }

    private void getTTSInstance() {
        // The null check keeps a single engine, since both the data-check result and the install
        // broadcast can reach here.
        if (tts == null) {
            tts = new TextToSpeech(getActivity(), this);
            // Set right after creation, so every later speak call reports progress through
            // utteranceProgressListener.
            tts.setOnUtteranceProgressListener(utteranceProgressListener);
        }
    }

    private void getActivityInstance() {
        if (activity == null) {
            activity = getActivity();
        }
    }

    public void setTextToSpeechCallbackListener(TTSCallback ttscb) {
        ttsCallback = ttscb;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("TTS", " onActivityResult");

        // Results for other request codes are only logged above.
        if (requestCode == MY_DATA_CHECK_CODE) {
            Log.e("TTS", " onActivityResult MY_DATA_CHECK_CODE");
            // check data status if pass
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                Log.e("TTS", " onActivityResult CHECK_VOICE_DATA_PASS");
                Log.e("TTS", " data is installed");
                getTTSInstance();
            }
            // or else redirect it to installation intent
            else {
                Log.e("TTS", " missing data, install it");
                // Any result other than CHECK_VOICE_DATA_PASS opens the installer; the engine is
                // then created by the broadcast receiver once installation finishes.
                Intent installIntent = new Intent();
                installIntent
                        .setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }
    }

    @Override
    public void onInit(int status) {

        // The callback's Init gets 1 on SUCCESS and 0 on any other status; hasInit changes only on
        // success.
        if (status == TextToSpeech.SUCCESS) {
            hasInit = true;

            if (ttsCallback != null) {
                ttsCallback.Init(1);
            }
            Log.e("TTS", "initialized successfully");
        } else {
            if (ttsCallback != null) {
                ttsCallback.Init(0);
            }
            Log.e("TTS", "Initilization Failed!");
        }
    }

    public void speak(String s, String utteranceId) {
        whatToSay = s;
        String toSpeak = whatToSay;

        // From Lollipop the four-argument speak is used and utteranceId goes in as its last
        // argument, which is the id the progress listener reports; older versions carry it in the
        // params map instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle bundle = new Bundle();
            bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
            // QUEUE_FLUSH drops any utterance still queued or playing, so each call replaces the
            // current speech.
            tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, bundle, utteranceId);
        } else {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                    utteranceId);
            tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, hashMap);
        }
    }

    /**
     * Nulls tts so isSpeaking returns false and the setters do nothing, and clears hasInit so
     * getAvailableLocale answers "" again. A later data check can then create a new engine.
     */
    public void Shutdown() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
            hasInit = false;
        }
    }

    public boolean isSpeaking() {
        if (tts != null)
            return tts.isSpeaking();
        else
            return false;
    }

    /**
     * Tts Engine Setting
     */
    public void setPitch(float pitch) {
        if (tts != null) {
            // Clamps to at most 2.0 and turns negatives into 0.1, while values from 0 to 0.1 pass
            // unchanged: 3 gives 2.0, -1 gives 0.1, 0 stays 0.
            if (pitch > 2)
                pitch = 2.0f;
            if (pitch < 0)
                pitch = 0.1f;

            tts.setPitch(pitch);
            Log.d(TAG, "setPitch ( pitch :" + pitch + " ) ");
        }
    }

    public void setSpeechRate(float rate) {
        if (tts != null) {

            // Same clamping as setPitch: 2.5 becomes 2.0, -0.5 becomes 0.1.
            if (rate > 2)
                rate = 2.0f;
            if (rate < 0)
                rate = 0.1f;

            tts.setSpeechRate(rate);
            Log.d(TAG, "setSpeechRate ( speechRate :" + rate + " ) ");
        }
    }

    public void getAvailableLocale() {
        if (hasInit) {
            // The country string is cached: once it is non-null, later calls return it without
            // rescanning, and Shutdown clears neither it nor localeList.
            if (localeCountry == null) {
                // Tests every locale known to the runtime; only those whose language and country
                // the engine supports are kept.
                Locale[] availablelocales = Locale.getAvailableLocales();
                int len = availablelocales.length;
                localeList.clear();

                for (int i = 0; i < len; i++) {
                    Locale mLocale = availablelocales[i];

                    int result = tts.isLanguageAvailable(mLocale);

                    if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE) {

                        Log.e("TTS", "available locale country: "
                                + mLocale.getCountry() + " name: "
                                + mLocale.getDisplayName() + " lang: "
                                + mLocale.getLanguage());
                        localeList.add(mLocale);

                        // Builds a comma-separated list in scan order, e.g. en_US then en_GB gives
                        // "US,GB"; two locales with the same country add it twice.
                        if (localeCountry == null)
                            localeCountry = mLocale.getCountry();
                        else
                            localeCountry += "," + mLocale.getCountry();
                    }
                }

                // If nothing matched, localeCountry is still null, so the callback receives null
                // and the next call scans again.
                if (ttsCallback != null) {
                    ttsCallback.onGetLocaleCountry(localeCountry);
                }
            } else {
                if (ttsCallback != null) {
                    ttsCallback.onGetLocaleCountry(localeCountry);
                }
            }
        } else {
            // Before a successful onInit, the callback gets "" instead of a list.
            if (ttsCallback != null) {
                ttsCallback.onGetLocaleCountry("");
            }
        }
    }

    /**
     * Locale setting
     */

    public void setLocaleByCountry(String country) {
        if (tts != null) {

            // If no listed locale matches the country, result stays LANG_NOT_SUPPORTED, so
            // onSetLocale(0) is reported and the language is left unchanged.
            int result = TextToSpeech.LANG_NOT_SUPPORTED;
            int len = localeList.size();
            for (int i = 0; i < len; i++) {
                Locale mLocale = localeList.get(i);

                // The first listed locale whose country code is exactly equal wins, e.g. "US"
                // matches en_US but "us" matches nothing.
                if (mLocale.getCountry().equals(country)) {
                    result = tts.setLanguage(mLocale);
                    break;
                }

            }

            // Any setLanguage result other than missing data or not supported, such as
            // LANG_AVAILABLE or LANG_COUNTRY_AVAILABLE, counts as success.
            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                if (ttsCallback != null) {
                    ttsCallback.onSetLocale(1);
                }
            } else {
                if (ttsCallback != null) {
                    ttsCallback.onSetLocale(0);
                }
                Log.e("TTS", "This Language is not supported");
            }
        } else {
            // Without an engine, the request fails at once with onSetLocale(0).
            if (ttsCallback != null) {
                ttsCallback.onSetLocale(0);
            }
        }
    }

    public void setLocale(int locale) {
        if (tts != null) {

            int result;

            // Maps the caller's index 0 to 20 onto fixed Locale constants; any other value, e.g.
            // -1 or 21, falls back to Locale.US as 0 does.
            switch (locale) {
                case 0:
                    result = tts.setLanguage(Locale.US);
                    break;
                case 1:
                    result = tts.setLanguage(Locale.UK);
                    break;
                case 2:
                    result = tts.setLanguage(Locale.CANADA);
                    break;
                case 3:
                    result = tts.setLanguage(Locale.CANADA_FRENCH);
                    break;
                case 4:
                    result = tts.setLanguage(Locale.CHINA);
                    break;
                case 5:
                    result = tts.setLanguage(Locale.CHINESE);
                    break;
                case 6:
                    result = tts.setLanguage(Locale.ENGLISH);
                    break;
                case 7:
                    result = tts.setLanguage(Locale.FRANCE);
                    break;
                case 8:
                    result = tts.setLanguage(Locale.GERMAN);
                    break;
                case 9:
                    result = tts.setLanguage(Locale.GERMANY);
                    break;
                case 10:
                    result = tts.setLanguage(Locale.ITALIAN);
                    break;
                case 11:
                    result = tts.setLanguage(Locale.ITALY);
                    break;
                case 12:
                    result = tts.setLanguage(Locale.JAPAN);
                    break;
                case 13:
                    result = tts.setLanguage(Locale.JAPANESE);
                    break;
                case 14:
                    result = tts.setLanguage(Locale.KOREA);
                    break;
                case 15:
                    result = tts.setLanguage(Locale.KOREAN);
                    break;
                case 16:
                    result = tts.setLanguage(Locale.PRC);
                    break;
                case 17:
                    result = tts.setLanguage(Locale.ROOT);
                    break;
                case 18:
                    result = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                    break;
                case 19:
                    result = tts.setLanguage(Locale.TAIWAN);
                    break;
                case 20:
                    result = tts.setLanguage(Locale.TRADITIONAL_CHINESE);
                    break;

                default:
                    result = tts.setLanguage(Locale.US);
                    break;
            }

            // Only these two setLanguage results are reported as failure; every other result
            // reports onSetLocale(1).
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                if (ttsCallback != null) {
                    ttsCallback.onSetLocale(0);
                }
                Log.e("TTS", "This Language is not supported");
            } else {
                if (ttsCallback != null) {
                    ttsCallback.onSetLocale(1);
                }
            }

        } else {
            if (ttsCallback != null) {
                ttsCallback.onSetLocale(0);
            }
        }

    }
}
