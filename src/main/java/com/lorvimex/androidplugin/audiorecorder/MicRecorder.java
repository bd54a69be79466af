/*
 * Records the microphone into one file and plays it back. initAudioRecorder must run first, since
 * starting a recording and loadSoundPool both use recordFile. loadSoundPool must run before
 * playAudioRecord, and releaseAudio ends any recording and frees the pool.
 */
package com.lorvimex.androidplugin.audiorecorder;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone to "<folder><name>.m4a" under external storage (or the app's files dir)
 * and plays the recording back through a SoundPool once loadSoundPool has loaded it.
 */
public class MicRecorder {
	private Activity activity;
	private File recordFile;
	private MediaRecorder mediaRecorder;
	private SoundPool soundPool;
	private int soundId;
	private int streamId;

	public MicRecorder(Activity activity) {
		this.activity = activity;
	}

	public void initAudioRecorder(String folderName, String fileName, boolean useExternalStorage) {
		File root = useExternalStorage ? Environment.getExternalStorageDirectory() : activity.getFilesDir();
		// For example, folder "a/" and name "b" give root/a/b.m4a.
		recordFile = new File(new File(root, folderName), fileName + ".m4a");
	}

	public void startAudioRecord() {
		// Creates any missing folders so the output file can be written.
		recordFile.getParentFile().mkdirs();
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stopAudioRecord() {
		// Without a running recorder this is a no-op, so releaseAudio can always call it.
		if (mediaRecorder != null) {
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	public void loadSoundPool() {
		if (soundPool == null) {
			// With at most one stream, a new play takes the place of one still sounding.
			soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		}
		soundId = soundPool.load(recordFile.getAbsolutePath(), 1);
	}

	/**
	 * Plays the loaded recording once at rate (0.5 to 2.0, 1 is normal speed).
	 */
	public void playAudioRecord(float rate) {
		// Full volume on both channels, priority 1, loop 0 meaning play once. The streamId is kept
		// for stopAudioRecordPlay.
		streamId = soundPool.play(soundId, 1, 1, 1, 0, rate);
	}

	public void stopAudioRecordPlay() {
		soundPool.stop(streamId);
	}

	public void releaseAudio() {
		stopAudioRecord();
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}
}
