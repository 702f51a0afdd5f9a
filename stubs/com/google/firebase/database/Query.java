// Stand-in for Firebase Realtime Database's Query (com.google.firebase.database): reads the in-memory tree.
package com.google.firebase.database;

import java.util.Map;

public class Query {
    final String path;
    final String orderKey;
    final String equal;

    Query(String path, String orderKey, String equal) {
        this.path = path;
        this.orderKey = orderKey;
        this.equal = equal;
    }

    public Query orderByChild(String key) {
        return new Query(path, key, equal);
    }

    public Query equalTo(String value) {
        return new Query(path, orderKey, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.remove(listener);
    }

    Object read() {
        Object value = FirebaseDatabase.read(path);
        if (equal == null || !(value instanceof Map)) return value;
        Map<?, ?> m = (Map<?, ?>) value;
        m.values().removeIf(c -> {
            Object v = FirebaseDatabase.at(c, orderKey);
            // Compares by toString here, so equalTo("5") also matches the number 5 and "true" the
            // boolean; Firebase matches only string values.
            return v == null || v instanceof Map || !v.toString().equals(equal);
        });
        return m.isEmpty() ? null : m;
    }
}
