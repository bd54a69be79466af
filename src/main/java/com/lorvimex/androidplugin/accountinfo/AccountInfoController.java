/*
 * Reads the device's registered accounts through AccountManager and turns their names into strings
 * for a caller. getEmailAccount returns a single matching email name, and also logs and toasts it.
 * getEmail sorts the account names into comma-joined email and phone lists. It then looks up
 * contact email rows that equal any account name and keeps the longest display name. It reports
 * the result through the listener set by setEmailAccountCallbackListener, so that listener must be
 * set before getEmail runs or the result is only logged.
 */
package com.lorvimex.androidplugin.accountinfo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class AccountInfoController {

    /**
     * Context for AccountManager, the content resolver and toasts.
     */
    private Activity activity;

    /**
     * Stays null until setEmailAccountCallbackListener is called; while it is null, getEmail
     * reports nothing.
     */
    private IAccountCallback iAccountCallback;

    public AccountInfoController(Activity activity) {
        this.activity = activity;
    }

    public void setEmailAccountCallbackListener(IAccountCallback iAccountCallback) {
        this.iAccountCallback = iAccountCallback;
    }

    public String getEmailAccount() {
        String possibleEmail = "";
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager manager = AccountManager.get(activity.getBaseContext());
        Account[] accounts = manager.getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                possibleEmail = account.name+"_";
            }
        }
        Log.d("DeviceInfoController"," getEmailAccount "+possibleEmail);
        showToastMessage("[DeviceInfoController] getEmailAccount "+possibleEmail);
        return possibleEmail;
    }

    public void getEmail() {
        String possibleEmail = null;
        String possiblePhone = null;
        String name = null;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Pattern phonePattern = Patterns.PHONE;
        AccountManager manager = AccountManager.get(activity.getBaseContext());
        Account[] accounts = manager.getAccounts();
        // The lookup runs only when at least one account exists and the first has a name.
        // Otherwise both lists stay null and the callback gets GetAccountFail.
        if(accounts.length > 0 && accounts[0].name!=null){
            String email = accounts[0].name;
            ArrayList<String> accountslist =  new ArrayList<String>();
            accountslist.add(email);
            // The first placeholder is for accounts[0], which was added to accountslist just
            // above.
            String selection = ContactsContract.CommonDataKinds.Email.DATA + " = ?";
            for (int i=0; i < accounts.length; i++) {
                // Each later account adds one placeholder and one argument in step. Three accounts
                // give "DATA = ? or DATA = ? or DATA = ?" with three arguments.
                if (i > 0) {
                    selection = selection + " or "
                            +ContactsContract.CommonDataKinds.Email.DATA + " = ?";
                    accountslist.add(accounts[i].name);
                }
                // A name that matches the email pattern is never tested as a phone. A name that
                // matches neither only adds a query argument.
                if (emailPattern.matcher(accounts[i].name).matches()) {
                    if (possibleEmail == null) {
                        possibleEmail = accounts[i].name;
                    } else {
                        possibleEmail = possibleEmail+","+accounts[i].name;
                    }
                }else  if (phonePattern.matcher(accounts[i].name).matches()) {
                    if (possiblePhone == null) {
                        possiblePhone = accounts[i].name;
                    } else {
                        possiblePhone = possiblePhone+","+accounts[i].name;
                    }
                }
            }
            String[] accountlist = accountslist.toArray(new String[accountslist.size()]);
            ContentResolver contentResolver = activity.getContentResolver();

            String contactId = null;

            // Selects email rows whose address equals any account name.
            Cursor cursor = contentResolver.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    selection,
                    accountlist,
                    null);
            // contactId ends as the last row's contact. name keeps the longest display name seen,
            // so "Al" then "Alice" keeps "Alice".
            while (cursor.moveToNext()) {
                contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                String contactEmail = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                String tName = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                if (name == null || tName.length() > name.length()) {
                    name = tName;
                }
                Log.v( "Got contacts", "ID " + contactId + " Email : " + contactEmail+" Name : "+name);
            }
            cursor.close();
            // The phone numbers of that last contact are only logged and are not returned.
            if (contactId != null) {
                cursor = contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        "contact_id = ?",
                        new String[] { contactId },
                        null);
                while (cursor.moveToNext()) {
                    String tPhoneNumber = cursor.getString(
                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    Log.v( "Got contacts", "phone"+tPhoneNumber);
                }
                cursor.close();
            }
        }

        // With both lists, the second argument is name plus "," plus phones, e.g. "Alice,5551234".
        // If no contact matched, name is null and the text starts with "null". With no email list
        // the call fails even when phones were found.
        if(iAccountCallback!=null){
            if(possibleEmail!=null){
                if (possiblePhone!=null){
                    iAccountCallback.GetAccountComplete(possibleEmail,name+","+possiblePhone);
                }else{
                    iAccountCallback.GetAccountComplete(possibleEmail,name);
                }
            }else{
                iAccountCallback.GetAccountFail();
            }
        }
        Log.v("Device Info Controller","name: "+name+" emailList: "+possibleEmail+" phone: "+possiblePhone);
    }

    /**
     * Shown on the activity for every getEmailAccount call, regardless of any debug flag.
     */
    void showToastMessage(String message){
        Toast.makeText(activity,message,Toast.LENGTH_SHORT).show();
    }
}
