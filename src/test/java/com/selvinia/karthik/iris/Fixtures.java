package com.selvinia.karthik.iris;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/** Shared set-up for the tests: accounts, database reads and writes, the main looper, list rows. */
final class Fixtures {
    private static int count;

    /** A new lower-case user name of letters and digits, unique in the run. */
    static String name(String prefix) {
        // String concatenation, not addition. For example, "ann" + 123456 + 7 gives "ann1234567".
        // The counter keeps names apart when nanoTime repeats.
        return prefix + System.nanoTime() % 1000000 + (++count);
    }

    /** Makes an account and its Users node, as registration leaves them, and signs it in. Returns its uid. */
    static String user(String name) {
        // The returned task is not waited on. The uid is read straight afterwards.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(name + "@iris.test", "secret1");
        String uid = FirebaseAuth.getInstance().getUid();
        Map<String, Object> map = new HashMap<>();
        map.put("Username", name);
        map.put("UID", uid);
        map.put("Thumb_Image", "Default");
        map.put("Image", "Default");
        ref("Users/" + uid).setValue(map);
        return uid;
    }

    static void signIn(String name) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(name + "@iris.test", "secret1");
    }

    static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** The database's value at path now (a String, Long, Boolean, a Map, or null). */
    static Object read(String path) {
        // A one-element array lets the anonymous listener hand the value back.
        final Object[] value = {null};
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The callback is delivered during idle(). If it has not run by then, or the read is
        // cancelled, the result is null, the same as a missing node.
        idle();
        return value[0];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out and returns the row at position. */
    static View row(RecyclerView list, int position) {
        idle();
        // An exact 720 × 4000 layout makes the rows exist. findViewHolderForAdapterPosition
        // returns null for a position that is not laid out, and the next line would then throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first view of that type in the tree under root. */
    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, root included. Returns null when no view matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
