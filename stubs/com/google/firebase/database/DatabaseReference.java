// Stand-in for Firebase Realtime Database's reference to one path of the tree. Its listeners hear
// every change at, above or below that path.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {
    private static final Map<String, Object> root = new TreeMap<>();
    private static final Map<ValueEventListener, String> listeners = new LinkedHashMap<>();

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(path + "/" + name);
    }

    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        String[] keys = path.split("/");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(node.get(keys[i]) instanceof Map)) {
                node.put(keys[i], new TreeMap<String, Object>());
            }
            node = (Map<String, Object>) node.get(keys[i]);
        }
        node.put(keys[keys.length - 1], DataSnapshot.toTree(value));
        // Listeners run at once inside setValue, even when nothing changed. Firebase calls them
        // later, on the main thread, and only when their data changed.
        for (Map.Entry<ValueEventListener, String> entry : new ArrayList<>(listeners.entrySet())) {
            String listened = entry.getValue() + "/";
            if (listened.startsWith(path + "/") || (path + "/").startsWith(listened)) {
                new DatabaseReference(entry.getValue()).addListenerForSingleValueEvent(entry.getKey());
            }
        }
    }

    public void addValueEventListener(ValueEventListener listener) {
        listeners.put(listener, path);
        addListenerForSingleValueEvent(listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        listeners.remove(listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Object node = root;
        for (String key : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        listener.onDataChange(new DataSnapshot(node));
    }
}
