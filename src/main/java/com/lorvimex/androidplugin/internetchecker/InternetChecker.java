package com.lorvimex.androidplugin.internetchecker;

import com.lorvimex.androidplugin.utils.IFinishCheckInternet;

/**
 * Checks the internet connection for the listener it is given.
 */
public class InternetChecker {
	private IFinishCheckInternet listener;

	public InternetChecker(IFinishCheckInternet listener) {
		this.listener = listener;
	}
}
