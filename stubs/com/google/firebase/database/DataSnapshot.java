// Stand-in for Firebase Realtime Database's DataSnapshot (com.google.firebase.database): an unchanging copy of a node.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;
    private final String orderKey;

    DataSnapshot(String key, Object value, String orderKey) {
        this.key = key;
        this.value = value;
        this.orderKey = orderKey;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    public <T> T getValue(Class<T> type) {
        if (value == null) return null;
        if (!(value instanceof Map)) return (T) convert(value, type);
        try {
            T bean = type.getDeclaredConstructor().newInstance();
            for (Field f : type.getDeclaredFields()) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    // Keys match field names ignoring case and set the fields directly, private
                    // ones included. Firebase's mapper matches exact names through public fields
                    // or setters.
                    if (f.getName().equalsIgnoreCase((String) e.getKey())) {
                        f.setAccessible(true);
                        f.set(bean, convert(e.getValue(), f.getType()));
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object convert(Object v, Class<?> type) {
        // Any value becomes its string here. Firebase fails when converting a number to String.
        if (type == String.class) return v.toString();
        if (v instanceof Number) {
            Number n = (Number) v;
            if (type == Long.class || type == long.class) return n.longValue();
            if (type == Integer.class || type == int.class) return n.intValue();
            if (type == Double.class || type == double.class) return n.doubleValue();
        }
        return v;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(FirebaseDatabase.keyOf(path), FirebaseDatabase.at(value, path), null);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue(), null));
            }
        }
        // Ties keep map order here. Firebase breaks them by key.
        if (orderKey != null) children.sort((a, b) -> compare(a.child(orderKey).value, b.child(orderKey).value));
        return children;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    private static int compare(Object x, Object y) {
        int c = Integer.compare(rank(x), rank(y));
        if (c != 0) return c;
        if (x instanceof Boolean) return Boolean.compare((Boolean) x, (Boolean) y);
        if (x instanceof Number) return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        if (x instanceof String) return ((String) x).compareTo((String) y);
        return 0;
    }
}
