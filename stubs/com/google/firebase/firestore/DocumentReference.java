// Stand-in for Cloud Firestore's DocumentReference.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;
    private final String id;

    DocumentReference(FirebaseFirestore db, String path, String id) {
        this.db = db;
        this.path = path;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Task<Void> set(Map<String, ?> data) {
        return db.write(path, id, data, false);
    }

    /**
     * Keys are plain field names here, while Firestore reads dots in update keys as nested field
     * paths.
     */
    public Task<Void> update(Map<String, ?> data) {
        return db.write(path, id, data, true);
    }

    public Task<Void> delete() {
        return db.delete(path, id);
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(db, path + "/" + id + "/" + name);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.listen(path, id, listener);
    }
}
