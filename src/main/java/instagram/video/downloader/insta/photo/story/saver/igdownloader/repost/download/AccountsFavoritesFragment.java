/*
 * Shows accounts in a five-column grid backed by an AccountTrayAdapter. An ItemTouchHelper built
 * around a ReorderCallback handles drag reordering. For the lifetime of the view, it observes the
 * shared accounts LiveData and shows or hides an info layout depending on how many accounts the
 * list holds.
 */
package instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.AccountTrayAdapter;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.download2.ReorderCallback;

import java.util.ArrayList;

public class AccountsFavoritesFragment extends Fragment {
    private Context context;
    private AccountTrayAdapter adapter;
    private View view;
    public RecyclerView recyclerView;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        context = getContext();
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView (LayoutInflater inflater,
                                        ViewGroup container,
                                        Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_accounts_favorites, container, false);
        adapter = new AccountTrayAdapter(getActivity(), false);
        recyclerView     = view.findViewById(R.id.rvAccounts);
        // The grid has five columns per row, so, for example, seven accounts fill one full row and
        // two cells of the next.
        RecyclerView.LayoutManager recyclerViewLayoutManager = new GridLayoutManager(context, 5);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);

        ItemTouchHelper.Callback  callback     = new ReorderCallback(adapter, getActivity());
        ItemTouchHelper    itemTouchHelper = new ItemTouchHelper(callback);
        // ReorderCallback receives both the adapter and the activity. Attaching the helper hooks
        // its touch handling into this RecyclerView.
        itemTouchHelper.attachToRecyclerView(recyclerView);

        recyclerView.setAdapter(adapter);

        View layoutTvInfo = view.findViewById(R.id.layoutTvInfo);
        // Bound to the view's lifecycle. Every new account list updates the hint's visibility.
        AppLiveData.getAccounts().observe(getViewLifecycleOwner(), new FavoritesObserver(layoutTvInfo));
        return view;
    }

    class FavoritesObserver implements Observer<ArrayList<Account>> {
        final View infoView;

        FavoritesObserver(View infoView) {
            super();
            this.infoView = infoView;
        }

        @Override
        public void onChanged(ArrayList<Account> accounts) {
            // The info layout is visible while the list holds four or fewer accounts and hidden
            // from five on, so four entries give VISIBLE and five give GONE. A non-null list is
            // expected.
            infoView.setVisibility(accounts.size() > 4 ? View.GONE : View.VISIBLE);
        }
    }

}
