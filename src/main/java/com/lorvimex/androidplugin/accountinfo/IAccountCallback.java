package com.lorvimex.androidplugin.accountinfo;

/**
 * Implemented on the Unity side (AndroidJavaProxy); the method names are the ones it answers to.
 */
public interface IAccountCallback {
    void GetAccountComplete(String emails, String nameAndPhones);

    void GetAccountFail();
}
