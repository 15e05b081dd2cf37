/*
 * Holds the app's custom permission names as string constants; C2D_MESSAGE sits under the
 * ".permission." prefix, while the two messenger notification names do not.
 */
package com.torvatia.gaynl;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.torvatia.gaynl.permission.C2D_MESSAGE";
        public static final String RECEIVE_MESSENGER_NOTIFICATIONS="com.torvatia.gaynl.RECEIVE_MESSENGER_NOTIFICATIONS";
        public static final String SEND_MESSENGER_NOTIFICATIONS="com.torvatia.gaynl.SEND_MESSENGER_NOTIFICATIONS";
    }
}
