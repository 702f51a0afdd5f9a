// Stand-in for Firebase Realtime Database (com.google.firebase.database): one in-memory tree for the whole process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    static final Object LOCK = new Object();
    private static final List<Listening> listenings = new ArrayList<>();
    private static Object root;
    private static long lastPush;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    static String[] segments(String path) {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    static String keyOf(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    static Object at(Object node, String path) {
        for (String s : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        }
        return node;
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> m = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) m.put((String) e.getKey(), copy(e.getValue()));
        return m;
    }

    static Object read(String path) {
        synchronized (LOCK) {
            return copy(at(root, path));
        }
    }

    /**
     * Keys here are "-" and 19 digits of a rising microsecond count, unlike Firebase's
     * 20-character push IDs of time and random characters; both sort by creation order.
     */
    static String pushKey() {
        synchronized (LOCK) {
            lastPush = Math.max(System.currentTimeMillis() * 1000, lastPush + 1);
            return String.format("-%019d", lastPush);
        }
    }

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        // A List or array goes through getters here instead of being stored under index keys as
        // Firebase does.
        Map<?, ?> in = value instanceof Map ? (Map<?, ?>) value : getters(value);
        TreeMap<String, Object> m = new TreeMap<>();
        for (Map.Entry<?, ?> e : in.entrySet()) {
            Object child = toTree(e.getValue());
            if (child != null) m.put(String.valueOf(e.getKey()), child);
        }
        return m.isEmpty() ? null : m;
    }

    private static Map<String, Object> getters(Object bean) {
        Map<String, Object> m = new HashMap<>();
        for (Method g : bean.getClass().getMethods()) {
            String n = g.getName();
            if (!n.startsWith("get") || n.length() == 3 || g.getParameterCount() > 0
                    || g.getDeclaringClass() == Object.class) continue;
            n = n.substring(3);
            int caps = 0;
            while (caps < n.length() && Character.isUpperCase(n.charAt(caps))) caps++;
            try {
                m.put(n.substring(0, caps).toLowerCase() + n.substring(caps), g.invoke(bean));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        return m;
    }

    private static Object put(Object node, String[] segs, int i, Object value) {
        if (i == segs.length) return value;
        TreeMap<String, Object> m = node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<>();
        Object child = put(m.get(segs[i]), segs, i + 1, value);
        if (child == null) m.remove(segs[i]);
        else m.put(segs[i], child);
        return m.isEmpty() ? null : m;
    }

    static void write(String path, Object value) {
        synchronized (LOCK) {
            root = put(root, segments(path), 0, value);
            for (Listening l : listenings) {
                if (l.once) continue;
                Object now = l.query.read();
                if (!Objects.equals(now, l.last)) l.fire(now);
            }
        }
    }

    static void listen(Query query, ValueEventListener listener, boolean once) {
        synchronized (LOCK) {
            Listening l = new Listening(query, listener, once);
            listenings.add(l);
            l.fire(query.read());
        }
    }

    static void remove(ValueEventListener listener) {
        synchronized (LOCK) {
            listenings.removeIf(l -> l.listener == listener);
        }
    }

    private static class Listening {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        Object last;

        Listening(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }

        void fire(Object value) {
            last = value;
            DataSnapshot snapshot = new DataSnapshot(keyOf(query.path), value, query.orderKey);
            new Handler(Looper.getMainLooper()).post(() -> {
                boolean live;
                synchronized (LOCK) {
                    live = once ? listenings.remove(this) : listenings.contains(this);
                }
                if (live) listener.onDataChange(snapshot);
            });
        }
    }
}
