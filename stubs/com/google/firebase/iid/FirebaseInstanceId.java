/*
 * Stand-in for Firebase's FirebaseInstanceId (the served Firebase versions have no
 * FirebaseInstanceIdService, which the app's push service extends): the token of this app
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
    public String getToken() {
        return token;
    }
}
