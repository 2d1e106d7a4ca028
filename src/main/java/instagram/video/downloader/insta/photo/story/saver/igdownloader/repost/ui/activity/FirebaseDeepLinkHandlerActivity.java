package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hands the link on to MainActivity, which reads it in onNewIntent, and closes at once with no
 * enter or exit animation, so nothing is shown.
 */
public class FirebaseDeepLinkHandlerActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        startActivity(new Intent(getIntent()).setClass(this, MainActivity.class));

        finishWithoutAnimation();
    }

    public void finishWithoutAnimation(){
        finish();
        // Must follow finish(), which would otherwise set the exit animation.
        overridePendingTransition(0, 0);
    }
}
