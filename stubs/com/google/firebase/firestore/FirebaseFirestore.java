// Stand-in for Cloud Firestore's FirebaseFirestore: documents in memory for the process;
// listeners run on the main thread with the state at that time.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    // collection path -> document id -> fields (not changed once stored), in the order made
    private final Map<String, LinkedHashMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(this, name);
    }

    synchronized Task<Void> write(String path, String id, Map<String, ?> data, boolean merge) {
        Map<String, Object> old = docs(path).get(id);
        if (merge && old == null) {
            return Tasks.forException(new FirebaseFirestoreException("No document " + id));
        }
        Map<String, Object> fields = merge ? new HashMap<>(old) : new HashMap<>();
        for (Map.Entry<String, ?> e : data.entrySet()) {
            // In set() a delete() entry just leaves the field out here, while Firestore rejects it
            // outside update() or a merge set.
            if (e.getValue() == FieldValue.delete()) {
                fields.remove(e.getKey());
            } else {
                fields.put(e.getKey(), e.getValue());
            }
        }
        docs(path).put(id, fields);
        changed(path, id);
        // The Task is already done when returned; Firestore's completes later, once the write is
        // committed.
        return Tasks.forResult(null);
    }

    synchronized Task<Void> delete(String path, String id) {
        if (docs(path).remove(id) != null) {
            changed(path, id);
        }
        return Tasks.forResult(null);
    }

    synchronized ListenerRegistration listen(String path, String id, EventListener<?> listener) {
        Registration r = new Registration(path, id, listener);
        registrations.add(r);
        post(r);
        return r;
    }

    private LinkedHashMap<String, Map<String, Object>> docs(String path) {
        return collections.computeIfAbsent(path, k -> new LinkedHashMap<>());
    }

    private void changed(String path, String id) {
        for (Registration r : registrations) {
            if (r.path.equals(path) && (r.id == null || r.id.equals(id))) {
                post(r);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void post(Registration r) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Object snapshot;
            synchronized (this) {
                if (!registrations.contains(r)) {
                    return;
                }
                if (r.id != null) {
                    snapshot = new DocumentSnapshot(r.id, docs(r.path).get(r.id));
                } else {
                    List<DocumentSnapshot> list = new ArrayList<>();
                    // Lists documents in the order first written; Firestore orders a plain
                    // collection query by document id.
                    for (Map.Entry<String, Map<String, Object>> e : docs(r.path).entrySet()) {
                        list.add(new DocumentSnapshot(e.getKey(), e.getValue()));
                    }
                    snapshot = new QuerySnapshot(list);
                }
            }
            ((EventListener<Object>) r.listener).onEvent(snapshot, null);
        });
    }

    private class Registration implements ListenerRegistration {
        final String path;
        final String id;
        final EventListener<?> listener;

        Registration(String path, String id, EventListener<?> listener) {
            this.path = path;
            this.id = id;
            this.listener = listener;
        }

        @Override
        public void remove() {
            synchronized (FirebaseFirestore.this) {
                registrations.remove(this);
            }
        }
    }
}
