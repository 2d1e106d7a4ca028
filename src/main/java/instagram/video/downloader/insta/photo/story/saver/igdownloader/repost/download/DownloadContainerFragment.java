/*
 * Shows one account's downloads as eight tabbed lists, each a DownloadFragment created with its
 * tab index and the account taken from this fragment's arguments. onCreate reads the account and
 * keeps the context. onCreateView then links the tabs to the pager, logs an analytics event and
 * sets the banner ad state from preferences, re-checking it on each change of
 * AppLiveData.getVisible(). The adapter keeps a reference to each page as the pager attaches it,
 * and scrollToTop uses those references to scroll the visible list. A tab listener records whether
 * the first tab is the one selected.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.AppPreferencesManager;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.UiStyleHelper;

public class DownloadContainerFragment extends Fragment {

    /**
     * Set in onCreate. The adapter's title array reads it when the adapter is built, so the
     * adapter can only be built once onCreate has run, as onCreateView does.
     */
    public Context context;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public AppBarLayout appBarLayout;
    public DownloadPagerAdapter adapter;
    /**
     * Stays null when no arguments were given. It is passed unchanged to every page the adapter
     * creates.
     */
    public Account account = null;
    /**
     * Written only by TabSelectedListener. That listener is added after the tabs are set up, so
     * this stays false until it sees a selection.
     */
    public boolean isAllTabSelected;

    private ViewGroup adContainerView;
    private FirebaseAnalytics analytics;

    /**
     * The account goes into the arguments bundle under "account", the key onCreate reads back. The
     * framework restores arguments when it re-creates the fragment.
     */
    public static DownloadContainerFragment newInstance(Account account) {
        DownloadContainerFragment fragment = new DownloadContainerFragment();
        Bundle args = new Bundle();
        args.putParcelable("account", account);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The host context is read before super.onCreate. It is later used for analytics, the
        // typeface and the adapter's tab titles.
        context = getContext();

        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            account = getArguments().getParcelable("account");
        }

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        View view = inflater.inflate(R.layout.fragment_downloads_container,
                container, false);

        analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent(getString(R.string.event_downloads_fragment), null);

        appBarLayout = view.findViewById(R.id.appBarLayout);
        viewPager = view.findViewById(R.id.viewPager);
        tabLayout = view.findViewById(R.id.tabLayout);
        // Setting autoRefresh to true makes the tabs rebuild from the adapter's page titles
        // whenever the adapter or its data changes. This is why calling it before setAdapter still
        // fills the tabs.
        tabLayout.setupWithViewPager(viewPager, true);
        // Only the visible page reaches RESUMED. Off-screen pages are held at STARTED. The pages are
        // this fragment's children, so they follow its view when it is destroyed and made again.
        adapter = new DownloadPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewPager.setAdapter(adapter);
        // This runs after setAdapter, once the tab views built from the titles exist, so they get
        // the bold face.
        UiStyleHelper.applyTypefaceRecursively(tabLayout, UiStyleHelper.getBoldTypeface(context));
        tabLayout.addOnTabSelectedListener(new TabSelectedListener());
        adContainerView = view.findViewById(R.id.adContainerView);
        // This only sets the starting state. The observer below reads the same preference again
        // later.
        boolean showAd = AppPreferencesManager.isShowBannerAd(getActivity());
        updateAdVisibility(showAd);
        // The observer is bound to this fragment's view and is removed when the view is destroyed.
        AppLiveData.getVisible().observe(getViewLifecycleOwner(), new AdVisibilityObserver());
        return view;
    }

    public void updateAdVisibility(boolean visible) {
    }

    /**
     * The page is chosen by the pager's current index, using the same 0 to 7 order as tabTitles
     * and getItem. For example, current item 3 scrolls postsFragment, the Posts tab. Each
     * reference is the last one instantiateItem stored for that position.
     */
    public void scrollToTop() {

        switch (viewPager.getCurrentItem()) {
            case 0:
                adapter.allFragment.mRecyclerView.scrollToPosition(0);
                break;
            case 1:
                adapter.videosFragment.mRecyclerView.scrollToPosition(0);
                break;
            case 2:
                adapter.photosFragment.mRecyclerView.scrollToPosition(0);
                break;
            case 3:
                adapter.postsFragment.mRecyclerView.scrollToPosition(0);
                break;
            case 4:
                adapter.storiesFragment.mRecyclerView.scrollToPosition(0);
                break;
            case 5:
                adapter.reelsFragment.mRecyclerView.scrollToPosition(0);
                break;
            case 6:
                adapter.igtvFragment.mRecyclerView.scrollToPosition(0);
                break;
            case 7:
                adapter.highlightsFragment.mRecyclerView.scrollToPosition(0);
                break;
        }
    }

    /**
     * The emitted Boolean is ignored, and the preference is read again instead. The getActivity
     * check skips the update while the fragment is not attached.
     */
    class AdVisibilityObserver implements Observer<Boolean> {

        @Override
        public void onChanged(Boolean aBoolean) {
            if (getActivity() != null) {
                boolean showAd = AppPreferencesManager.isShowBannerAd(getActivity());
                updateAdVisibility(showAd);
            }
        }
    }

    class TabSelectedListener implements TabLayout.OnTabSelectedListener {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {

            // Only the tab at index 0, the "all" tab, sets the flag to true. Any other selected
            // tab clears it.
            if (tab.equals(tabLayout.getTabAt(0))) {
                isAllTabSelected = true;
            } else {
                isAllTabSelected = false;
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    }

    public class DownloadPagerAdapter extends FragmentPagerAdapter {

        /**
         * The order of these titles fixes the page indices, and getCount returns their number, 8.
         * getItem, instantiateItem and scrollToTop all assume this same order.
         */
        private String[] tabTitles = new String[]{
                context.getString(R.string.tab_title_all),
                context.getString(R.string.tab_title_videos),
                context.getString(R.string.tab_title_photos),
                context.getString(R.string.tab_title_posts),
                context.getString(R.string.tab_title_stories),
                context.getString(R.string.tab_title_reels),
                context.getString(R.string.tab_title_igtv),
                context.getString(R.string.tab_title_story_highlights)
        };
        /**
         * These are filled by instantiateItem, not getItem. Any page the pager has not yet
         * attached stays null.
         */
        public DownloadFragment allFragment;
        public DownloadFragment videosFragment;
        public DownloadFragment photosFragment;
        public DownloadFragment postsFragment;
        public DownloadFragment storiesFragment;
        public DownloadFragment reelsFragment;
        public DownloadFragment igtvFragment;
        public DownloadFragment highlightsFragment;


        public DownloadPagerAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        /**
         * The superclass either returns a page the FragmentManager already holds for this
         * position, for example after re-creation, or else calls getItem. Storing the result here
         * therefore covers both restored and new pages, while storing in getItem alone would miss
         * the restored ones.
         */
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                allFragment = (DownloadFragment) fragment;
            } else if (position == 1) {
                videosFragment = (DownloadFragment) fragment;
            } else if (position == 2) {
                photosFragment = (DownloadFragment) fragment;
            } else if (position == 3) {
                postsFragment = (DownloadFragment) fragment;
            } else if (position == 4) {
                storiesFragment = (DownloadFragment) fragment;
            } else if (position == 5) {
                reelsFragment = (DownloadFragment) fragment;
            } else if (position == 6) {
                igtvFragment = (DownloadFragment) fragment;
            } else if (position == 7) {
                highlightsFragment = (DownloadFragment) fragment;
            }
            return fragment;
        }

        /**
         * This is called only when no page exists yet for the position. Each page receives its own
         * index as its type, plus the shared account.
         */
        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return DownloadFragment.newInstance(0, account);
                case 1:
                    return DownloadFragment.newInstance(1, account);
                case 2:
                    return DownloadFragment.newInstance(2, account);
                case 3:
                    return DownloadFragment.newInstance(3, account);
                case 4:
                    return DownloadFragment.newInstance(4, account);
                case 5:
                    return DownloadFragment.newInstance(5, account);
                case 6:
                    return DownloadFragment.newInstance(6, account);
                case 7:
                    return DownloadFragment.newInstance(7, account);
                default:
                    return null;
            }
        }
    }

}
