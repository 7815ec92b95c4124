/*
 * Stand-in for Firebase In-App Messaging (com.google.firebase:firebase-inappmessaging), which the
 * package registry does not serve. There is no campaign server here, so no message is ever shown;
 * it keeps the data-collection switch the app sets.
 */
package com.google.firebase.inappmessaging;

public class FirebaseInAppMessaging {
    private static FirebaseInAppMessaging instance;
    private boolean automaticDataCollectionEnabled;

    public static synchronized FirebaseInAppMessaging getInstance() {
        if (instance == null) instance = new FirebaseInAppMessaging();
        return instance;
    }

    public void setAutomaticDataCollectionEnabled(boolean enabled) {
        automaticDataCollectionEnabled = enabled;
    }
}
