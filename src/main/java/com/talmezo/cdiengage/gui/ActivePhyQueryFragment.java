/*
 * Lists a physician's active queries in a RecyclerView, as a single column or a grid depending on
 * the column-count argument. onCreateView builds the adapter from the current list, or from the
 * copy saved in the instance state. It then posts runnableCode on handler; that runnable calls
 * loadQueryData and re-posts itself after the timeout preference, counted in minutes.
 * suspendUpdates stops or restarts that cycle. New data arrives through setQueries, which sorts
 * it, hands it to the adapter, and updates the placeholder and refresh spinner. The host activity
 * must implement OnPhysQueryListInteractionListener, which receives query taps. On start it asks
 * for notification permission unless preferences record that its alert was already shown.
 */
package com.talmezo.cdiengage.gui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.MainActivity;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.beans.Query;
import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.gui.common.PermissionChecker;
import com.trello.rxlifecycle.ActivityEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.functions.Action1;

/**
 * A fragment representing a list of Physician Queries.
 */
public class ActivePhyQueryFragment extends PhysQueryFragment {

    /**
     * Bundle key under which callers pass the column count.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * A value of 1 or less gives a vertical list; anything larger gives a grid with that many
     * columns.
     */
    private int mColumnCount = 1;
    /**
     * The logger is named after the Query class, not this fragment.
     */
    private static final Logger logger = LoggerFactory.getLogger(Query.class);

    /**
     * Null until onCreateView runs; setQueries and refreshView check for that.
     */
    private ActiveQueryRecyclerViewAdapter adapter = null;

    /**
     * Set in onAttach and cleared in onDetach. The adapter keeps the value it was given in
     * onCreateView.
     */
    private OnPhysQueryListInteractionListener mListener;
    /**
     * The list last passed to setQueries or restored from saved state. The adapter holds its own
     * sorted copy.
     */
    private List<Query> queries = new ArrayList<>();

    private RecyclerView mRecyclerView = null;
    private String searchGuid = "";
    private RelativeLayout placeholderView;
    /**
     * Created and started in onCreate, and stopped in onDetach.
     */
    RequestQueue requestQueue;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment.
     */
    public ActivePhyQueryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt returns 0 when the key is absent, which falls into the single-column branch.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        // Each fragment instance gets its own Volley queue, started straight away.
        requestQueue = Volley.newRequestQueue(getContext());
        requestQueue.start();
    }

    @Override
    public void onStart(){
        super.onStart();
        // The permission request runs on each start until the preference records that the alert
        // has been shown.
        if(!PreferenceManager.getInstance().getShowedPermissionAlert(Manifest.permission.POST_NOTIFICATIONS)){
            askNotificationPermission();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_active_phy_query, container, false);

        // Set the adapter
        Context context = view.getContext();
        RecyclerView recyclerView = view.findViewById(R.id.active_query_list);
        mRecyclerView = recyclerView;
        // For example, a column count of 3 gives a three-column grid, and 0 or 1 gives a linear
        // list.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // onAttach runs before onCreateView, so mListener is already set when the adapter captures
        // it.
        adapter = new ActiveQueryRecyclerViewAdapter(mListener);
        adapter.setupAdapter(queries);
        // A saved list replaces the field as well as the adapter contents, so a recreated fragment
        // shows the last known queries before the first reload finishes.
        if (savedInstanceState != null && savedInstanceState.containsKey("queries")) {
            // This cast relies on onSaveInstanceState having stored an ArrayList of Query under
            // this key.
            ArrayList<Query> myQueries = (ArrayList<Query>) savedInstanceState.getSerializable("queries");
            adapter.setupAdapter(myQueries);
            queries = myQueries;
        }
        recyclerView.setAdapter(adapter);

        placeholderView = view.findViewById(R.id.placeholderLayout_active_queries);

        // The placeholder is hidden only when there are queries. Otherwise it keeps whatever
        // visibility the layout gives it.
        if (queries.size() > 0) {
            placeholderView.setVisibility(View.GONE);
        }
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        logger.info("swiped to refresh queries");
                        // The spinner is turned on here. In demo mode it is turned off at once
                        // with no load; otherwise setQueries turns it off when the data arrives.
                        swipeRefreshLayout.setRefreshing(true);
                        if (!PreferenceManager.getInstance().isInDemoMode()) {
                            loadQueryData();
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }
        );

        // The runnable re-posts itself after every load. For example, a timeout preference of 5
        // gives 5*60*1000 = 300000 ms between loads.
        runnableCode = new Runnable() {
            @Override
            public void run() {
                logger.info("refreshing queries");
                loadQueryData();
                handler.postDelayed(this, PreferenceManager.getInstance().getTimeOutPreference()*60*1000);
            }
        };
        // The first post runs immediately, so loading starts as soon as the view is created.
        handler.post(runnableCode);
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment can still be resumed, so the title is only changed while this one is
        // visible.
        if (!isHidden()) {
            getActivity().setTitle(R.string.active_queries);
        }
        // This fragment is registered again as the adapter's defer-action callback on every
        // resume.
        adapter.setDeferActionCallBack(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        logger.info("ActivePhyQuery Attached");
        // Attaching to a host that does not implement the listener fails fast with a
        // RuntimeException.
        if (context instanceof OnPhysQueryListInteractionListener) {
            mListener = (OnPhysQueryListInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        logger.info("active queries view no longer attached to context");
        mListener = null;
        // The request queue is stopped here; it was started in onCreate.
        requestQueue.stop();
    }

    /**
     * Passing true removes pending posts of the refresh runnable. Passing false posts it now,
     * which loads at once and restarts the timed cycle.
     */
    public void suspendUpdates(boolean suspended){
        if (suspended) {
            handler.removeCallbacks(runnableCode);
        } else {
            handler.post(runnableCode);
        }
    }
    @Override
    public void showQueryDetails(Query q) {
        // This needs the fragment to be attached, since mListener is null after onDetach.
        mListener.onListFragmentInteraction(q);
    }

    /**
     * Sorts the caller's list in place by the natural order of Query; a null list counts as an
     * empty one. The adapter then sorts its own copy by its own rules.
     */
    @Override
    public void setQueries(List<Query> queries){
        if (queries != null) {
            Collections.sort(queries);
        } else {
            queries = new ArrayList<>();
        }

        // The field keeps the caller's list object, now sorted, while the adapter works on its own
        // copy.
        this.queries = queries;
        if (adapter != null) {
            adapter.setupAdapter(queries);
        }

        // The field and adapter are updated even without a view; the placeholder and spinner are
        // touched only when the view and the placeholder exist.
        if (getView() != null && getView().findViewById(R.id.placeholderLayout_active_queries) != null) {
            if (placeholderView == null) {
                placeholderView = getView().findViewById(R.id.placeholderLayout_active_queries);
            }
            if (queries.size() > 0) {
                // Here the placeholder is hidden with INVISIBLE, so it keeps its space, unlike the
                // GONE used in onCreateView.
                placeholderView.setVisibility(View.INVISIBLE);
            } else {
                // An empty result shows the "no query" text and image in place of the list.
                placeholderView.setVisibility(View.VISIBLE);
                TextView placeholderText = placeholderView.findViewById(R.id.placeholder_text);
                ImageView allSetImage = placeholderView.findViewById(R.id.all_set_image);
                placeholderText.setText(R.string.no_query_to_show);
                allSetImage.setVisibility(View.VISIBLE);
            }
            // Both loading indicators are cleared whether or not there are results, ending a swipe
            // refresh.
            placeholderView.findViewById(R.id.placeholder_progressbar).setVisibility(View.INVISIBLE);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * adapter must already exist, so this may only be called after onCreateView.
     */
    public void setDeferActionCallBack(){
        adapter.setDeferActionCallBack(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // The list is copied into an ArrayList so the bundle holds a Serializable list whatever
        // type this.queries is.
        outstate.putSerializable("queries", new ArrayList<>(this.queries));
    }

    public void refreshView() {
        if (adapter != null) {
            // This redraws every row from the adapter's current data without reloading it, for
            // example to pick up a changed display preference.
            adapter.notifyDataSetChanged();
        }
    }

    public void askNotificationPermission() {
        // The subscription lasts until the activity stops, and the cast means the host must be a
        // MainActivity.
        PermissionChecker pc = CDIEngageApplication.defaultPermissionChecker();
        pc.getPermissionObservable()
                .compose(((MainActivity) getActivity()).bindUntilEvent(ActivityEvent.STOP))
                .subscribe(new Action1<Pair<String, PermissionChecker.Result>>() {
                    @Override
                    public void call(Pair<String, PermissionChecker.Result> stringResultPair) {
                        // Results for other permissions are ignored here.
                        if (stringResultPair.first.equals(Manifest.permission.POST_NOTIFICATIONS)) {
                            if (stringResultPair.second == PermissionChecker.Result.Allowed) {
                                Toast.makeText(getActivity(),getString(R.string.notification_permission_allow),Toast.LENGTH_SHORT).show();
                            }
                            else if (stringResultPair.second == PermissionChecker.Result.Denied) {
                                // A denial gives a toast and also a dialog explaining how to
                                // re-enable notifications. Its OK button only closes it.
                                Toast.makeText(getActivity(),getString(R.string.notification_permission_deny),Toast.LENGTH_SHORT).show();
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setNeutralButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });
                                AlertDialog alertObj = builder.create();
                                alertObj.setMessage(getString(R.string.notification_permission_reenable));
                                alertObj.show();
                            }
                        }
                    }
                });
        // The rationale string is passed along for the checker to show when it needs to explain
        // the request.
        pc.checkPermission(Manifest.permission.POST_NOTIFICATIONS, getActivity(), getString(R.string.permission_rationale_push_notification));
    }
}
