// Stand-in for Cloud Firestore, which is not served here: documents added to a collection are
// kept in memory for the life of the process, keyed by the collection path
// ("name" or "name/doc/sub"). Tests read them with getDocumentsForTest.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private final Map<String, List<Map<String, Object>>> documents = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized void store(String collectionPath, Map<String, Object> data) {
        List<Map<String, Object>> list = documents.get(collectionPath);
        if (list == null) {
            list = new ArrayList<>();
            documents.put(collectionPath, list);
        }
        list.add(new HashMap<>(data));
    }

    /** Test hook: the documents added so far to the collection at this path, oldest first. */
    public synchronized List<Map<String, Object>> getDocumentsForTest(String collectionPath) {
        List<Map<String, Object>> list = documents.get(collectionPath);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
