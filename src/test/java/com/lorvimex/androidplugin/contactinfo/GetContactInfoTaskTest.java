/*
 * Checks that the contact-info task, run against the launched Unity activity, reads contacts,
 * phone numbers and emails from installed FakeContacts data and hands them to its callback as
 * three comma-joined strings, and that it dismisses its progress dialog. Each test starts from a
 * fresh process and launcher. The test then seeds the content data, executes the task, and grabs
 * the dialog while it is showing. Finally it blocks on the background work and drains the main
 * looper so the completion callback runs.
 */
package com.lorvimex.androidplugin.contactinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.lorvimex.androidplugin.FakeContacts;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import testsupport.Launch;

@RunWith(RobolectricTestRunner.class)
public class GetContactInfoTaskTest {
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Launch.freshProcess();
        Launch.launcher();
    }

    @Test
    public void answersNamesPhonesAndEmailsAndClosesTheDialog() throws Exception {
        FakeContacts contacts = FakeContacts.install();
        // Bob has HAS_PHONE_NUMBER "0" and no phone rows, so the expected result leaves him out
        // entirely.
        contacts.add(Contacts.CONTENT_URI, Contacts._ID, "1", Contacts.DISPLAY_NAME, "Ann", Contacts.HAS_PHONE_NUMBER, "1");
        contacts.add(Contacts.CONTENT_URI, Contacts._ID, "2", Contacts.DISPLAY_NAME, "Bob", Contacts.HAS_PHONE_NUMBER, "0");
        contacts.add(Contacts.CONTENT_URI, Contacts._ID, "3", Contacts.DISPLAY_NAME, "Cy", Contacts.HAS_PHONE_NUMBER, "1");
        contacts.add(Phone.CONTENT_URI, Phone.CONTACT_ID, "1", Phone.NUMBER, "555-0101");
        contacts.add(Phone.CONTENT_URI, Phone.CONTACT_ID, "1", Phone.NUMBER, "555-0102");
        contacts.add(Phone.CONTENT_URI, Phone.CONTACT_ID, "3", Phone.NUMBER, "555-0103");
        contacts.add(Email.CONTENT_URI, Email.CONTACT_ID, "1", Email.DATA, "ann@example.com");

        GetContactInfoTask task = new GetContactInfoTask(UnityPlayer.currentActivity, new IGetContactInfoTask() {
            public void GetContactInfoTaskComplete(String names, String phones, String emails) {
                calls.add(names + "|" + phones + "|" + emails);
            }

            public void GetContactInfoTaskFail() {
                calls.add("fail");
            }
        });
        task.execute();
        // Taken straight after execute so this is the dialog the task itself showed; looked up
        // later, another dialog could be the latest.
        Dialog progress = ShadowDialog.getLatestDialog();
        // get only waits for the background work; the callback and dismissal still sit queued on
        // the main looper until the idle below.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        // Names repeat once per phone number: Ann's two numbers give "Ann,Ann" and Cy's one gives
        // "Cy". Emails hold one entry for each contact that has a phone, with "none" for Cy.
        assertEquals(List.of("Ann,Ann,Cy|555-0101,555-0102,555-0103|ann@example.com,none"), calls);
        assertTrue(shadowOf(progress).hasBeenDismissed());
    }
}
