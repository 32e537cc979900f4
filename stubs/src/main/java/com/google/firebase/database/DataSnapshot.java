// Stand-in for Firebase Realtime Database's DataSnapshot: an unchangeable copy of the value at a path of the
// in-memory tree, with its children in the query's order. getValue(Class) fills a bean through its setters,
// ignoring unknown fields and widening numbers.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    /** null, String, Boolean, Long, Double or a Map of these; shared with the tree, so never changed. */
    final Object value;
    private final String orderBy;

    DataSnapshot(DatabaseReference ref, Object value, String orderBy) {
        this.ref = ref;
        this.value = value;
        this.orderBy = orderBy;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.get(value, DatabaseReference.split(path)), null);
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
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) entry.getKey()), entry.getValue(), null));
            }
        }
        Collections.sort(children, (a, b) -> {
            int order = orderBy == null ? 0 : compareValues(a.child(orderBy).value, b.child(orderBy).value);
            return order != 0 ? order : compareKeys(a.getKey(), b.getKey());
        });
        return children;
    }

    /** A Map (fresh copy), String, Long, Double, Boolean or null. */
    public Object getValue() {
        return copy(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(value, valueType);
    }

    /** Firebase's order of values: missing, booleans, numbers, strings, then objects. */
    private static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return rankA - rankB;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2 : value instanceof String ? 3 : 4;
    }

    /** Firebase's order of keys: 32-bit integer keys numerically first, then the others as strings. */
    private static int compareKeys(String a, String b) {
        boolean intA = isIntKey(a);
        boolean intB = isIntKey(b);
        if (intA && intB) {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        }
        return intA != intB ? (intA ? -1 : 1) : a.compareTo(b);
    }

    private static boolean isIntKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return false;
        }
        long number = Long.parseLong(key);
        return number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE;
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            map.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return map;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (value instanceof Map ? type.isAssignableFrom(HashMap.class) : type.isInstance(value)) {
            return copy(value);
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            // Only long and double targets are widened; an int or Integer target for a Long falls
            // through to the exception here, while Firebase converts numbers that fit.
            if (type == long.class || type == Long.class) {
                return number.longValue();
            }
            if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
        }
        if (value instanceof Map && !type.isPrimitive() && !type.getName().startsWith("java.")) {
            return toBean((Map<?, ?>) value, type);
        }
        throw new DatabaseException("Can't convert object of type " + value.getClass().getName() + " to type " + type.getName());
    }

    private static Object toBean(Map<?, ?> map, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            Map<String, Method> setters = new HashMap<>();
            // Public setters are the only way in here; Firebase also fills public fields, so a
            // bean with fields but no setters keeps its defaults in this stub.
            for (Method method : type.getMethods()) {
                if (method.getName().startsWith("set") && method.getName().length() > 3
                        && method.getParameterTypes().length == 1 && !Modifier.isStatic(method.getModifiers())) {
                    setters.put(propertyName(method.getName().substring(3)), method);
                }
            }
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Method setter = setters.get(entry.getKey());
                if (setter != null) {
                    setter.invoke(bean, convert(entry.getValue(), setter.getParameterTypes()[0]));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize object of type " + type.getName(), e);
        }
    }

    /** "Device_token" -> "device_token", "URL" -> "url": the leading capitals lowered. */
    static String propertyName(String accessorSuffix) {
        char[] chars = accessorSuffix.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }
}
