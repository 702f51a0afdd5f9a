// Stand-in for Cloud Firestore's FieldValue.
package com.google.firebase.firestore;

public class FieldValue {
    private static final FieldValue DELETE = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue delete() {
        return DELETE;
    }
}
