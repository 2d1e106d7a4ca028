/*
 * Shows a dialog after a download completes, built from a content Uri and a MIME type passed as
 * arguments. The preview is a rounded Glide image, or for MIME types starting with "v", a
 * play-arrow thumbnail from VideoThumbnailHelper. Buttons and a popup menu pass the same uri and
 * mimeType to ShareIntents, tagged with the browser source string, or open GalleryActivity. A
 * runnable may show a rating prompt 4 s after the view is created.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.ShareIntents;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppFeedbackHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.VideoThumbnailHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.GalleryActivity;

public class DownloadCompleteFragment extends DialogFragment {

    /**
     * Both fields are filled only from the arguments in onCreate, and every listener reads them.
     */
    public Uri uri;
    public String mimeType;

    /**
     * The "uri" and "mimeType" keys must match the ones read in onCreate.
     */
    public static DownloadCompleteFragment newInstance(Uri uri, String mimeType) {
        DownloadCompleteFragment fragment = new DownloadCompleteFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("uri", uri);
        bundle.putString("mimeType", mimeType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A cancelable dialog closes on back or an outside touch. STYLE_NO_TITLE drops the title
        // bar, and the custom theme sets the look.
        setCancelable(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DownloadCompleteDialogFragment);
        if (getArguments() != null) {
            uri = getArguments().getParcelable("uri");
            mimeType = getArguments().getString("mimeType");
        } else {
            // Without arguments the dialog is dismissed, and uri and mimeType stay null.
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_complete, container, false);

        ImageView ivPreview = view.findViewById(R.id.ivPreview);
        // Only the first letter is checked. For example, "video/mp4" gets a thumbnail and
        // "image/jpeg" loads the uri directly.
        if (mimeType.startsWith("v")) {
            Glide.with(getActivity())
                    .load(VideoThumbnailHelper.createPlayArrowThumbnail(getActivity(), uri))
                    .transform(new RoundedCorners(getResources()
                            .getDimensionPixelSize(R.dimen.download_complete_media_radius)))
                    .into(ivPreview);
        } else {
            Glide.with(getActivity())
                    .load(uri)
                    .transform(new RoundedCorners(getResources()
                            .getDimensionPixelSize(R.dimen.download_complete_media_radius)))
                    .into(ivPreview);
        }
        // Tapping the preview opens the gallery and closes the dialog.
        ivPreview.setOnClickListener(new PreviewClickListener());
        ImageView ivMore = view.findViewById(R.id.ivMore);
        view.findViewById(R.id.ivShare).setOnClickListener(new ShareClickListener());
        view.findViewById(R.id.ivRepost).setOnClickListener(new RepostClickListener());
        View btnDone = view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new DoneClickListener());
        ivMore.setOnClickListener(new MoreClickListener(ivMore));
        // The rating prompt check runs 4000 ms after the view is created.
        view.postDelayed(new FeedbackRunnable(), 4000);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    class ShareClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Opens a share chooser for the uri through the activity for a result.
            ShareIntents.startChooserForResult(uri, mimeType,
                    getString(R.string.source_browser), getActivity());
        }
    }

    class RepostClickListener  implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Passes null for the two optional arguments, so only the uri, type and source reach
            // the repost handler.
            ShareIntents.shareToInstagramHandler(uri,
                    mimeType, null, null,
                    getString(R.string.source_browser),
                    getActivity());
        }
    }

    class PreviewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Starts the gallery before dismissing, so the dialog is gone when the user returns.
            startActivity(new Intent(getActivity(), GalleryActivity.class));
            dismiss();
        }
    }

    class DoneClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            dismiss();
        }
    }

    /**
     * Checks that the fragment is still attached before the delayed prompt.
     */
    class FeedbackRunnable implements Runnable {

        @Override
        public void run() {
            if (getActivity() != null) {
                AppFeedbackHelper.showRateAppIfNeeded(getActivity(), getString(R.string.source_browser));
            }
        }
    }

    /**
     * Opens a popup menu anchored to the more icon and aligned to its end edge.
     */
    class MoreClickListener implements View.OnClickListener {
        final ImageView anchor;

        MoreClickListener(ImageView anchor) {
            this.anchor = anchor;
        }

        @Override
        public void onClick(View view) {
            PopupMenu popupMenu = new PopupMenu(getActivity(), anchor, Gravity.END);
            popupMenu.inflate(R.menu.menu_download_complete);
            popupMenu.setOnMenuItemClickListener(new MenuItemListener());
            popupMenu.show();
        }

        class MenuItemListener implements PopupMenu.OnMenuItemClickListener {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Bundle bundle = new Bundle();
                // Returns true for the three known items and false otherwise, which leaves an
                // unknown item unhandled.
                switch (item.getItemId()) {
                    case R.id.action_send_to_friends: {
                        ShareIntents.shareToDirect(uri, mimeType, null, null,
                                getString(R.string.source_browser), getActivity());
                        return true;
                    }
                    case R.id.action_open_gallery: {
                        // Unlike the preview click, opening the gallery from the menu leaves the
                        // dialog showing.
                        startActivity(new Intent(getActivity(), GalleryActivity.class));
                        return true;
                    }
                    case R.id.action_share_this_app: {
                        // Shares the app URL as text through a chooser.
                        ShareIntents.shareTextChooser(AppPreferencesManager.getShareAppUrl(getActivity()), getActivity());
                        bundle.putString(getString(R.string.event_key_source), getString(R.string.source_browser));
                        return true;
                    }
                    default:
                        return false;
                }
            }
        }
    }
}
