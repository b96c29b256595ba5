/*
 * Binds physician queries to card rows in a RecyclerView. setupAdapter copies the list it is given
 * and reorders it: post-discharge queries come first, and each group is ordered by patient name
 * and then by create date. It then redraws. onBindViewHolder fills each card from the query's
 * encounter and patient, and decides which fields to show. The show-visit preference picks either
 * the encounter id or the MRN. Whether the query is post-discharge picks either the discharge date
 * or the admit date. Taps on the card or its view button pass the bound query to the listener
 * given to the constructor. Holders are reused, so each bind sets the visibility of every view it
 * toggles.
 */
package com.talmezo.cdiengage.gui;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.beans.Query;
import com.talmezo.cdiengage.common.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActiveQueryRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the bound query when either the card or its view button is tapped.
     */
    private final PhysQueryFragment.OnPhysQueryListInteractionListener mListener;
    private List<Query> mQueries = new ArrayList<>();
    private OnDeferActionCallback mOnDeferActionCallback;
    private ResolvedState state = null;

    public ActiveQueryRecyclerViewAdapter(PhysQueryFragment.OnPhysQueryListInteractionListener listener) {
        mListener = listener;
    }

    public void setupAdapter(List<Query> queries){
        // Copying the list means sorting never reorders the caller's list; queries must be
        // non-null.
        mQueries = new ArrayList<>(queries);
        sortQueries();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.physquery_item, parent, false);
        // Every row uses the same item layout, so there is a single view type.
        return new ViewHolderItem(view);
    }

    // Post-discharge queries first, each group sorted separately
    private void sortQueries() {
        List<Query> pdqQueries = new ArrayList<>();
        List<Query> nonpdqQueries = new ArrayList<>();
        List<Query> allQueries = new ArrayList<>();
        for (Query q: mQueries) {
            if (q.getPostDischargeQuery()) {
                pdqQueries.add(q);
            } else {
                nonpdqQueries.add(q);
            }
        }

        sortQueryArray(pdqQueries);
        sortQueryArray(nonpdqQueries);

        // For example, Zed (post-discharge), Amy and Bob (post-discharge) end up in the order Bob,
        // Zed, Amy.
        allQueries.addAll(pdqQueries);
        allQueries.addAll(nonpdqQueries);
        mQueries = new ArrayList<>(allQueries);
    }

    /**
     * The first sort is case-sensitive by patient name. The second decides the final order. Names
     * equal ignoring case, for example "Smith" and "smith", are ordered by create date. Other
     * names are compared ignoring case too, which keeps the order consistent. Dates are compared
     * as strings, so the order is chronological only if the date format sorts lexically.
     */
    private void sortQueryArray(List<Query> queries) {
        Collections.sort(queries, new Comparator<Query>() {
            @Override
            public int compare(Query o1, Query o2) {
                // Each query's encounter, patient and patient name must be non-null, or this
                // comparison throws.
                return o1.getEncounter().getPatientObj().getPatientName().compareTo(o2.getEncounter().getPatientObj().getPatientName());
            }
        });

        Collections.sort(queries, new Comparator<Query>() {
            @Override
            public int compare(Query o1, Query o2) {
                if (o1.getEncounter().getPatientObj().getPatientName().equalsIgnoreCase(o2.getEncounter().getPatientObj().getPatientName())) {
                    // When names tie, the earlier create-date string comes first.
                    return o1.getCreateDate().compareTo(o2.getCreateDate());
                }
                return o1.getEncounter().getPatientObj().getPatientName().compareToIgnoreCase(o2.getEncounter().getPatientObj().getPatientName());
            }
        });
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ViewHolderItem itemViewHolder = (ViewHolderItem)holder;
        // The bound query is stored on the holder, and the click listeners read it at tap time, so
        // they always act on the row's current item.
        itemViewHolder.queryItem = mQueries.get(position);
        itemViewHolder.queryNameView.setText(itemViewHolder.queryItem.getQueryName());

        String pName = itemViewHolder.queryItem.getEncounter().getPatientObj().getPatientName();
        itemViewHolder.pNameView.setText(pName);

        itemViewHolder.mrnView.setText(itemViewHolder.queryItem.getEncounter().getPatientObj().getMrn());
        // The sent date is filled in even though the holder hides its views when it is created.
        itemViewHolder.sentOnView.setText(itemViewHolder.queryItem.getCreateDate());
        itemViewHolder.ageView.setText(itemViewHolder.queryItem.getEncounter().getPatientObj().getAge());
        itemViewHolder.encounterView.setText(itemViewHolder.queryItem.getEncounter().getEncounterId());

        // An empty admit date hides the admit-date value and its label; any other shows them, as a
        // recycled holder may still have them hidden.
        if (itemViewHolder.queryItem.getEncounter().getAdmitDate().length() == 0) {
            itemViewHolder.admitDateView.setVisibility(View.GONE);
            itemViewHolder.admitDateLabel.setVisibility(View.GONE);
        } else {
            itemViewHolder.admitDateView.setVisibility(View.VISIBLE);
            itemViewHolder.admitDateLabel.setVisibility(View.VISIBLE);
        }

        // The preference is read on every bind, so a change shows once rows are rebound.
        if (PreferenceManager.getInstance().getShowVisitPreference()) {

            itemViewHolder.mrnView.setVisibility(View.GONE);
            itemViewHolder.mrnTitle.setVisibility(View.GONE);

            itemViewHolder.encounterView.setVisibility(View.VISIBLE);
            itemViewHolder.encounterTitle.setVisibility(View.VISIBLE);
        }else {
            itemViewHolder.encounterView.setVisibility(View.GONE);
            itemViewHolder.encounterTitle.setVisibility(View.GONE);

            itemViewHolder.mrnView.setVisibility(View.VISIBLE);
            itemViewHolder.mrnTitle.setVisibility(View.VISIBLE);
        }

        // getAdmitDate() must be non-null, as its length is also read above.
        itemViewHolder.admitDateView.setText(itemViewHolder.queryItem.getEncounter().getAdmitDate());
        // Every bind installs new listeners, replacing those from the holder's previous item.
        itemViewHolder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onListFragmentInteraction(itemViewHolder.queryItem);
            }
        });
        // The button's colours are swapped while pressed. Down and move give white text on the
        // primary colour; up and cancel restore primary text on white. The colour is resolved
        // against a fresh theme from the system resources.
        itemViewHolder.viewButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Button button = (Button) view;
                        button.setTextColor(Color.WHITE);
                        button.setBackgroundColor(view.getResources().getColor(R.color.solventum_primary, Resources.getSystem().newTheme()));
                        break;
                    case MotionEvent.ACTION_UP:
                        button = (Button) view;
                        button.setTextColor(view.getResources().getColor(R.color.solventum_primary, Resources.getSystem().newTheme()));
                        button.setBackgroundColor(Color.WHITE);
                        break;
                    case MotionEvent.ACTION_CANCEL: {
                        button = (Button) view;
                        button.setTextColor(view.getResources().getColor(R.color.solventum_primary, Resources.getSystem().newTheme()));
                        button.setBackgroundColor(Color.WHITE);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                        button = (Button) view;
                        button.setBackgroundColor(view.getResources().getColor(R.color.solventum_primary, Resources.getSystem().newTheme()));
                        button.setTextColor(Color.WHITE);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the click listener above still
                // fires.
                return false;
            }
        });

        itemViewHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card tap checks for a null listener; the view-button tap does not.
                if (null != mListener) {
                    mListener.onListFragmentInteraction(itemViewHolder.queryItem);
                }
            }
        });

        // Both discharge views are reset to hidden first because the holder may come from a
        // post-discharge row.
        itemViewHolder.dischargedDateView.setVisibility(View.GONE);
        itemViewHolder.dischargedDateValue.setVisibility(View.GONE);
        if (itemViewHolder.queryItem.getPostDischargeQuery()) {
            itemViewHolder.dischargedDateView.setVisibility(View.VISIBLE);
            itemViewHolder.dischargedDateValue.setVisibility(View.VISIBLE);
            itemViewHolder.dischargedDateValue.setText(itemViewHolder.queryItem.getEncounter().getDischargeDate());
            // This runs after the admit-date block, so for post-discharge queries it overrides
            // that block and hides the admit date.
            itemViewHolder.admitDateLabel.setVisibility(View.GONE);
            itemViewHolder.admitDateView.setVisibility(View.GONE);
        }
    }

    public void setDeferActionCallBack(OnDeferActionCallback callback){
        mOnDeferActionCallback = callback;
    }

    @Override
    public int getItemCount() {
        return mQueries.size();
    }

    /**
     * Looks up every row view once, when the holder is created, so binding does not search the
     * layout again.
     */
    public class ViewHolderItem extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView queryNameView;
        public final TextView pNameView;
        public final TextView ageView;
        public final TextView sentOnView;
        public final TextView sentOnViewLabel;
        public final TextView mrnView;
        public final Button viewButton;
        public final TextView encounterView;
        public final TextView admitDateView;
        public final TextView admitDateLabel;
        public final TextView mrnTitle;
        public final TextView encounterTitle;
        public final TextView dischargedDateView;
        public final TextView dischargedDateValue;
        public final Button deferButton = null;
        /**
         * Reassigned on every bind and read by the row's click listeners.
         */
        public Query queryItem;


        public ViewHolderItem(View view) {
            super(view);
            mView = view;
            queryNameView = view.findViewById(R.id.query_item_label);

            pNameView = view.findViewById(R.id.patient_name_text_value);
            ageView = view.findViewById(R.id.age_text_value);
            sentOnView = view.findViewById(R.id.sent_text_value);
            sentOnViewLabel = view.findViewById(R.id.sent_text_view);
            // The sent-date views are hidden here once; no bind in this adapter shows them again.
            sentOnView.setVisibility(View.GONE);
            sentOnViewLabel.setVisibility(View.GONE);
            mrnView  = view.findViewById(R.id.mrn_text_value);
            viewButton = view.findViewById(R.id.view_query_button);
            encounterView = view.findViewById(R.id.encounter_text_value);
            admitDateView  = view.findViewById(R.id.admit_text_value);
            admitDateLabel  = view.findViewById(R.id.admit_text_view);

            mrnTitle  = view.findViewById(R.id.mrn_text_view);
            encounterTitle = view.findViewById(R.id.encounter_text_view);
            dischargedDateView = view.findViewById(R.id.discharged_text_view);
            dischargedDateValue = view.findViewById(R.id.discharged_text_value);
        }

        @Override
        public String toString() {
            // The text includes the sent date even though its view is hidden.
            return super.toString()
                    + " '" + queryNameView.getText() + "," + pNameView.getText() + "," + ageView.getText()
                    + "," + sentOnView.getText()+ "," + mrnView.getText() + "'";
        }
    }
}
