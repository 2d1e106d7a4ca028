// Stand-in for Cloud Firestore's collection reference, which is not served here: add() stores the
// document in the in-memory FirebaseFirestore stand-in and completes at once.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.UUID;

public class CollectionReference {
    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public DocumentReference document(String documentId) {
        return new DocumentReference(firestore, path + "/" + documentId);
    }

    public Task<DocumentReference> add(Map<String, Object> data) {
        firestore.store(path, data);
        return Tasks.forResult(document(UUID.randomUUID().toString().replace("-", "")));
    }
}
