/*
 * Holds the app's custom permission string as a constant that code can reference.
 */
package com.bribevan;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.bribevan.permission.JPUSH_MESSAGE";
    }
}
