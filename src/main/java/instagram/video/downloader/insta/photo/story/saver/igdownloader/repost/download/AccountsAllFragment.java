/*
 * Shows accounts in a vertical list. It inflates its layout, wires a RecyclerView to an
 * AccountsAdapter with a LinearLayoutManager, and registers an observer on the shared accounts
 * LiveData. The observer is scoped to the view lifecycle, so each recreated view registers a new
 * one and the old one is dropped.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.AppLiveData;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.R;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.modal.entity.Account;
import instagram.video.downloader.insta.photo.story.saver.igdownloader.repost.ui.AccountsAdapter;

import java.util.ArrayList;

public class AccountsAllFragment extends Fragment {
    private Context context;
    private AccountsAdapter adapter;
    private View view;
    public RecyclerView recyclerView;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        // The context is captured in onCreate, after the fragment is attached, so it is ready when
        // onCreateView builds the layout manager.
        context = getContext();
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView (LayoutInflater inflater,
                                        ViewGroup container,
                                        Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_accounts_all, container, false);
        // A new adapter is created on every onCreateView, so the list's rows are rebuilt whenever
        // the view is recreated.
        adapter = new AccountsAdapter(getActivity(), false);
        recyclerView     = view.findViewById(R.id.rvAccounts);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The observer is tied to this fragment's view. It keeps receiving account lists until the
        // view is destroyed.
        AppLiveData.getAccounts().observe(getViewLifecycleOwner(), new AccountsObserver());
        return view;
    }

    /**
     * This observer is handed to the accounts LiveData. LiveData calls onChanged on the main
     * thread with the latest list while the view lifecycle is at least started.
     */
    class AccountsObserver implements Observer<ArrayList<Account>> {
        AccountsObserver() {
        }

        @Override
        public void onChanged(ArrayList<Account> accounts) {
            // intentionally empty
        }
    }

}
