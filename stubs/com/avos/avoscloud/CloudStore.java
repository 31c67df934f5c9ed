// Stand-in for the cloud backend SDK, kept in process for this build.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The in-process tables: class name to rows in insertion order. Every access holds LOCK.
 */
final class CloudStore {

    static final Object LOCK = new Object();

    /** Class name of the users table. */
    static final String USERS = "_User";

    /**
     * Every table lives only in this process's memory, so all rows, users and passwords vanish
     * when it ends, unlike the cloud backend, which keeps them on the server.
     */
    private static final Map<String, Map<String, Row>> TABLES = new HashMap<>();

    private static long lastTime;

    private CloudStore() {
    }

    /**
     * One stored object: its fields in stored form plus the two timestamps.
     */
    static final class Row {
        final String id;
        final Map<String, Object> fields = new HashMap<>();
        Date createdAt;
        Date updatedAt;

        Row(String id) {
            this.id = id;
        }
    }

    /**
     * A stored reference to another object, by class and id.
     */
    static final class Pointer {
        final String className;
        final String objectId;

        Pointer(String className, String objectId) {
            this.className = className;
            this.objectId = objectId;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Pointer)) {
                return false;
            }
            Pointer p = (Pointer) o;
            return Objects.equals(className, p.className) && Objects.equals(objectId, p.objectId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(className, objectId);
        }
    }

    static Map<String, Row> table(String className) {
        return TABLES.computeIfAbsent(className, k -> new LinkedHashMap<>());
    }

    static Row row(String className, String id) {
        Map<String, Row> table = TABLES.get(className);
        return table == null || id == null ? null : table.get(id);
    }

    /**
     * Adds an empty row with a new unique id and fresh timestamps.
     */
    static Row insert(String className) {
        Map<String, Row> table = table(className);
        String id;
        do {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        } while (table.containsKey(id));
        Row row = new Row(id);
        row.createdAt = nextTime();
        row.updatedAt = row.createdAt;
        table.put(id, row);
        return row;
    }

    /**
     * The current time, but always strictly later than the last time handed out.
     */
    static Date nextTime() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return new Date(lastTime);
    }

    static AVObject newInstance(String className) {
        return USERS.equals(className) ? new AVUser() : new AVObject(className);
    }

    /**
     * A fresh object of the right class holding a copy of the row.
     */
    static AVObject load(String className, Row row) {
        AVObject object = newInstance(className);
        object.fill(row);
        return object;
    }

    /**
     * The object a pointer refers to, with its stored data when the row exists.
     */
    static AVObject resolve(Pointer pointer) {
        synchronized (LOCK) {
            Row row = row(pointer.className, pointer.objectId);
            return row != null ? load(pointer.className, row)
                    : AVObject.createWithoutData(pointer.className, pointer.objectId);
        }
    }

    /**
     * A value in the form it is stored in; unsaved objects it refers to are saved first.
     */
    static Object toStored(Object value) throws AVException {
        if (value instanceof AVObject && ((AVObject) value).getObjectId() == null) {
            ((AVObject) value).saveNow();
        }
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                toStored(element);
            }
        }
        return ref(value);
    }

    /**
     * A value in stored form without saving anything: objects become pointers.
     */
    static Object ref(Object value) {
        if (value instanceof AVObject) {
            AVObject object = (AVObject) value;
            return new Pointer(object.getClassName(), object.getObjectId());
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                list.add(ref(element));
            }
            return list;
        }
        return copy(value);
    }

    /**
     * A copy that shares nothing mutable with the store; lists come back as ArrayList.
     */
    static Object copy(Object value) {
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                list.add(copy(element));
            }
            return list;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /**
     * Equality of stored values; numbers compare by value whatever their boxed type.
     */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a;
            Number y = (Number) b;
            if (isWhole(x) && isWhole(y)) {
                return x.longValue() == y.longValue();
            }
            return x.doubleValue() == y.doubleValue();
        }
        return Objects.equals(a, b);
    }

    /**
     * The sum of a stored value (missing counts as 0) and an amount.
     */
    static Number add(Object current, Number amount) {
        Number base = current instanceof Number ? (Number) current : 0;
        if (!isWhole(base) || !isWhole(amount)) {
            return base.doubleValue() + amount.doubleValue();
        }
        long sum = base.longValue() + amount.longValue();
        if (!(base instanceof Long) && sum >= Integer.MIN_VALUE && sum <= Integer.MAX_VALUE) {
            return (int) sum;
        }
        return sum;
    }

    private static boolean isWhole(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    /**
     * Runs a callback later on the main thread, never inside the calling method.
     */
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A backend step that may fail. */
    interface Step {
        void run() throws AVException;
    }

    /**
     * Runs step now and hands its outcome to done later on the main thread: null on success, else
     * the exception. A null done hears nothing.
     */
    static void runThenPost(Step step, Consumer<AVException> done) {
        AVException error = null;
        try {
            step.run();
        } catch (AVException e) {
            error = e;
        }
        final AVException result = error;
        post(() -> {
            if (done != null) {
                done.accept(result);
            }
        });
    }
}
