/*
 * Shows a post's caption full screen over a background drawable that the caller supplies, with
 * buttons to close, copy the caption, or copy its hashtags. The caption, username and video flag
 * travel through the arguments from newInstance. The background and the dismiss listener are kept
 * only in fields set by their setters. A fragment that the system recreates therefore has neither
 * until the caller sets them again. The listener is told when the fragment is destroyed.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.InstagramUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.InsetsUtils;

public class CaptionFragment extends Fragment {
    public String username;
    public String caption;
    private boolean isVideo;
    private Drawable background;
    private CaptionDismissListener dismissListener;

    /**
     * Saving these values in the arguments lets onCreate restore them after the system recreates
     * the fragment.
     */
    public static CaptionFragment newInstance(String caption, String username, boolean isVideo) {
        CaptionFragment fragment = new CaptionFragment();
        Bundle arguments = new Bundle();
        arguments.putString("caption", caption);
        arguments.putString("username", username);
        arguments.putBoolean("isVideo", isVideo);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, caption and username stay null and isVideo stays false.
        if (getArguments() != null) {
            caption = getArguments().getString("caption");
            username = getArguments().getString("username");
            isVideo = getArguments().getBoolean("isVideo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_caption, container, false);
        FirebaseAnalytics.getInstance(getActivity()).logEvent(getString(R.string.event_caption_fragment), null);

        View rootView = view.findViewById(R.id.rootChild);
        int topInset = InsetsUtils.getStatusBarHeight(getActivity());
        int bottomInset = InsetsUtils.getNavigationBarHeight(getActivity());
        // Pads the root by the status-bar and navigation-bar heights, so the caption and buttons
        // stay clear of the system bars.
        rootView.setPadding(0, topInset, 0, bottomInset);

        TextView captionView = view.findViewById(R.id.tvCaption);
        // The plain caption is set first, and then InstagramUtils.linkifyCaption works on the same
        // view.
        captionView.setText(caption);
        InstagramUtils.linkifyCaption(caption, captionView, getActivity());
        view.findViewById(R.id.ivClose).setOnClickListener(new CloseClickListener());
        view.findViewById(R.id.ivCopyCaption).setOnClickListener(new CopyCaptionClickListener());
        view.findViewById(R.id.ivCopyHashtags).setOnClickListener(new CopyHashtagsClickListener());

        ImageView background = view.findViewById(R.id.ivBgContainer);
        // For videos the background image is drawn at 80% opacity. Other posts show it fully
        // opaque.
        if (isVideo) {
            background.setAlpha(0.8f);
        }
        // Uses the drawable passed to setBackground. If none was set, the image view is cleared.
        background.setImageDrawable(this.background);
        return view;
    }

    @Override
    public void onDestroy() {
        // The listener runs on every destroy, not only after the close button, and it runs before
        // super.onDestroy.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        super.onDestroy();
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setDismissListener(CaptionDismissListener listener) {
        dismissListener = listener;
    }

    public interface CaptionDismissListener {
        void onDismiss();
    }

    class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Pops the top entry of the activity's fragment back stack.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    class CopyCaptionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The copy helpers also get a source string that identifies this screen.
            InstagramUtils.copyCaption(caption, username, getString(R.string.source_caption_fragment), getActivity());
        }
    }

    class CopyHashtagsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            InstagramUtils.copyHashtags(caption, getString(R.string.source_caption_fragment), getActivity());
        }
    }
}
