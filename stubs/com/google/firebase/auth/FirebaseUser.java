// Stand-in for Firebase Auth's FirebaseUser.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Sends no email, unlike Firebase Auth.
     */
    public Task<Void> sendEmailVerification() {
        return Tasks.forResult(null);
    }
}
