package com.selmeno.dmhubsdk;

/**
 * Text hash used to fill a missing targetId or targetName, the same way the device hash is made.
 */
class Hash {

    private Hash() {
    }

    static int hashString(String text) {
        // The text must be non-null. String.hashCode is fixed by the Java spec, so the same text
        // gives the same value on every run.
        return Math.abs(text.hashCode());
    }
}
