// Stand-in for the cloud backend SDK, kept in process for this build.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query over one in-process table: equality filters, one descending order, skip and limit.
 * Rows come back as fresh objects (AVUser for the users table).
 */
public class AVQuery<T extends AVObject> {

    private final String className;

    private final Map<String, Object> equalTo = new LinkedHashMap<>();

    private String descendingKey;

    private int skip;

    /** Negative means no limit. */
    private int limit = -1;

    public AVQuery(String className) {
        this.className = className;
    }

    /**
     * Keeps rows whose field equals the value; "objectId" is the row's id, and objects match
     * a stored pointer with the same class and id.
     */
    public AVQuery<T> whereEqualTo(String key, Object value) {
        equalTo.put(key, CloudStore.ref(value));
        return this;
    }

    /**
     * Sorts by a field, or by "createdAt" or "updatedAt", largest first; missing values go last.
     */
    public AVQuery<T> orderByDescending(String key) {
        descendingKey = key;
        return this;
    }

    /**
     * Does nothing: pointers always come back with their stored data.
     */
    public AVQuery<T> include(String key) {
        return this;
    }

    public AVQuery<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public AVQuery<T> skip(int skip) {
        this.skip = skip;
        return this;
    }

    /**
     * The query runs right here on the calling thread while holding the store lock, unlike the
     * SDK, which queries the server off the main thread; only the callback waits for the main
     * thread, and it never receives an error.
     */
    public void findInBackground(final FindCallback<T> callback) {
        final List<T> result = find();
        CloudStore.post(() -> {
            if (callback != null) {
                callback.done(result, null);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private List<T> find() {
        synchronized (CloudStore.LOCK) {
            List<CloudStore.Row> rows = new ArrayList<>();
            for (CloudStore.Row row : CloudStore.table(className).values()) {
                if (matches(row)) {
                    rows.add(row);
                }
            }
            if (descendingKey != null) {
                rows.sort(Comparator.comparing((CloudStore.Row row) -> value(row, descendingKey),
                        AVQuery::compare).reversed());
            }
            List<T> result = new ArrayList<>();
            for (int i = Math.max(skip, 0); i < rows.size(); i++) {
                if (limit >= 0 && result.size() >= limit) {
                    break;
                }
                result.add((T) CloudStore.load(className, rows.get(i)));
            }
            return result;
        }
    }

    private boolean matches(CloudStore.Row row) {
        for (Map.Entry<String, Object> entry : equalTo.entrySet()) {
            if (!CloudStore.same(value(row, entry.getKey()), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static Object value(CloudStore.Row row, String key) {
        switch (key) {
            case "objectId":
                return row.id;
            case "createdAt":
                return row.createdAt;
            case "updatedAt":
                return row.updatedAt;
            default:
                return row.fields.get(key);
        }
    }

    /**
     * Ascending order of stored values: null first, numbers by value, then natural order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
