package com.norbevan.together;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
