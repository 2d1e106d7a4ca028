package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost;

import android.app.Application;
import android.net.Uri;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.MediaItem;

import java.io.File;
import java.util.ArrayList;

public class BaseApplication extends Application {
    /** Lists handed to MediaPlayerActivity by the screen that opens it; the player clears them. */
    public ArrayList<MediaItem> playerMediaItems = new ArrayList<>();
    public ArrayList<File> playerFiles = new ArrayList<>();
    /** MediaStore URI whose delete waits for the user's permission (before API 30), or null. */
    public Uri pendingDeleteUri;
    /** Banner loaded by {@link #loadBannerAd(AdSize)} and shown by {@link #attachBannerAd(ViewGroup)}. */
    private AdView bannerAdView;

    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this);
    }

    /**
     * Loads the banner once, ahead of the screen that shows it.
     */
    public void loadBannerAd(AdSize adSize) {
        if (bannerAdView != null) {
            return;
        }
        bannerAdView = new AdView(this);
        bannerAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        bannerAdView.setAdSize(adSize);
        bannerAdView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Moves the loaded banner into the container. Does nothing before a banner was loaded.
     */
    public void attachBannerAd(ViewGroup container) {
        if (bannerAdView == null || bannerAdView.getParent() == container) {
            return;
        }
        if (bannerAdView.getParent() != null) {
            ((ViewGroup) bannerAdView.getParent()).removeView(bannerAdView);
        }
        container.removeAllViews();
        container.addView(bannerAdView);
    }
}
