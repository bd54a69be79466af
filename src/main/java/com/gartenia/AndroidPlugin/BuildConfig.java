package com.gartenia.AndroidPlugin;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
