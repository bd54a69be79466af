package com.lorvimex.androidplugin.contactinfo;

/**
 * Listener of GetContactInfoTask; the method names are the ones its caller answers to.
 */
public interface IGetContactInfoTask {
	void GetContactInfoTaskComplete(String names, String phones, String emails);

	void GetContactInfoTaskFail();
}
