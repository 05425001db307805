/*
 * Holds the app's custom push-message permission name as a constant string.
 */
package com.solravik.room;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.solravik.room.permission.JPUSH_MESSAGE";
    }
}
