/*
 * Hosts the gallery fragment, sliding in from the right on entry and out to the right on exit. It
 * keeps an in-app messaging click listener registered while it lives. An OK result for request
 * code 2002 is passed to MediaFileUtils.retryPendingDelete.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.inappmessaging.FirebaseInAppMessaging;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download.GalleryFragment;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.MediaFileUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.UpgradeClickListener;

public class GalleryActivity extends BaseActivity {

    /**
     * Set only on a fresh start. After a recreation the restored fragment is not stored here, so
     * this field stays null.
     */
    private GalleryFragment galleryFragment;
    private UpgradeClickListener upgradeClickListener;

    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(R.anim.none, R.anim.right_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Pairs with finish: right_in enters while the screen below stays still, and right_out
        // reverses it on exit.
        overridePendingTransition(R.anim.right_in, R.anim.none);

        setContentView(R.layout.activity_gallery);
        Toolbar toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // After a recreation the fragment manager restores the gallery fragment itself.
        if(savedInstanceState==null){
            galleryFragment=new GalleryFragment();

            FragmentManager fm=getSupportFragmentManager();
            FragmentTransaction ft=fm.beginTransaction();
            ft.add(R.id.container, galleryFragment);
            ft.commit();
        }

        FirebaseInAppMessaging inAppMessaging=FirebaseInAppMessaging.getInstance();
        upgradeClickListener=new UpgradeClickListener(this);
        inAppMessaging.addClickListener(upgradeClickListener);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        FirebaseInAppMessaging.getInstance().removeClickListener(upgradeClickListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // retryPendingDelete runs only for an OK answer to request 2002; any other code or a
        // cancelled result is ignored.
        if(resultCode==RESULT_OK&&requestCode==2002)
            MediaFileUtils.retryPendingDelete(this);
    }

}
