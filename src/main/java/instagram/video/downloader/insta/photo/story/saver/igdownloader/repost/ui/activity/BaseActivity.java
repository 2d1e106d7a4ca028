/*
 * Makes sure a Firebase user exists: each time an activity is created, an anonymous sign-in starts
 * if no user is signed in.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

public class BaseActivity extends AppCompatActivity {

    public FirebaseAuth firebaseAuth;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firebaseAuth = FirebaseAuth.getInstance();

        // An existing user is kept, and the activity does not wait for the sign-in to finish
        // before it goes on.
        if(firebaseAuth.getCurrentUser()==null){
            firebaseAuth.signInAnonymously().addOnCompleteListener(new SignInCompleteListener());
        }
    }

    class SignInCompleteListener implements OnCompleteListener<AuthResult>{
        @Override
        public void onComplete(Task<AuthResult> task){
            task.isSuccessful();
        }
    }
}
