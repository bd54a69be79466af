/*
 * Checks the three answers getAccount gives through the static callback as accounts are added
 * between calls. With no accounts it fails. With Google accounts it reports their names joined by
 * commas, and after "|" a display name taken from the contacts rows for those emails, followed by
 * other account names. Contacts come from FakeContacts, and accounts come from the shadow
 * AccountManager for UnityPlayer.currentActivity.
 */
package com.lorvimex.androidplugin.accountinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.lorvimex.androidplugin.FakeContacts;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.ArrayList;
import java.util.List;

import testsupport.Launch;

@RunWith(RobolectricTestRunner.class)
public class AccountInfoPluginTest {
    /**
     * Callback invocations in order, each written as the callback's name and arguments.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Launch.freshProcess();
        Launch.launcher();
    }

    @Test
    public void getAccountAnswersEmailsNameAndPhonesOrFails() {
        FakeContacts contacts = FakeContacts.install();
        contacts.add(Email.CONTENT_URI, Email.CONTACT_ID, "7", Email.DATA, "ann@example.com", Email.DISPLAY_NAME, "Ann");
        contacts.add(Email.CONTENT_URI, Email.CONTACT_ID, "7", Email.DATA, "ann.work@example.com", Email.DISPLAY_NAME, "Ann Smith");
        contacts.add(Email.CONTENT_URI, Email.CONTACT_ID, "8", Email.DATA, "zed@example.com", Email.DISPLAY_NAME, "Zed Longest Name");
        contacts.add(Phone.CONTENT_URI, Phone.CONTACT_ID, "7", Phone.NUMBER, "555-0100");
        new AccountInfoPlugin();
        AccountInfoPlugin.setAccountCallbackListener(new IAccountCallback() {
            public void GetAccountComplete(String emails, String nameAndPhones) {
                calls.add("GetAccountComplete(" + emails + "|" + nameAndPhones + ")");
            }

            public void GetAccountFail() {
                calls.add("GetAccountFail()");
            }
        });

        // The first call comes before any account exists and must fail.
        AccountInfoPlugin.getAccount();
        ShadowAccountManager accounts = shadowOf(AccountManager.get(UnityPlayer.currentActivity));
        accounts.addAccount(new Account("ann@example.com", "com.google"));
        AccountInfoPlugin.getAccount();
        accounts.addAccount(new Account("ann.work@example.com", "com.google"));
        accounts.addAccount(new Account("+15550100", "com.messenger"));
        // The expected name is "Ann Smith", the longer of the two names on rows whose email is an
        // account. Zed's longer name is ignored because that email is no account. The phone part
        // is the com.messenger account name, not the contacts' 555-0100.
        AccountInfoPlugin.getAccount();

        assertEquals(List.of("GetAccountFail()", "GetAccountComplete(ann@example.com|Ann)",
                "GetAccountComplete(ann@example.com,ann.work@example.com|Ann Smith,+15550100)"), calls);
    }
}
