// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory tree of values for the whole process
// (no server, no disk), with the listeners registered on it. Tests wipe it with reset().
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /** The whole tree: null, or nested Maps of String/Long/Double/Boolean leaves. Never changed in place. */
    private static Object root;
    static final List<Query.Registration> registrations = new ArrayList<>();
    private static long lastPushTime;
    private static long pushCounter;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<String>());
    }

    /** For tests: empties the tree and drops every listener (their pending events are not delivered). */
    public static void reset() {
        for (Query.Registration registration : registrations) {
            registration.active = false;
        }
        registrations.clear();
        root = null;
    }

    static Object read(List<String> path) {
        return get(root, path);
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Replaces the value at path (null removes it) and tells every listener whose value changed. */
    static void write(List<String> path, Object value) {
        root = with(root, path, 0, value);
        for (Query.Registration registration : new ArrayList<>(registrations)) {
            registration.update();
        }
    }

    /** A copy of node with the value at path[i..] replaced; empty maps vanish, as in Firebase. */
    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        Map<String, Object> map = new HashMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                map.put((String) entry.getKey(), entry.getValue());
            }
        }
        Object child = with(map.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            map.remove(path.get(i));
        } else {
            map.put(path.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    /** 8 characters of time, then 12 of a counter: later keys sort after earlier ones. */
    static String pushKey() {
        lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
        return digits(lastPushTime, 8) + digits(++pushCounter, 12);
    }

    private static String digits(long value, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (value % 64));
            value /= 64;
        }
        return new String(chars);
    }
}
