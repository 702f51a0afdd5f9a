// Stand-in for Firebase Auth's FirebaseAuth: accounts in memory for the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    // email -> {password, uid}
    private final Map<String, String[]> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            // Failures here are plain Exceptions. Firebase Auth fails with FirebaseAuthException
            // subclasses, such as its weak-password or user-collision exceptions.
            return Tasks.forException(new Exception("Badly formed email"));
        }
        if (accounts.containsKey(email)) {
            return Tasks.forException(new Exception("Email already registered"));
        }
        if (password.length() < 6) {
            return Tasks.forException(new Exception("Password under 6 characters"));
        }
        String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        accounts.put(email, new String[]{password, uid});
        currentUser = new FirebaseUser(uid);
        return Tasks.forResult(new AuthResult());
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String[] account = accounts.get(email);
        if (account == null || !account[0].equals(password)) {
            return Tasks.forException(new Exception("Wrong email or password"));
        }
        currentUser = new FirebaseUser(account[1]);
        return Tasks.forResult(new AuthResult());
    }

    public void signOut() {
        currentUser = null;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }
}
