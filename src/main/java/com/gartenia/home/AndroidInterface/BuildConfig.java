package com.gartenia.home.AndroidInterface;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
