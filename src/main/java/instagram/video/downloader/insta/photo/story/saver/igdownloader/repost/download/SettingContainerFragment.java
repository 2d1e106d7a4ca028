/*
 * Hosts the app's preference screen and adds an Instagram login/logout button and a profile card
 * above it. Login status comes from InstagramUtils and is re-read on every resume, since login
 * happens in BrowserActivity. The profile card shows the username stored in AppPreferencesManager;
 * if none is stored but a login exists, account info is fetched by user id and saved. The
 * loginState field links onStop to onResume, so a login finished while the fragment was stopped
 * triggers one fetch on return. Logout removes all WebView cookies; the cookie callback then
 * clears the stored username and the cached avatar file, and restores the placeholder image.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.MediaFileUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.InstagramUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.NetworkUtils;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.NetworkClient;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.AccountDownloadsActivity;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.activity.BrowserActivity;

import java.io.File;

public class SettingContainerFragment extends Fragment {
    public View layoutLoginInfo;

    public Button loginLogoutButton;
    private View layoutProfile;

    public ImageView profilePic;
    public TextView usernameText;

    /**
     * Refreshed on every onResume and cleared by LogoutCallback. LoginButtonListener reads it to
     * choose between logout() and startLogin().
     */
    public boolean loggedIn = false;
    private View layoutLoginLogout;
    // 0 or 1 when stopped logged out or in; -1 once handled.
    private int loginState = -1;
    /**
     * Null until it is read from preferences or from a fetched account. It also names the cached
     * avatar file in the profile pics directory, and ProfileClickListener ignores taps while it is
     * null.
     */
    public String username;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        View view = inflater.inflate(R.layout.fragment_settings_container, container, false);

        // Create settings fragment.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // replace rather than add, so a recreated view does not stack a second PreferenceFragment
        // in the container. The activity's fragment manager is used here, not a child manager.
        transaction.replace(R.id.settingsContainer, new PreferenceFragment());
        transaction.commit();

        // Prepare Instagram login UI.
        layoutLoginInfo = view.findViewById(R.id.layoutInstagramLoginInfo);
        layoutLoginLogout = view.findViewById(R.id.layoutInstagramLoginLogout);
        loginLogoutButton = view.findViewById(R.id.btnInstagramLoginLogout);
        loginLogoutButton.setOnClickListener(new LoginButtonListener());

        // Prepare profile card.
        layoutProfile = view.findViewById(R.id.layoutProfile);
        profilePic = view.findViewById(R.id.ivProfilePic);
        usernameText = view.findViewById(R.id.tvUsername);
        String storedUsername = AppPreferencesManager.getUsername(getContext());
        // getStringPref returns "" when no username is set, so an empty string means "not cached".
        if (!storedUsername.isEmpty()) {
            username = storedUsername;
            usernameText.setText(storedUsername);
            loadProfilePic(storedUsername);
        } else {
            // There is a login but no cached name, so it is fetched by uid. AccountUpdateCallback
            // later stores the name and loads the avatar.
            if (InstagramUtils.isLoggedIn(getContext()))
                fetchAccountInfo();
        }
        layoutProfile.setOnClickListener(new ProfileClickListener());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume because the login result comes back from another activity.
        loggedIn = InstagramUtils.isLoggedIn(getContext());
        if (loggedIn) {
            layoutLoginInfo.setVisibility(View.GONE);
            loginLogoutButton.setText(getString(R.string.button_text_log_out));
        }
        else {
            layoutLoginInfo.setVisibility(View.VISIBLE);
            loginLogoutButton.setText(getString(R.string.button_text_log_in));
        }
        // Logged in since the fragment was stopped.
        if (loginState == 0 && loggedIn) {
            loginState = -1;
            fetchAccountInfo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        loginState = InstagramUtils.isLoggedIn(getContext()) ? 1 : 0;
    }

    private void fetchAccountInfo() {
        String userId = InstagramUtils.getUserId(getContext());
        InstagramUtils.fetchUserInfoByUid(userId, getContext(),
                new AccountUpdateCallback());
    }

    public void startLogin() {
        FirebaseAnalytics.getInstance(getActivity()).logEvent(getActivity()
                .getString(R.string.event_click_log_in), null);
        // On API 23 and above the login URL is opened; older versions get the canonical home URL
        // instead.
        String url = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getString(R.string.instagram_login_url) :
                getString(R.string.instagram_home_canonical_url);
        startActivity(new Intent(getActivity(), BrowserActivity.class)
                .putExtra("url", url)
                .putExtra("source", getString(R.string.source_login_card))
                .putExtra("login_mode", true));
    }

    public void logout() {
        CookieManager cookieManager = CookieManager.getInstance();
        // The login state is captured before the cookies go, so the callback can tell a real
        // switch from logged in to logged out. removeAllCookies works asynchronously and reports
        // back through the callback.
        cookieManager.removeAllCookies(new LogoutCallback(InstagramUtils.isLoggedIn(getContext())));
        FirebaseAnalytics.getInstance(getActivity()).logEvent(getActivity()
                .getString(R.string.event_click_log_out), null);
    }

    /**
     * Returns early if username is null or the fragment is detached. Otherwise it shows the cached
     * avatar if the file exists, or fetches the user info so ProfilePicCallback can load the same
     * file once it is saved.
     */
    public void loadProfilePic(String username) {
        if (username == null || getActivity() == null)
            return;
        File avatarFile = new File(MediaFileUtils.getProfilePicsDir(getActivity()), username);
        if (avatarFile.exists()) {
            // Load pic.
            Glide.with(getActivity()).load(avatarFile).transform(
                    new RoundedCorners(getActivity().getResources().getDimensionPixelSize(
                            R.dimen.profile_pic_corner_radius))).dontAnimate().into(profilePic);
        } else {
            // Get URL and save it.
            InstagramUtils.fetchUserInfo(username, getActivity(), false,
                    new ProfilePicCallback(avatarFile));
        }
    }

    /**
     * Each listener method passes this object to a Runnable posted on the main looper. The public
     * methods below touch views and preferences, so they must run on the main thread.
     */
    class AccountUpdateCallback implements InstagramUtils.UserInfoListener {
        @Override
        public void onAccountLoaded(Account account) {
            new Handler(Looper.getMainLooper()).post(new AccountLoadedRunnable(this, account));
        }

        public void storeAndShowAccount(Account account) {
            // The fragment may have been detached between the network reply and this posted call;
            // in that case nothing is stored or shown.
            if (getActivity() == null)
                return;
            AppPreferencesManager.setUsername(getActivity(), account.username);
            username = account.username;
            usernameText.setText(account.username);
        }

        @Override
        public void onSuccess() {
            new Handler(Looper.getMainLooper()).post(new AvatarSavedRunnable(this));
        }

        public void onAvatarSaved() {
            // Uses the username field set by storeAndShowAccount. If that field is null,
            // loadProfilePic simply returns.
            loadProfilePic(username);
            if (getActivity() != null) {
                Bundle params = new Bundle();
                params.putString(getActivity().getString(R.string.event_key_source),
                        getActivity().getString(R.string.source_uid));
                FirebaseAnalytics.getInstance(getActivity()).logEvent(getActivity()
                        .getString(R.string.event_profile_pic_downloaded), params);
            }
        }

        @Override
        public void onError() {
            new Handler(Looper.getMainLooper()).post(new AccountFailedRunnable(this));
        }

        public void onAccountFailed() {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.couldnt_update_your_info),
                        Toast.LENGTH_SHORT).show();
                // After a failed update the NetworkClient cache is cleared, so the next attempt
                // does not reuse its contents.
                NetworkClient.clearCache(getActivity());
            }
        }
    }

    class LogoutCallback implements ValueCallback<Boolean> {
        /**
         * Login status as it was before the cookies were removed.
         */
        final boolean mWasLoggedIn;

        LogoutCallback(boolean wasLoggedIn) {
            mWasLoggedIn = wasLoggedIn;
        }

        @Override
        public void onReceiveValue(Boolean aBoolean) {
            // The Boolean result of cookie removal is ignored. The UI is reset only when the user
            // was logged in before and InstagramUtils now reports logged out.
            if (mWasLoggedIn && !InstagramUtils.isLoggedIn(getContext())) {
                Toast.makeText(getContext(),
                        getString(R.string.message_successfully_logged_out_instagram),
                        Toast.LENGTH_LONG).show();
                layoutLoginInfo.setVisibility(View.VISIBLE);
                loginLogoutButton.setText(getString(R.string.button_text_log_in));
                // An empty string is stored here, which onCreateView reads as "no cached account".
                AppPreferencesManager.setUsername(getContext(), "");
                // Delete profile pic.
                if (username != null)
                    new File(MediaFileUtils.getProfilePicsDir(getActivity()), username).delete();
                profilePic.setImageResource(R.drawable.ic_account);
                username = null;
                loggedIn = false;
            }
        }
    }

    class LoginButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A missing network blocks both login and logout; only a toast is shown.
            if (!NetworkUtils.isNetworkAvailable(getContext())) {
                Toast.makeText(getContext(), getString(R.string.message_no_network_connection),
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (loggedIn)
                logout();
            else
                startLogin();
        }
    }

    class ProfileClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Taps are ignored until an account name is known.
            if (username == null)
                return;
            getActivity().startActivity(new Intent(getActivity(), AccountDownloadsActivity.class)
                    .putExtra("account", new Account(username, 1))
                    .putExtra("source", getString(R.string.source_my_account)));
        }
    }

    /**
     * Only onSuccess matters for this callback. The other two methods do nothing, so a failed
     * fetch leaves the current image in place.
     */
    class ProfilePicCallback implements InstagramUtils.UserInfoListener {
        final File avatarFile;

        ProfilePicCallback(File avatarFile) {
            this.avatarFile = avatarFile;
        }

        @Override
        public void onSuccess() {
            // The fragment is checked here before posting and checked again in run, since it can
            // be detached between the two.
            if (getActivity() != null) {
                new Handler(Looper.getMainLooper()).post(new ProfilePicRunnable());
            }
        }

        @Override
        public void onError() {}

        @Override
        public void onAccountLoaded(Account account) {}

        class ProfilePicRunnable implements Runnable {
            @Override
            public void run() {
                // The fragment may also be detached between the post and this run.
                if (getActivity() == null)
                    return;
                Glide.with(getActivity()).load(avatarFile).transform(
                        new RoundedCorners(getActivity().getResources().getDimensionPixelSize(
                                R.dimen.profile_pic_corner_radius))).dontAnimate().into(profilePic);
            }
        }
    }
}
