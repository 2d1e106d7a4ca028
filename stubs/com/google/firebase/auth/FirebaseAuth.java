// Stand-in for Firebase Authentication, which is not served here: one anonymous user whose uid is
// made once per process. There is no current user until signInAnonymously() has been called.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String ANONYMOUS_UID = UUID.randomUUID().toString().replace("-", "");

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null) {
            currentUser = new FirebaseUser(ANONYMOUS_UID);
        }
        return Tasks.forResult(new AuthResult(currentUser));
    }
}
