/*
 * Replacement, in this project, of the Crashlytics crash-reporting library (com.crashlytics.android), which no
 * registry here serves. It holds only the member the app calls (BlendedActivity.setCrashlyticsUserData):
 * it keeps the user identifier and reports nothing anywhere.
 */
package com.crashlytics.android;

public final class Crashlytics {

    private static volatile String userIdentifier;

    private Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}
