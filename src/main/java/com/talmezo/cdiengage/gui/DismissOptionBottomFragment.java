package com.talmezo.cdiengage.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.beans.StandardResponse;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bottom sheet listing the query's standard responses (the reasons for dismissing it) as radio
 * buttons. Picking one hands the button, tagged with its StandardResponse, to the detail adapter
 * and closes the sheet.
 */
public class DismissOptionBottomFragment extends BottomSheetDialogFragment {

    private static final Logger logger = LoggerFactory.getLogger(DismissOptionBottomFragment.class);

    private PhysQueryDetailRecyclerViewAdapter optionSelectionListner = null;
    private List<StandardResponse> standardResponses = new ArrayList<>();
    /**
     * The response shown checked when the sheet opens; null checks none. Matched by id.
     */
    private StandardResponse selectedResponse = null;

    public DismissOptionBottomFragment() {
    }

    public static DismissOptionBottomFragment newInstance() {
        return new DismissOptionBottomFragment();
    }

    public void setOptionSelctionListner(PhysQueryDetailRecyclerViewAdapter listener) {
        optionSelectionListner = listener;
    }

    public void setStandardResponses(List<StandardResponse> responses) {
        standardResponses = responses != null ? responses : new ArrayList<StandardResponse>();
    }

    public void setSelectedResponse(StandardResponse response) {
        selectedResponse = response;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dismiss_option_bottom, container, false);
        RadioGroup group = view.findViewById(R.id.dismiss_option_group);

        // The buttons are rebuilt on every showing, so the sheet always lists the current
        // responses and selection.
        for (StandardResponse response : standardResponses) {
            RadioButton button = new RadioButton(group.getContext());
            button.setText(response.getTitle());
            button.setTag(response);
            group.addView(button, new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));

            // Checked before the click listener exists, so pre-selecting reports nothing.
            if (selectedResponse != null && selectedResponse.getId() != null
                    && selectedResponse.getId().equals(response.getId())) {
                button.setChecked(true);
            }

            // A click, rather than a check change, also reports a tap on the response that is
            // already checked.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioButton picked = (RadioButton) v;
                    selectedResponse = (StandardResponse) picked.getTag();
                    logger.info("dismiss option picked");
                    if (optionSelectionListner != null) {
                        optionSelectionListner.selectedDismissOption(picked);
                    }
                    dismiss();
                }
            });
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A sheet recreated by the fragment manager (after a configuration change) has lost its
        // adapter and responses, so it closes instead of showing an empty list.
        if (optionSelectionListner == null) {
            dismissAllowingStateLoss();
        }
    }
}
