package com.kb.tikkio.features.lobby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.kb.tikkio.R;
import com.kb.tikkio.app.BaseFragment;
import com.kb.tikkio.data.DataHelper;
import com.kb.tikkio.features.eventlist.EventSelectionListener;
import com.kb.tikkio.features.paging.WalletNavigator;
import com.kb.tikkio.views.FlatRecyclerView;

import java.util.List;

import org.json.JSONException;

/**
 * Frontend for visualizing the list of all bought events and tickets
 */
public class WalletFragment extends BaseFragment implements FragmentLifecycle {
    /**
     * Implemented by the host activity; reload() is how this fragment asks for fresh wallet data
     * instead of fetching it itself.
     */
    interface WalletCallback {
        void reload();
    }

    private EventSelectionListener eventListener;

    private WalletCallback callback;

    private FlatRecyclerView purchasesList;

    private WalletNavigator walletListener;

    /**
     * True while a refresh was requested before the list view existed, so it can be run once the
     * view is ready.
     */
    private boolean pendingRefresh = false;

    private final BroadcastReceiver walletReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //intent can contain anydata
            String action = intent.getAction();
            // The action is compared ignoring case; only "updateWallet" is registered in onStart,
            // so other actions never arrive here.
            if (action.equalsIgnoreCase("updateWallet")) {
                try {
                    // If the extra cannot be parsed, the error is only logged and the list keeps
                    // its current adapter.
                    showPurchases(DataHelper.parseMyEvents(intent.getExtras().getString("newWalletData")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nav_wallet, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement all three interfaces, or attaching fails with a
        // ClassCastException.
        eventListener = (EventSelectionListener) context;
        walletListener = (WalletNavigator) context;
        callback = (WalletCallback) context;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register to receive wallet updates.
        final IntentFilter filters = new IntentFilter();
        filters.addAction("updateWallet");
        // Registered in onStart and unregistered in onStop, so wallet updates only reach this
        // fragment while it is visible.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(walletReceiver, filters);
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(walletReceiver);
        super.onStop();
    }

    @Override
    public void onDetach() {
        // Drop the activity references so the detached fragment does not keep the activity alive.
        eventListener = null;
        walletListener = null;
        callback = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // purchasesList is only set once the view has been created, so a reload is requested only
        // when there is a list to fill.
        if (purchasesList != null) {
            callback.reload();
        }

        if (pendingRefresh) {
            warnUnmountedResume();
        }
    }

    private void warnUnmountedResume() {
        Log.wtf("WalletFragment", "onResume: fragment unmounted when fragment lifecycle should have started, this is impossible");

        // Runs the refresh that was deferred and clears the flag so it is not run again.
        callback.reload();

        pendingRefresh = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView qr = (ImageView) view.findViewById(R.id.qr);
        qr.setImageBitmap(DataHelper.getUserQrCode());

        purchasesList = (FlatRecyclerView) view.findViewById(R.id.list_my_purchases);
        purchasesList.setNestedScrollingEnabled(false);
        purchasesList.setItemAnimator(new DefaultItemAnimator());
        purchasesList.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /**
     * Distribute the data from the backend among several sections which represent each different event a user has paid for. Update the list and display it.
     * @param eventList A list of all events a user has paid for
     */
    public void showPurchases(List<com.bignerdranch.expandablerecyclerview.Model.ParentListItem> eventList) {
        if (purchasesList != null) {
            if (eventList != null) {
                if (eventList.size() > 0) { //Did not return an unknown error and there is something to show
                    purchasesList.setAdapter(new WalletExpandableAdapter(getContext(), eventList, eventListener, walletListener));
                } else if (eventList.size() == 0) { //Did not return an unknown error, but there is nothing to show
                    purchasesList.setAdapter(new EmptyWalletAdapter());
                } else { //Did return an unknown error
                    purchasesList.setAdapter(new ErrorAdapter(getContext()));
                }
            } else { //The user is not logged in
                purchasesList.setAdapter(new ErrorAdapter(getContext()));
            }
        } else { //The navigation UI is not ready for a list of purchases yet
            pendingRefresh = true;
        }
    }

    @Override
    public void onHide() {

    }

    @Override
    public void refresh() {
        // Cleared first, so afterwards the flag only reflects whether this latest request had to
        // be deferred.
        pendingRefresh = false;

        if (purchasesList != null) {
            callback.reload();
        } else {
            pendingRefresh = true;
        }
    }
}
