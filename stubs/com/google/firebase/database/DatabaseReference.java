// Stand-in for Firebase Realtime Database's DatabaseReference (com.google.firebase.database): a path in the in-memory tree.
package com.google.firebase.database;

public class DatabaseReference extends Query {
    DatabaseReference(String path) {
        super(path, null, null);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(String.join("/", FirebaseDatabase.segments(this.path + "/" + path)));
    }

    public String getKey() {
        return FirebaseDatabase.keyOf(path);
    }

    public DatabaseReference push() {
        return child(FirebaseDatabase.pushKey());
    }

    /**
     * Returns nothing here, while Firebase's setValue and removeValue each return a Task<Void>.
     */
    public void setValue(Object value) {
        FirebaseDatabase.write(path, FirebaseDatabase.toTree(value));
    }

    public void removeValue() {
        FirebaseDatabase.write(path, null);
    }
}
