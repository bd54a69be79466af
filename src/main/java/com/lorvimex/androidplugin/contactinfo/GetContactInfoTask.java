/*
 * Reads every contact from the Android contacts provider on a background thread and gives an
 * IGetContactInfoTask listener three comma-joined strings: names, phone numbers and emails.
 * onPreExecute shows a non-cancelable spinner dialog on the UI thread. doInBackground runs
 * getContacts, which calls the listener from the background thread before onPostExecute dismisses
 * the dialog. Only contacts whose HAS_PHONE_NUMBER is above zero add to the strings.
 */
package com.lorvimex.androidplugin.contactinfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

public class GetContactInfoTask extends AsyncTask<Void, Integer, Void> {

	private Activity activity;
	private IGetContactInfoTask iGetContactInfoTask;

	/**
	 * Created on the first ShowLoading call and reused after that. HideLoading dereferences it, so
	 * ShowLoading must run first.
	 */
	private ProgressDialog mProgress;

	public GetContactInfoTask (Activity _activity, IGetContactInfoTask _iGetContactInfoTask)
	{
		activity = _activity;
		iGetContactInfoTask = _iGetContactInfoTask;
	}

	@Override
	protected void onPreExecute() {
		ShowLoading();
		Log.d("GetContactInfoTask","got contact onPreExecute");
	}
	@Override
	protected Void doInBackground(Void... args) {
		Log.d("GetContactInfoTask", "doInBackground");
		getContacts();
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		Log.d("GetContactInfoTask","got contact onProgressUpdate: "+values[0]);
	}

	@Override
	protected void onPostExecute(Void result) {
		HideLoading ();
		Log.d("GetContactInfoTask", "got contact onPostExecute: " + result);
	}

	public void ShowLoading() {
		if (mProgress == null) {
			mProgress = new ProgressDialog( activity );
			mProgress.setCancelable( false );
			mProgress.setMessage( "Getting Contacts Please wait..." );
			mProgress.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		}
		mProgress.show();
	}

	public void HideLoading() {
		mProgress.dismiss();
	}

	public void getContacts () {
		Uri allContactsUri = android.provider.ContactsContract.Contacts.CONTENT_URI;
		Uri phoneUri = android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		Uri emailUri = android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		ContentResolver contentResolver = activity.getContentResolver();
		Cursor cursor = contentResolver.query(allContactsUri, null, null, null,
				null);
		String displayNames = null;
		String phoneNos = null;
		String emails = null;
		int nameCount=0;
		int phoneCount =0;
		int emailCount =0;
		// An empty contacts table goes straight to GetContactInfoTaskFail. A non-empty table
		// always reports Complete, even when no contact has a phone number, and then all three
		// strings are null.
		if (cursor.getCount() > 0)
		{
			while (cursor.moveToNext())
			{
				String email  = null;
				String id = cursor.getString(cursor.getColumnIndex(android.provider.ContactsContract.Contacts._ID));
				String displayName = cursor.getString(cursor.getColumnIndex(android.provider.ContactsContract.Contacts.DISPLAY_NAME));

				String hasPhoneNumber = cursor.getString(cursor.getColumnIndex(android.provider.ContactsContract.Contacts.HAS_PHONE_NUMBER));

				// Contacts whose count is 0 are skipped entirely, so their emails are never
				// collected either.
				if (Integer.parseInt(hasPhoneNumber) > 0)
				{
					Cursor phoneCursor = contentResolver.query(phoneUri, null, android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

					while (phoneCursor.moveToNext())
					{
						String currentPhoneNo = phoneCursor.getString(phoneCursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER));
						// The name is appended once per phone row, not once per contact, so names
						// line up with numbers. A contact A with numbers p1 and p2 adds "A,A" and
						// "p1,p2". A null name adds nothing and shifts that pairing.
						if (displayName != null) {
							if (displayNames == null) {
								displayNames = displayName;
								nameCount++;
							}else {
								displayNames+=","+displayName;
								nameCount++;
							}
						}

						if ( currentPhoneNo!=null) {
							if (phoneNos == null) {
								phoneNos = currentPhoneNo;
								phoneCount++;
							}else {
								phoneNos+=","+currentPhoneNo;
								phoneCount++;
							}
						}else {
							// A null number is stored as the literal "none", so the phone list
							// keeps one entry per phone row.
							if (phoneNos == null) {
								phoneNos = "none";
								phoneCount++;
							}else {
								phoneNos+=",none";
								phoneCount++;
							}
						}
					}
					phoneCursor.close();
					Cursor emailCursor = contentResolver.query(emailUri, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
					// Each row overwrites email, so only a contact's last email row is kept. Rows
					// e1 then e2 add "e2", and a contact with no email rows adds "none".
					while (emailCursor.moveToNext()) {
						email  = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					}
					if (email != null) {
						if (emails == null) {
							emails = email;
							emailCount++;
						} else {
							emails+=","+email;
							emailCount++;
						}
					}
					else {
						if (emails == null) {
							emails = "none";
							emailCount++;
						} else {
							emails+=",none";
							emailCount++;
						}
					}
					emailCursor.close();
				}
			}
			// These count entries, not contacts: nameCount and phoneCount grow per phone row, and
			// emailCount grows per contact that has a phone.
			Log.d("GetContactInfoTask", "name count "+ nameCount + " phone count " + phoneCount + " email count "  + emailCount);
			iGetContactInfoTask.GetContactInfoTaskComplete(displayNames, phoneNos, emails);
		}else {
			iGetContactInfoTask.GetContactInfoTaskFail();
		}
		cursor.close();
	}
}
