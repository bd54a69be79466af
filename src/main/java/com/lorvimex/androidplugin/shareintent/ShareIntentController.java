/*
 * Shares through the system chooser: each method builds an ACTION_SEND intent with a MIME type and
 * extras, wraps it in Intent.createChooser with the subject as the chooser title, and starts it
 * from the stored activity.
 */
package com.lorvimex.androidplugin.shareintent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Shares a link or an image file through the apps the user picks.
 */
public class ShareIntentController {
	private Activity activity;

	public ShareIntentController(Activity activity) {
		this.activity = activity;
	}

	public void shareURL(String subject, String text, String uri) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The text and link go into one extra with a space between them, so text "Try" and uri "u"
		// gives "Try u".
		intent.putExtra(Intent.EXTRA_TEXT, text + " " + uri);
		activity.startActivity(Intent.createChooser(intent, subject));
	}

	public void shareImage(String subject, String text, String imagePath) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// The image is given as a file Uri built from imagePath, and the text goes in its own
		// extra next to it.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		activity.startActivity(Intent.createChooser(intent, subject));
	}
}
