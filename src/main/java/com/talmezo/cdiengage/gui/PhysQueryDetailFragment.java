/*
 * Shows the details of one Query, passed as a serializable argument, in a list or grid and lets
 * the user sign it from the options menu. The adapter reports option selection back through
 * resolveOptionSelected, which shows or hides the send menu item. sendTapped copies the adapter's
 * resolved state into the query and passes both to the host listener. The resolved state is saved
 * in onSaveInstanceState and restored in onCreateView. The host must implement
 * OnPhysQueryDetailListInteractionListener and be a MainActivity.
 */
package com.talmezo.cdiengage.gui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmezo.cdiengage.MainActivity;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.beans.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnPhysQueryDetailListInteractionListener}
 * interface.
 */
public class PhysQueryDetailFragment extends Fragment {
    private final static Logger logger = LoggerFactory.getLogger(Query.class);

    // Argument names
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Argument key for the Query to show; the value must be Serializable.
     */
    public static final String SELECTED_QUERY = "selected_query";
    /**
     * A value of 1 or less gives a single-column list, larger values give a grid with that many
     * columns.
     */
    private int mColumnCount = 1;

    private OnPhysQueryDetailListInteractionListener mListener;
    private PhysQueryDetailFragment optionSelectionListner;
    private PhysQueryDetailRecyclerViewAdapter mAdapter;
    private MenuItem createIconItem = null;
    private LinearLayoutManager layoutManager;
    /**
     * Send menu item. Its visibility carries over when the menu is rebuilt. A null value makes
     * resolveOptionSelected do nothing until onCreateOptionsMenu finds the item again.
     */
    private MenuItem sendMenuItem = null;

    private Query selectedQueryItem = null;

    /**
     * Bundle key for the adapter's resolved state, written in onSaveInstanceState and read in
     * onCreateView.
     */
    private String CURRENT_SELECTION = "currentSelection";

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PhysQueryDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setRetainInstance keeps this instance, with its fields, across configuration changes.
        setHasOptionsMenu(true);
        setRetainInstance(true);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            selectedQueryItem = (Query) getArguments().getSerializable(SELECTED_QUERY);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The layout manager is created in onCreateView, which runs before onResume, so each
        // resume starts at the top.
        layoutManager.scrollToPositionWithOffset(0,0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // When the previous send item was visible, the item found in the new menu is made visible
        // and enabled. In every other case it starts hidden and disabled, until an option
        // selection turns it on.
        if(sendMenuItem != null && sendMenuItem.isVisible()){
            sendMenuItem = menu.findItem(R.id.action_send_query);
            if (null != sendMenuItem) {
                sendMenuItem.setVisible(true);
                sendMenuItem.setEnabled(true);
            }
        }else {
            sendMenuItem = menu.findItem(R.id.action_send_query);
            if (null != sendMenuItem) {
                sendMenuItem.setVisible(false);
                sendMenuItem.setEnabled(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrimaryNavigationFragmentChanged(boolean isPrimaryNavigationFragment) {
        super.onPrimaryNavigationFragmentChanged(isPrimaryNavigationFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle icon click here
        switch (item.getItemId()) {
            case R.id.action_send_query:
                sendTapped();
                break;
            default:
                // Any other menu action hides the send item and drops the reference, so option
                // selections are ignored until the menu is created again.
                if (null != sendMenuItem) {
                    sendMenuItem.setVisible(false);
                    sendMenuItem = null;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phys_query_detail, container, false);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            selectedQueryItem = (Query) getArguments().getSerializable(SELECTED_QUERY);
        }


        // Set the adapter
        Context context = view.getContext();
        RecyclerView recyclerView = view.findViewById(R.id.query_detail_list);
        // GridLayoutManager extends LinearLayoutManager, so both branches assign the field.
        if (mColumnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
        } else {
            layoutManager = new GridLayoutManager(context, mColumnCount);
            recyclerView.setLayoutManager(layoutManager);
        }
        // The adapter gets this fragment as its option selection listener, so it can call
        // resolveOptionSelected.
        mAdapter = new PhysQueryDetailRecyclerViewAdapter(selectedQueryItem, mListener);
        mAdapter.setOptionSelectionListener(this);
        recyclerView.setAdapter(mAdapter);

        // Retrieve selected item when screen orientation is changed
        if (savedInstanceState != null && savedInstanceState.containsKey(CURRENT_SELECTION)) {
            ResolvedState state = (ResolvedState) savedInstanceState.getSerializable(CURRENT_SELECTION);
            mAdapter.setResolvedState(state);
        }
logger.info("created detail fragment view");

        return view;
    }

    /**
     * Links the send item to whether an option is selected. Nothing happens while the item
     * reference is null.
     */
    public void resolveOptionSelected(Boolean isSelected) {
        if (null != sendMenuItem) {
            if (isSelected) {
                sendMenuItem.setVisible(true);
                sendMenuItem.setEnabled(true);
            } else {
                sendMenuItem.setVisible(false);
                sendMenuItem.setEnabled(false);
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        if(selectedQueryItem != null) {
            // The evidence view is updated only while the paging view is visible. It is shown only
            // when the visit root, evidence account and evidence id are all non-empty.
            if(((MainActivity)getActivity()).isPagingViewVisible()) {
                if (!selectedQueryItem.getVisitRoot().isEmpty() && !selectedQueryItem.getEvidenceAccount().isEmpty() && !selectedQueryItem.getEvidenceId().isEmpty()) {
                    showEvidenceView(true);
                } else
                    showEvidenceView(false);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        logger.info("detail view attached");

        super.onAttach(context);
        // Fails fast when the host cannot receive the signed query, instead of failing later in
        // sendTapped.
        if (context instanceof OnPhysQueryDetailListInteractionListener) {
            mListener = (OnPhysQueryDetailListInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        logger.info("detail no longer attached to context");
        super.onDetach();
        mListener = null;

        if (createIconItem != null) {
            createIconItem.setVisible(true);
        }
        // Hides and disables the send item when leaving, so it does not stay visible for another
        // screen.
        if (sendMenuItem != null) {
            sendMenuItem.setVisible(false);
            sendMenuItem.setEnabled(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);

        // mAdapter is null until onCreateView has run, so nothing is saved before that.
        if (mAdapter != null) {
            outstate.putSerializable(CURRENT_SELECTION, mAdapter.getResolvedState());
        }
    }

    public Query getSelectedQuery() {
        return this.selectedQueryItem;
    }

    public void showEvidenceView(Boolean isVisible){
        ((MainActivity)getActivity()).showPagingViewForEvidence(isVisible);
    }
    /**
     * Reports false when the send item reference has been dropped.
     */
    public Boolean isSendMenuVisible() {
        if (sendMenuItem != null) {
            return sendMenuItem.isVisible();
        }
        return false;
    }

    /**
     * Hides the send item and drops the reference, which has the same effect as choosing another
     * menu action.
     */
    public void clearSendMenuItem(){
        if(null != sendMenuItem){
            sendMenuItem.setVisible(false);
            sendMenuItem = null;
        }
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnPhysQueryDetailListInteractionListener {
        void onQuerySigned(Query query, ResolvedState state);
    }

    /**
     * Requires onCreateView to have run and a query argument, since the adapter and the query are
     * used without null checks. The query gets the adapter's current resolved state before the
     * listener is told. Afterwards the send item is disabled and hidden, so the same selection
     * cannot be sent twice from that item.
     */
    public void sendTapped() {
        logger.info("Query - " + selectedQueryItem.getQueryName() + " signed");
        ResolvedState resolvedState = mAdapter.getResolvedState();
        selectedQueryItem.setResolvedState(resolvedState);

        mListener.onQuerySigned(selectedQueryItem, resolvedState);
        if (null != sendMenuItem) {
            sendMenuItem.setEnabled(false);
            sendMenuItem.setVisible(false);
        }
    }
}
