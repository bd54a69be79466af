package com.lorvimex.androidplugin.appindexing;

import android.app.Activity;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;

/**
 * Tells Google's app indexing that the user views this screen: init names the page (title, app
 * URI and web URL), startIndex and stopIndex mark the start and end of the view.
 */
public class AppIndexingController {
	private Activity activity;
	private Action viewAction;

	public AppIndexingController(Activity activity) {
		this.activity = activity;
	}

	public void init(String title, String appUri, String webUrl) {
		viewAction = new Action.Builder(Action.Builder.VIEW_ACTION).setObject(title, appUri, webUrl).build();
	}

	public void startIndex() {
		FirebaseUserActions.getInstance(activity).start(viewAction);
	}

	public void stopIndex() {
		FirebaseUserActions.getInstance(activity).end(viewAction);
	}
}
