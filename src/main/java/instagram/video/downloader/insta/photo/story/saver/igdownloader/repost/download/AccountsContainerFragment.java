/*
 * Hosts a two-tab pager for accounts, with the favorites fragment on the first tab and the full
 * list on the second. onCreateView logs an analytics event, binds the TabLayout to the ViewPager,
 * and installs a pager adapter built on the child fragment manager. It then applies a bold
 * typeface across the tab views. The adapter reads its titles through the context captured in
 * onCreate, so the adapter can only be built after that point.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.UiStyleHelper;

public class AccountsContainerFragment extends Fragment {
    public  Context           context;
    public  AccountsPagerAdapter accountsPagerAdapter;
    private FirebaseAnalytics analytics;
    private View              view;
    public TabLayout          tabLayout;
    public ViewPager          viewPager;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        context = getContext();
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_accounts_container, container, false);
        analytics = FirebaseAnalytics.getInstance(context);
        // Logs an event named by a string resource, with no parameters. It runs on every view
        // creation, so a recreated view logs it again.
        analytics.logEvent(getString(R.string.event_accounts_fragment), null);

        // 1. find tab layout and pager
        viewPager = view.findViewById(R.id.viewPager2);
        tabLayout = view.findViewById(R.id.tabLayout2);

        // 2. initialize pager
        tabLayout.setupWithViewPager(viewPager, true);
        // The child fragment manager makes the page fragments belong to this fragment.
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach RESUMED, while
        // the other page stays STARTED.
        accountsPagerAdapter = new AccountsPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewPager.setAdapter(accountsPagerAdapter);

        Typeface boldTypeface = UiStyleHelper.getBoldTypeface(context);
        // This runs after setAdapter, once the tabs for both titles exist, so every tab view gets
        // the bold face.
        UiStyleHelper.applyTypefaceRecursively(tabLayout, boldTypeface);

        return view;
    }

    public class AccountsPagerAdapter extends FragmentPagerAdapter {
        /**
         * The titles are read through the outer fragment's context while the adapter is being
         * constructed, so that context must already be set. Their order matches the positions in
         * getItem, with 0 for favorites and 1 for all.
         */
        private String[] titles = new String[] { context.getString(R.string.tab_title_favorites),
                                                 context.getString(R.string.tab_title_all)
        };

        public AccountsPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.setPrimaryItem(container, position, object);

        }

        @Override
        public int getCount() {
            // The page count follows the titles array, which has two entries. Adding a page
            // therefore needs both a new title and a matching getItem branch.
            return titles.length;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // The pager supplies positions from 0 to getCount() minus one, so the index stays
            // inside titles.
            return titles[position];
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // super returns the fragment the fragment manager already holds for this position, for
            // example after recreation, and calls getItem only when there is none. The casts
            // follow the same position order as getItem.
            Object obj = super.instantiateItem(container, position);
            if (position == 0)  {
                AccountsFavoritesFragment accountsFavoritesFragment = (AccountsFavoritesFragment) obj;
            }
            else if (position == 1) {
                AccountsAllFragment accountsAllFragment = (AccountsAllFragment) obj;
            }
            return obj;
        }

        @Override
        public Fragment getItem(int position) {
            // This is reached only when no fragment exists yet for the position, and each call
            // creates a new instance.
            if (position == 0) {
                return new AccountsFavoritesFragment();
            } else if (position == 1) {
                return new AccountsAllFragment();
            } else
                return null;
        }
    }

}
