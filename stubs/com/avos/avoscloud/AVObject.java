// Stand-in for the cloud backend SDK, kept in process for this build.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One row of a cloud table. Fields set with put, increment and addUnique are sent to the
 * in-process store on save; the object then holds the stored row's values.
 */
public class AVObject {

    private final String className;

    String objectId;

    private Date createdAt;

    private Date updatedAt;

    /** Local field values; pointers to other objects are resolved when first read. */
    final Map<String, Object> data = new HashMap<>();

    /** Keys set with put since the last save; they replace the stored value. */
    private final Set<String> changed = new HashSet<>();

    /** Pending increments, applied to the stored value on save. */
    private final Map<String, Number> increments = new HashMap<>();

    /** Pending addUnique values, added to the stored list on save. */
    private final Map<String, List<Object>> uniques = new LinkedHashMap<>();

    public AVObject(String className) {
        this.className = className;
    }

    /**
     * A handle on an existing row, for changing it without reading it first.
     */
    public static AVObject createWithoutData(String className, String objectId) {
        AVObject object = CloudStore.newInstance(className);
        object.objectId = objectId;
        return object;
    }

    String getClassName() {
        return className;
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void put(String key, Object value) {
        data.put(key, value);
        changed.add(key);
        increments.remove(key);
        uniques.remove(key);
    }

    /**
     * The field's value; a pointer comes back as an object of its class with its stored data.
     */
    @SuppressWarnings("unchecked")
    public Object get(String key) {
        Object value = data.get(key);
        if (value instanceof CloudStore.Pointer) {
            value = CloudStore.resolve((CloudStore.Pointer) value);
            data.put(key, value);
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof CloudStore.Pointer) {
                    list.set(i, CloudStore.resolve((CloudStore.Pointer) list.get(i)));
                }
            }
        }
        return value;
    }

    public String getString(String key) {
        Object value = get(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * A stored number as an int; 0 when the field is missing or not a number.
     */
    public int getInt(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    @SuppressWarnings("unchecked")
    public <T extends AVObject> T getAVObject(String key) {
        Object value = get(key);
        return value instanceof AVObject ? (T) value : null;
    }

    /**
     * Adds 1 to a number field, here at once and on the stored row when saved.
     */
    public void increment(String key) {
        data.put(key, CloudStore.add(data.get(key), 1));
        increments.put(key, CloudStore.add(increments.get(key), 1));
    }

    /**
     * Adds a value to a list field unless the list already holds it.
     */
    @SuppressWarnings("unchecked")
    public void addUnique(String key, Object value) {
        Object current = data.get(key);
        List<Object> list = current instanceof List ? new ArrayList<>((List<Object>) current)
                : new ArrayList<>();
        if (!list.contains(value)) {
            list.add(value);
        }
        data.put(key, list);
        uniques.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /**
     * Kept for the caller's sake: every save here reads the stored row back anyway.
     */
    public void setFetchWhenSave(boolean fetchWhenSave) {
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        CloudStore.runThenPost(this::saveNow, callback == null ? null : callback::done);
    }

    /**
     * Writes this object to its row (a new row when it has no id) and reads the row back.
     */
    void saveNow() throws AVException {
        synchronized (CloudStore.LOCK) {
            CloudStore.Row row;
            if (objectId == null) {
                Map<String, Object> fields = new HashMap<>();
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    fields.put(entry.getKey(), CloudStore.toStored(entry.getValue()));
                }
                row = CloudStore.insert(className);
                row.fields.putAll(fields);
            } else {
                row = CloudStore.row(className, objectId);
                if (row == null) {
                    throw new AVException(101, "Object not found: " + className + " " + objectId);
                }
                Map<String, Object> fields = new HashMap<>();
                for (String key : changed) {
                    fields.put(key, CloudStore.toStored(data.get(key)));
                }
                row.fields.putAll(fields);
                for (Map.Entry<String, Number> entry : increments.entrySet()) {
                    if (!changed.contains(entry.getKey())) {
                        row.fields.put(entry.getKey(),
                                CloudStore.add(row.fields.get(entry.getKey()), entry.getValue()));
                    }
                }
                for (Map.Entry<String, List<Object>> entry : uniques.entrySet()) {
                    if (!changed.contains(entry.getKey())) {
                        addUniqueTo(row, entry.getKey(), entry.getValue());
                    }
                }
                row.updatedAt = CloudStore.nextTime();
            }
            fill(row);
        }
    }

    @SuppressWarnings("unchecked")
    private static void addUniqueTo(CloudStore.Row row, String key, List<Object> values)
            throws AVException {
        Object current = row.fields.get(key);
        List<Object> list = current instanceof List ? new ArrayList<>((List<Object>) current)
                : new ArrayList<>();
        for (Object value : values) {
            Object stored = CloudStore.toStored(value);
            if (!list.contains(stored)) {
                list.add(stored);
            }
        }
        row.fields.put(key, list);
    }

    /**
     * Replaces this object's state with a copy of a stored row and drops pending changes.
     */
    void fill(CloudStore.Row row) {
        objectId = row.id;
        createdAt = new Date(row.createdAt.getTime());
        updatedAt = new Date(row.updatedAt.getTime());
        data.clear();
        for (Map.Entry<String, Object> entry : row.fields.entrySet()) {
            data.put(entry.getKey(), CloudStore.copy(entry.getValue()));
        }
        changed.clear();
        increments.clear();
        uniques.clear();
    }
}
