/*
 * Stand-in for the Repro SDK's entry class (io.repro.android.Repro), which is not in the tree and
 * not served. Only what the program calls: it keeps the push registration id that it is given,
 * since no class of io.repro.android in the build keeps push state (ConfigManager, which does,
 * stays out of the build: see README.md).
 */
package io.repro.android;

public final class Repro {
    private static String pushRegistrationID = "";

    private Repro() {}

    public static void setPushRegistrationID(String pushRegistrationID) {
        Repro.pushRegistrationID = pushRegistrationID != null ? pushRegistrationID : "";
    }
}
