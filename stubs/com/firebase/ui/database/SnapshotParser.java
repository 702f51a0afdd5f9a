// Stand-in for FirebaseUI's SnapshotParser (com.firebase.ui.database).
package com.firebase.ui.database;

import com.google.firebase.database.DataSnapshot;

public interface SnapshotParser<T> {
    T parseSnapshot(DataSnapshot snapshot);
}
