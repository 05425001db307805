package com.solravik.room;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
