/*
 * Shows why a download failed and offers ways to continue. onCreate reads the DownloadError from
 * the arguments, and onCreateView turns it into text with PostDownloader.getErrorMessage. The same
 * button reads "try again" or "log in" depending on the login state at the time the view is
 * created. The click listeners act on the host, cast to DownloadingActivity, and read its url and
 * downloadSource. The browser button opens the post in a browser, retry starts a new
 * PostDownloader, and log in opens BrowserActivity, each then finishing the host. The browser
 * button, retry and feedback each check for a network first.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.DownloadError;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.PostDownloader;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.InstagramUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.NetworkUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppFeedbackHelper;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.BrowserActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.DownloadingActivity;

public class DownloadFailedFragment extends Fragment {

    /**
     * Read from the arguments in onCreate and handed as-is to PostDownloader.getErrorMessage.
     */
    private DownloadError error;

    public static DownloadFailedFragment newInstance(DownloadError error) {
        DownloadFailedFragment fragment = new DownloadFailedFragment();
        Bundle args = new Bundle();
        args.putParcelable("error", error);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            error = getArguments().getParcelable("error");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_download_failed, container, false);

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.logEvent(getString(R.string.event_download_failed_fragment), null);

        Button btnBrowser = view.findViewById(R.id.btnDownloadInBrowser);
        Button btnRetryOrLogin = view.findViewById(R.id.btnRetryOrLogin);
        // The login state is checked only once. The listener keeps this value, so a login that
        // happens while the page is shown does not change the button until the view is created
        // again.
        boolean loggedIn = InstagramUtils.isLoggedIn(getActivity());
        TextView tvDownloadFailedMessage = view.findViewById(R.id.tvDownloadFailedMessage);
        String errorMessage = PostDownloader.getErrorMessage(error, getActivity());
        tvDownloadFailedMessage.setText(errorMessage);
        if (loggedIn) {
            btnRetryOrLogin.setText(getString(R.string.button_text_try_again));
        } else {
            btnRetryOrLogin.setText(getString(R.string.button_text_log_in));
        }

        // The host must be a DownloadingActivity. Its url and downloadSource feed the browser,
        // login and retry paths.
        DownloadingActivity activity = (DownloadingActivity) getActivity();

        btnRetryOrLogin.setOnClickListener(new RetryOrLoginClickListener(loggedIn, activity, analytics));
        btnBrowser.setOnClickListener(new BrowserButtonClickListener(activity));
        view.findViewById(R.id.ivClose).setOnClickListener(new CloseClickListener());
        ImageView ivMore = view.findViewById(R.id.ivMore);
        ivMore.setOnClickListener(new MoreMenuClickListener(ivMore));
        return view;
    }

    class BrowserButtonClickListener implements View.OnClickListener {

        final DownloadingActivity activity;

        BrowserButtonClickListener(DownloadingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // When offline, a toast is shown and the page stays open. Otherwise the host is
            // finished after the browser is opened.
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Toast.makeText(activity, activity.getString(R.string.message_no_network_connection),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // The source string marks this request as coming from the browser button on the failed
            // page.
            InstagramUtils.openInBrowser(activity.url, getActivity().getString(R.string.source_download_in_browser_button_failed_page), activity);
            activity.finish();

        }
    }

    class RetryOrLoginClickListener implements View.OnClickListener {

        final boolean isLoggedIn;
        final DownloadingActivity activity;
        final FirebaseAnalytics analytics;

        RetryOrLoginClickListener(boolean isLoggedIn, DownloadingActivity activity, FirebaseAnalytics analytics) {
            this.isLoggedIn = isLoggedIn;
            this.activity = activity;
            this.analytics = analytics;
        }

        @Override
        public void onClick(View view) {

            // When not logged in, the button opens BrowserActivity with the failed post's details.
            // It does not retry.
            if (!isLoggedIn) {

                Intent loginIntent = new Intent(getActivity(), BrowserActivity.class);
                String url;
                // API 23 and higher load the login URL resource. Older versions load the home
                // canonical URL instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    url = getActivity().getString(R.string.instagram_login_url);

                } else {
                    url = getActivity().getString(R.string.instagram_home_canonical_url);
                }

                // The extras carry the page to load, the failed post's url as postUrl, and the
                // host's download source. They also set the login_mode and shouldDownload flags to
                // true.
                loginIntent.putExtra("url", url)
                        .putExtra("postUrl", activity.url)
                        .putExtra("source", getActivity().getString(R.string.source_login_button_failed_page))
                        .putExtra("download_source", activity.downloadSource)
                        .putExtra("login_mode", true)
                        .putExtra("shouldDownload", true);

                getActivity().startActivity(loginIntent);

                // The host is finished right after the browser starts, so going back does not
                // return to this failure page.
                activity.finish();
            } else {
                // Because of this early return, no retry event is logged and no download starts
                // while offline.
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    Toast.makeText(activity, activity.getString(R.string.message_no_network_connection),
                            Toast.LENGTH_LONG).show();
                    return;

                }
                Bundle params = new Bundle();
                params.putString(getActivity().getString(R.string.event_key_source),
                        getActivity().getString(R.string.download_source_retry_button_main));
                analytics.logEvent(getString(R.string.event_download_retry), params);


                // The retry uses the same post url and the host as context, with the retry-button
                // download source and the flag set to true. The host is finished right after
                // start().
                new PostDownloader(activity.url, activity,
                        getActivity().getString(R.string.download_source_retry_button_main),
                        true).start();
                activity.finish();

            }
        }
    }

    class MoreMenuClickListener implements View.OnClickListener {

        final ImageView anchorView;

        MoreMenuClickListener(ImageView anchorView) {
            this.anchorView = anchorView;
        }

        @Override
        public void onClick(View view) {
            // The menu is anchored to the "more" icon and aligned to its end edge.
            PopupMenu popupMenu = new PopupMenu(getActivity(), anchorView, Gravity.END);
            popupMenu.inflate(R.menu.menu_failed_fragment);
            popupMenu.setOnMenuItemClickListener(new MenuItemClickListener());
            popupMenu.show();
        }

        class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Send-feedback checks isNetworkAvailable, as the buttons above do.
                if (menuItem.getItemId() == R.id.action_send_feedback) {
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                        // Opened only when a network is available. Otherwise the same offline
                        // toast as the buttons is shown.
                        AppFeedbackHelper.showFeedbackDialog(getActivity(), 4);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.message_no_network_connection),
                                Toast.LENGTH_LONG).show();
                    }
                    // The feedback item is reported as handled whether or not the dialog opened.
                    // Any other item returns false.
                    return true;
                }
                return false;
            }
        }
    }

    class CloseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Close only finishes the host, with no retry and no login.
            getActivity().finish();
        }
    }

}
