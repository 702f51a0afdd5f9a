// Stand-in for Cloud Firestore's CollectionReference.
package com.google.firebase.firestore;

import java.util.UUID;

public class CollectionReference {
    private final FirebaseFirestore db;
    private final String path;

    CollectionReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public DocumentReference document() {
        // Gives 20 hex characters; Firestore auto-ids use letters of both cases and digits.
        return new DocumentReference(db, path, UUID.randomUUID().toString().replace("-", "").substring(0, 20));
    }

    public DocumentReference document(String id) {
        return new DocumentReference(db, path, id);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.listen(path, null, listener);
    }
}
