// Stand-in for Firebase Realtime Database's DatabaseReference: a path of the in-memory tree that can be written.
// Objects are stored through their getters (Maps, Strings, Numbers, Booleans, beans); null removes;
// ServerValue.TIMESTAMP becomes the current time in milliseconds.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each write lands in the shared in-memory tree during the call, and the Task it returns is
 * already complete, whereas Firebase completes that Task only once the server confirms the write.
 */
public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path, null);
    }

    /**
     * No segment is checked here, unlike Firebase, which throws DatabaseException for a path
     * containing characters such as '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(split(pathString));
        return new DatabaseReference(childPath);
    }

    public DatabaseReference push() {
        return child(FirebaseDatabase.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(path, plain(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    static List<String> split(String pathString) {
        List<String> keys = new ArrayList<>();
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** The stored form of a value: null, String, Boolean, Long, Double, or a non-empty Map of these. */
    private static Object plain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && Math.abs(number) < 9e18 ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Map<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            if ("timestamp".equals(((Map<?, ?>) value).get(".sv"))) {
                return System.currentTimeMillis();
            }
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                put(map, String.valueOf(entry.getKey()), plain(entry.getValue()));
            }
        } else {
            try {
                for (Method getter : value.getClass().getMethods()) {
                    String name = getter.getName();
                    if (name.startsWith("get") && name.length() > 3 && getter.getParameterTypes().length == 0
                            && !Modifier.isStatic(getter.getModifiers()) && getter.getDeclaringClass() != Object.class) {
                        put(map, DataSnapshot.propertyName(name.substring(3)), plain(getter.invoke(value)));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Failed to serialize " + value.getClass().getName(), e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
