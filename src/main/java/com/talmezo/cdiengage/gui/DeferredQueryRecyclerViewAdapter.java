/*
 * Binds deferred queries into physquery_item rows, relabelling the defer button as undo. The
 * adapter keeps its own copy of the list set by setupAdapter; row and view-button taps report the
 * bound Query to the list listener, while undo taps go to the OnDeferActionCallback, which must be
 * registered with setDeferActionCallBack before any undo tap.
 */
package com.talmezo.cdiengage.gui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.beans.Query;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for showing deferred queries
 */
public class DeferredQueryRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Query> mQueries = new ArrayList<Query>();
    private final PhysQueryFragment.OnPhysQueryListInteractionListener mListener;
    private OnDeferActionCallback mOnDeferActionCallback;

    private ResolvedState state = null;

    public DeferredQueryRecyclerViewAdapter(PhysQueryFragment.OnPhysQueryListInteractionListener listener) {
         mListener = listener;

    }

    /**
     * Copies the list, so later changes to the caller's list show only after the next call, and
     * redraws all rows.
     */
    public void setupAdapter(List<Query> queries){
        mQueries = new ArrayList<Query>(queries);
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.physquery_item, parent, false);

        return new ViewHolderItem(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only creates ViewHolderItem. Patient fields
        // are read through getEncounter().getPatientObj(), so each query must carry an encounter
        // with a patient or binding throws.
        final ViewHolderItem itemViewHolder = ((ViewHolderItem)viewHolder);
        itemViewHolder.queryItem = mQueries.get(position);
        itemViewHolder.queryNameView.setText(itemViewHolder.queryItem.getQueryName());
        itemViewHolder.pNameView.setText(itemViewHolder.queryItem.getEncounter().getPatientObj().getPatientName());
        itemViewHolder.mrnView.setText(itemViewHolder.queryItem.getEncounter().getPatientObj().getMrn());
        itemViewHolder.sentOnView.setText(itemViewHolder.queryItem.getCreateDate());
        itemViewHolder.ageView.setText(itemViewHolder.queryItem.getEncounter().getPatientObj().getAge());

        //set the defer button to show undo instead
        itemViewHolder.deferButton.setText(R.string.undo_defer);

        // Press feedback: light gray (RGB 230, 230, 230) on down, transparent on up or cancel.
        // Returning false leaves the event unconsumed so the button's click listener still fires.
        View.OnTouchListener touchListener = new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(Color.argb(255, 230, 230, 230));
                }else if(event.getAction() == MotionEvent.ACTION_UP||event.getAction() == MotionEvent.ACTION_CANCEL){
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
                return false;
            }
        };

        itemViewHolder.viewButton.setOnTouchListener(touchListener);
        itemViewHolder.deferButton.setOnTouchListener(touchListener);
        // Listeners are replaced on every bind and read queryItem from the holder when clicked, so
        // a recycled row reports the query it currently shows.
        itemViewHolder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onListFragmentInteraction(itemViewHolder.queryItem);
            }
        });

        itemViewHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(itemViewHolder.queryItem);
                }
            }
        });

        itemViewHolder.deferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the query to the callback; the adapter does not remove it itself, so the
                // rows change only when setupAdapter is called again.
                mOnDeferActionCallback.undoDefer(itemViewHolder.queryItem);
            }
        });
    }

    public void setDeferActionCallBack(OnDeferActionCallback callBack){
        mOnDeferActionCallback = callBack;
    }

    @Override
    public int getItemCount() {
        return mQueries.size();
    }

    /**
     * Holds the row's views and the Query last bound to it; queryItem is public and mutable
     * because onBindViewHolder replaces it whenever the holder is reused.
     */
    public class ViewHolderItem extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView queryNameView;
        public final TextView pNameView;
        public final TextView sentOnView;
        public final TextView mrnView;
        public final TextView ageView;
        public Query queryItem;
        public final Button viewButton;
        public final Button deferButton;

        public ViewHolderItem(View view) {
            super(view);
            mView = view;
            queryNameView = view.findViewById(R.id.query_item_label);
            pNameView = view.findViewById(R.id.patient_name_text_value);
            sentOnView = view.findViewById(R.id.sent_text_value);
            mrnView = view.findViewById(R.id.mrn_text_value);
            ageView = view.findViewById(R.id.age_text_value);
            viewButton = view.findViewById(R.id.view_query_button);
            deferButton = view.findViewById(R.id.defer_query_button);
            // Forced visible regardless of the layout's default, and onBindViewHolder then
            // relabels it as undo.
            deferButton.setVisibility(View.VISIBLE);
        }

        @Override
        public String toString() {
            // Combines the base description with query name, patient name, sent date and MRN; age
            // is not included.
            return super.toString() + " '" + queryNameView.getText() + "," + pNameView.getText()+","+sentOnView.getText()+","+mrnView.getText()+"'";
        }
    }
}
