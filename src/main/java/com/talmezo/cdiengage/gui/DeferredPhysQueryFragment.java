/*
 * Shows deferred queries in a RecyclerView backed by DeferredQueryRecyclerViewAdapter, with a
 * placeholder layout for the empty case. Query lists arrive through setQueries once the view
 * exists; row taps go to the host's OnPhysQueryListInteractionListener, and undo-defer taps come
 * back to this fragment, which registers itself as the adapter's OnDeferActionCallback.
 */
package com.talmezo.cdiengage.gui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.beans.Query;

import java.util.ArrayList;
import java.util.List;

public class DeferredPhysQueryFragment extends PhysQueryFragment implements OnDeferActionCallback{

    private RecyclerView mRecyclerView = null;

    /**
     * Stays 1 here, so onCreateView always picks the linear layout manager.
     */
    private int mColumnCount = 1;
    private OnPhysQueryListInteractionListener mListener;
    private DeferredQueryRecyclerViewAdapter adapter = null;
    private List<Query> queries = new ArrayList<>();
    private LinearLayout placeholderView;
    /**
     * Must be called after onCreateView, since adapter and placeholderView are null before it. The
     * adapter copies the list; an empty list shows the placeholder with the no-query message, and
     * the placeholder's progress bar is hidden in both cases.
     */
    @Override
    public void setQueries(List<Query> queries) {
        this.queries = queries;
        adapter.setupAdapter(queries);

        if(queries.size()>0)
        {
            placeholderView.setVisibility(View.GONE);
        }
        else
        {
            placeholderView.setVisibility(View.VISIBLE);
            TextView placeholderText = placeholderView.findViewById(R.id.placeholder_text);
            placeholderText.setText(R.string.no_query_to_show);
        }
        View placeHolderProgress = placeholderView.findViewById(R.id.placeholder_progressbar);
        placeHolderProgress.setVisibility(View.GONE);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_deferred_phys_queries, container, false);
        Context context = view.getContext();
        mRecyclerView = view.findViewById(R.id.deferred_query_list);
        if (mColumnCount <= 1) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            mRecyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // Built with the listener captured in onAttach, which runs before onCreateView, and seeded
        // with the queries already held, which start as an empty list.
        adapter = new DeferredQueryRecyclerViewAdapter(mListener);
        adapter.setupAdapter(queries);
        adapter.setDeferActionCallBack(this);
        mRecyclerView.setAdapter(adapter);

        placeholderView = view.findViewById(R.id.placeholderLayout);
        // Only the non-empty case is handled here; with no queries the placeholder keeps its
        // inflated state until setQueries runs.
        if(queries.size()>0)
        {
            placeholderView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.deferred_queries);
        // Rebinds every row from the adapter's current copy each time the fragment returns to the
        // foreground.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPhysQueryListInteractionListener) {
            mListener = (OnPhysQueryListInteractionListener) context;
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    /**
     * Re-registers this fragment on the adapter; onCreateView already does so, and calling this
     * before the view exists would throw on the null adapter.
     */
    public void setDeferActionCallBack() {
        adapter.setDeferActionCallBack(this);
    }

    protected void showQueryDetail(Query query) {
        mListener.onListFragmentInteraction(query);
    }
}
