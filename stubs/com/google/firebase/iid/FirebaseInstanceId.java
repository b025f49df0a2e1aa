/*
 * Stand-in for Firebase's FirebaseInstanceId (Firebase is not served here): the token of this app
 * instance, made on first use and kept for the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** The instance-id token. */
    public String d() {
        return token;
    }
}
