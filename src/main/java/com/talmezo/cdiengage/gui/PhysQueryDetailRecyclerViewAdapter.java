/*
 * Shows one physician query as a fixed five-row list: a header with patient and visit details, the
 * instructions text, the answer options, the evidence and a disclaimer. The options row is built
 * once, when its view is created. Custom responses become radio buttons sorted by display order,
 * and an "other" button opens a bottom sheet of standard responses, which reports back through
 * selectedDismissOption. A choice made directly, through the sheet, or after the note dialog in
 * captureNote ends up in the shared resolvedState, and each step is reported through the
 * fragment's resolveOptionSelected. setOptionSelectionListener must be called before the options
 * row is created, because pre-checking a saved answer there already calls back into the fragment.
 */
package com.talmezo.cdiengage.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.beans.CustomResponse;
import com.talmezo.cdiengage.beans.Query;
import com.talmezo.cdiengage.beans.QueryPatient;
import com.talmezo.cdiengage.beans.StandardResponse;
import com.talmezo.cdiengage.common.PreferenceManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link RecyclerView.Adapter} that displays the details of a {@link Query}.
 */
public class PhysQueryDetailRecyclerViewAdapter extends RecyclerView.Adapter<PhysQueryDetailRecyclerViewAdapter.ViewHolder> {

    /**
     * View type constants, also returned as item ids; row position n maps to constant n + 1, so
     * position 2 is TYPE_QUERY_OPTIONS.
     */
    protected static final int TYPE_QUERY_HEADER = 1;
    protected static final int TYPE_QUERY_TEXT = 2;
    protected static final int TYPE_QUERY_OPTIONS = 3;
    protected static final int TYPE_QUERY_EVIDENCE = 4;
    protected static final int TYPE_QUERY_DISCLAIMER = 5;
    /**
     * The note dialog most recently built by captureNote; its TextWatcher reads this field rather
     * than a local, so it always acts on the latest dialog.
     */
    private AlertDialog dialog;
    /**
     * Trimmed note text from the last Done press. It is cleared on every check change and
     * prefilled from a saved note when captureNote opens.
     */
    private String providerComments;
    private TextView queryDetailTextView;
    /**
     * The answer being built. Null means nothing is chosen yet. It is seeded from the query's
     * saved state, replaced by each selection path, and read by the fragment through
     * getResolvedState.
     */
    private ResolvedState resolvedState = null;
    /**
     * The button checked most recently. Its text color is reset when another option takes over.
     * When it is the "other" button, its text is replaced by the chosen standard response title or
     * the typed note.
     */
    private RadioButton lastSelectedButton = null;
    /**
     * Marks the "other" button. Custom-response buttons carry their CustomResponse as tag instead,
     * so an instanceof String check tells the two kinds apart.
     */
    private String OTHER_BUTTON_TAG = "otherButtonTag";
    /**
     * Fragment-manager tag used to find an already added bottom sheet and remove it before showing
     * it again.
     */
    private String DISMISS_OPTION_BOTTOM_FRAGMENT_TAG = "bottom_frag_tag";
    private final PhysQueryDetailFragment.OnPhysQueryDetailListInteractionListener mListener;
    /**
     * Radio group of the options row, assigned when that row is created; the click listeners read
     * this field when they clear the check.
     */
    private RadioGroup group;
    /**
     * The query being displayed; every row reads from it, and the options row sorts its custom
     * responses in place.
     */
    private Query selectedQueryItem;
    /**
     * Fragment that receives resolveOptionSelected callbacks and supplies the fragment manager for
     * the bottom sheet.
     */
    private PhysQueryDetailFragment optionSelectionListner;

    /**
     * Constructor for the Physician Query Detail adapter
     *
     * @param query    Item for the Physician Query.
     * @param listener Listener for the Detail Recycler View.
     */
    public PhysQueryDetailRecyclerViewAdapter(Query query, PhysQueryDetailFragment.OnPhysQueryDetailListInteractionListener listener) {
        mListener = listener;
        selectedQueryItem = query;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // This view is only returned by the default case, for a view type outside the five
        // constants.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.physquery_detail_header_item, parent, false);
        // ColorStateList uses the first state set that matches. Any unchecked button therefore
        // takes the fixed opaque color, and a checked, enabled button takes white.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{

                        new int[]{-android.R.attr.state_checked}, // unchecked
                        new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, // unchecked

                        new int[]{android.R.attr.state_enabled, android.R.attr.state_checked} // checked
                },
                new int[]{

                        Color.argb(255, 29, 100, 96), // unchecked
                        Color.WHITE, Color.WHITE, // enabled
                }
        );

        // Only the options row does its setup here. The other rows get their data later in
        // onBindViewHolder.
        switch (viewType) {
            case TYPE_QUERY_HEADER:
                View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.physquery_detail_header_item, parent, false);
                return new ViewHolder(header);
            case TYPE_QUERY_TEXT:
                View textView = LayoutInflater.from(parent.getContext()).inflate(R.layout.physquery_detail_text_item, parent, false);
                queryDetailTextView = textView.findViewById(R.id.query_detail_textview);
                return new ViewHolder(textView);
            case TYPE_QUERY_OPTIONS:
                View optionsView = LayoutInflater.from(parent.getContext()).inflate(R.layout.physquery_detail_option_item, parent, false);
                // Kept in a field so the check-change and click listeners below can clear or
                // search this group.
                group = optionsView.findViewById(R.id.option_radio_group);
                // One LayoutParams instance is shared by every option: full width, wrapped height,
                // and a 12 dp bottom gap.
                RadioGroup.LayoutParams optionParams = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.FILL_PARENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT
                );
                optionParams.setMargins(0, 0, 0, pixelValue(12, optionsView));

                // Button whose custom response matches the saved answer; it is checked only after
                // the check-change listener is installed.
                RadioButton checked = null;

                // Shared by the check-change listener and the click listeners. Android runs the
                // check change before the click listener, so the flag lets onClick tell "this tap
                // just checked me" from "this tap hit an option that was already checked".
                AtomicBoolean checkChangedFired = new AtomicBoolean(false);


                // Collections.sort reorders the query's own list, so later reads of
                // getCustomResponses also see display order. With no custom responses, the row
                // holds at most the "other" button.
                if (selectedQueryItem != null && selectedQueryItem.getCustomResponses().size() > 0) {

                    // Sort custom responses by display order.
                    Collections.sort(selectedQueryItem.getCustomResponses(), new Comparator<CustomResponse>() {
                        @Override
                        public int compare(CustomResponse o1, CustomResponse o2) {
                            return o1.getDisplayOrder().compareTo(o2.getDisplayOrder());
                        }
                    });

                    CustomResponse selectedCustomResponse = null;

                    // Custom response of a previously saved answer, used to find which new button
                    // to pre-check.
                    if (selectedQueryItem.getResolvedState() != null) {
                        selectedCustomResponse = selectedQueryItem.getResolvedState().getCustomResponse();
                    }

                    for (CustomResponse customResponse : selectedQueryItem.getCustomResponses()) {
                        // One radio button per custom response, in display order. Its title is
                        // shown with markup and U+FFFD characters removed.
                        RadioButton button = new RadioButton(optionsView.getContext());
                        button.setText(customResponse.getTitle());
                        button.setText(removeHtml(customResponse.getTitle().replaceAll("\uFFFD", "")));

                        button.setTextColor(
                                button.getResources().getColor(
                                        R.color.solventum_primary,
                                        Resources.getSystem().newTheme())
                        );

                        // The CustomResponse itself is the tag. onCheckedChanged reads it back,
                        // and findViewWithTag uses it to locate the saved answer's button.
                        button.setTag(customResponse);
                        button.setBackground(optionsView.getResources().getDrawable(R.drawable.oval_option_button));
                        // 44 dp minimum height, converted to pixels through pixelValue.
                        button.setMinimumHeight(pixelValue(44, optionsView));

                        // Matched by id, not by object identity, because the saved response is a
                        // separate object from the list entry.
                        if (selectedCustomResponse != null && customResponse.getId().equals(selectedCustomResponse.getId())) {
                            checked = button;
                        }

                        button.setButtonTintList(colorStateList);

                        // A tap that just checked this button finds the flag set, clears it and
                        // stops. A tap on an already checked option fires no check change, so the
                        // group is cleared and the option is deselected.
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (checkChangedFired.get()) {
                                    checkChangedFired.set(false);
                                    return;
                                }
                                group.clearCheck();
                            }
                        });

                        group.addView(button, optionParams);
                    }
                }

                // Add other button
                RadioButton button = new RadioButton(optionsView.getContext());
                // The "other" button is built every time but is added to the group only when the
                // query has standard responses.
                button.setText(R.string.other_button);
                button.setBackground(optionsView.getResources().getDrawable(R.drawable.oval_option_button));
                button.setMinimumHeight(pixelValue(44, optionsView));
                button.setTag(OTHER_BUTTON_TAG);

                button.setTextColor(
                        optionsView.getResources().getColor(
                                R.color.solventum_primary,
                                Resources.getSystem().newTheme())
                );

                button.setButtonTintList(colorStateList);

                // A new bottom sheet is created for each options row. It holds the query's
                // standard responses and calls selectedDismissOption on this adapter when one is
                // picked.
                DismissOptionBottomFragment dismissOptionBottomFragment = DismissOptionBottomFragment.newInstance();
                dismissOptionBottomFragment.setOptionSelctionListner(this);
                dismissOptionBottomFragment.setStandardResponses(selectedQueryItem.getStandardReponses());


                // Seeds the answer from the query's saved state. The pre-check at the end of this
                // case may replace it through the listener.
                resolvedState = selectedQueryItem.getResolvedState();

                // In case, there is already a resolved state but it was the "other" option, we need to put this data in the option dismiss bottom sheet when it is checked
                if (resolvedState != null && resolvedState.getStandardResponse() != null) {
                    dismissOptionBottomFragment.setSelectedResponse(resolvedState.getStandardResponse());
                } else if (resolvedState != null && resolvedState.getCustomResponse() != null
                        && resolvedState.getCustomResponse().getTitle().toLowerCase().contains("create new note")) {
                    dismissOptionBottomFragment.setSelectedResponse(resolvedState.getStandardResponse());
                }

                // With no standard responses, there is nothing for the sheet to offer, so the
                // "other" button stays out of the group.
                if (selectedQueryItem.getStandardReponses() != null && selectedQueryItem.getStandardReponses().size() > 0) {
                    group.addView(button, optionParams);
                }

                // Central selection logic. Each change first discards the note and answer, then
                // rebuilds them according to the kind of button that was checked.
                group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // After clearCheck, checkedId is -1, no view matches, and the method
                        // returns with the answer already cleared.
                        final RadioButton radioButton = group.findViewById(checkedId);

                        providerComments = null;
                        resolvedState = null;

                        if (radioButton == null) {
                            return;
                        }

                        if (radioButton != null && radioButton.isChecked()) {
                            radioButton.setTextColor(Color.WHITE);

                            CustomResponse selectedResponse = null;

                            try {
                                // For the "other" button, the tag is a String, so the cast fails,
                                // the exception is swallowed, and selectedResponse stays null;
                                // that path never reads it.
                                selectedResponse = (CustomResponse) radioButton.getTag();
                            } catch (Exception e) {
                            }

                            // Set before any branch returns, so the click that follows this check
                            // change is ignored by the click listener.
                            checkChangedFired.set(true);

                            if (radioButton.getTag() instanceof String &&
                                    ((String) radioButton.getTag()).equalsIgnoreCase(OTHER_BUTTON_TAG)) {

                                // Any sheet already added under the same tag is removed first, so
                                // that showing the sheet again does not stack a second one.
                                if (optionSelectionListner.getParentFragmentManager().findFragmentByTag(DISMISS_OPTION_BOTTOM_FRAGMENT_TAG) != null) {
                                    DismissOptionBottomFragment fragmentAlreadyAdded = (DismissOptionBottomFragment) optionSelectionListner.getParentFragmentManager().findFragmentByTag(DISMISS_OPTION_BOTTOM_FRAGMENT_TAG);

                                    if (fragmentAlreadyAdded.isAdded()) {
                                        optionSelectionListner.getParentFragmentManager().beginTransaction().remove(fragmentAlreadyAdded).commit();
                                    }

                                    dismissOptionBottomFragment.show(optionSelectionListner.getParentFragmentManager(), DISMISS_OPTION_BOTTOM_FRAGMENT_TAG);
                                } else {
                                    dismissOptionBottomFragment.show(optionSelectionListner.getParentFragmentManager(), DISMISS_OPTION_BOTTOM_FRAGMENT_TAG);
                                }

                                // Reports the answer as incomplete. The sheet completes it later
                                // through selectedDismissOption.
                                optionSelectionListner.resolveOptionSelected(false);

                                // Both branches end with this button as lastSelectedButton. Only a
                                // different previous button gets its text color restored.
                                if (lastSelectedButton != null && lastSelectedButton != radioButton) {
                                    lastSelectedButton.setTextColor(lastSelectedButton.getResources().getColor(R.color.solventum_primary, Resources.getSystem().newTheme()));
                                    lastSelectedButton = radioButton;
                                } else {
                                    lastSelectedButton = radioButton;
                                }
                                return;
                            } else {

                                // We need to check if the user selected option has to collect a comment from the user
                                if ((radioButton.getText().toString().toLowerCase().contains("specify") || radioButton.getText().toString().toLowerCase().contains("please specify"))
                                        || (selectedResponse.getSubQuestion() != null && selectedResponse.getSubQuestion().length() > 0)) {

                                    // The answer is set only when the dialog's Done is pressed, so
                                    // this path returns before the completion report below.
                                    captureNote(radioButton, selectedResponse.getSubQuestion(), selectedResponse, null);
                                    // If "other" was selected before, its label is put back, since
                                    // it may be showing a standard response title or a note.
                                    updateOtherButtonState(lastSelectedButton);

                                    if (lastSelectedButton != null && lastSelectedButton != radioButton) {
                                        lastSelectedButton.setTextColor(lastSelectedButton.getResources().getColor(R.color.solventum_primary, Resources.getSystem().newTheme()));
                                        lastSelectedButton = radioButton;
                                    } else {
                                        lastSelectedButton = radioButton;
                                    }
                                    return;
                                } else {
                                    updateOtherButtonState(lastSelectedButton);
                                    // A plain custom response resolves at once. Its id goes in the
                                    // first slot, false marks it as a custom response, and there
                                    // is no text or note.
                                    resolvedState = new ResolvedState(selectedResponse.getId(), false, null, selectedResponse, null, null);
                                }
                            }

                            // Reached only for a custom response that needs no note; it reports
                            // the answer as complete.
                            optionSelectionListner.resolveOptionSelected(true);
                        } else {
                            optionSelectionListner.resolveOptionSelected(false);
                            resolvedState = null;
                            radioButton.setTextColor(radioButton.getResources().getColor(R.color.solventum_primary, Resources.getSystem().newTheme()));
                            radioButton.setButtonTintList(colorStateList);

                            if (radioButton.getTag() instanceof String &&
                                    ((String) radioButton.getTag()).equalsIgnoreCase(OTHER_BUTTON_TAG)) {
                                radioButton.setText(R.string.other_button);
                            }
                        }
                        // Same bookkeeping as in the early-return branches: the old button's color
                        // is restored and this button becomes lastSelectedButton.
                        if (lastSelectedButton != null && lastSelectedButton != radioButton) {
                            lastSelectedButton.setTextColor(lastSelectedButton.getResources().getColor(R.color.solventum_primary, Resources.getSystem().newTheme()));
                            lastSelectedButton = radioButton;
                        } else {
                            lastSelectedButton = radioButton;
                        }
                    }
                });

                // Checking the saved button here runs the listener above. That rebuilds
                // resolvedState and can open the note dialog, so the block below sees the state
                // the listener left.
                if (checked != null) {
                    checked.setChecked(true);
                }

                // A tap on the already checked "other" button clears the group and drops the
                // sheet's preselected response, so it opens empty next time.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (checkChangedFired.get()) {
                            checkChangedFired.set(false);
                            return;
                        }
                        group.clearCheck();
                        dismissOptionBottomFragment.setSelectedResponse(null);
                    }
                });

                // Pre-select resolved states, if applicable

                if (resolvedState != null) {

                    // A saved custom response selects its own button. A saved standard response
                    // selects "other", and checking "other" opens the sheet.
                    RadioButton resolvedRadioButton = null;

                    if (resolvedState.getCustomResponse() != null) {
                        CustomResponse customResponse = resolvedState.getCustomResponse();
                        // findViewWithTag compares tags with equals, so the match depends on
                        // CustomResponse equality with the list entry used as tag.
                        resolvedRadioButton =  group.findViewWithTag(customResponse);
                    } else {
                        if (resolvedState.getStandardResponse() != null) {
                            resolvedRadioButton =  group.findViewWithTag(OTHER_BUTTON_TAG);
                        }
                    }

                    if (resolvedRadioButton != null) {
                        resolvedRadioButton.setChecked(true);
                    }
                }

                // This holder looks up ids that do not exist in the options layout, so those
                // fields stay null.
                return new ViewHolder(optionsView);
            case TYPE_QUERY_EVIDENCE:
                View evidenceView = LayoutInflater.from(parent.getContext()).inflate(R.layout.phys_query_evidence_item, parent, false);
                // Evidence and disclaimer use subclasses of ViewHolder so that onBindViewHolder
                // can cast to them for their extra views.
                return new EvidenceViewHolder(evidenceView);

            case TYPE_QUERY_DISCLAIMER:
                View disclaimerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.phys_query_disclaimer_item, parent, false);
                return new DisclaimerViewHolder(disclaimerView);
            default:
                return new ViewHolder(view);
        }
    }

    /**
     * Puts the "other" button's label back when it was the last selected button.
     * selectedDismissOption and the Done handler overwrite that label.
     */
    private void updateOtherButtonState(RadioButton lastSelectedButton) {
        if (lastSelectedButton != null && lastSelectedButton.getTag() instanceof String &&
                ((String) lastSelectedButton.getTag()).equalsIgnoreCase(OTHER_BUTTON_TAG)) {
            lastSelectedButton.setText(R.string.other_button);
        }
    }

    /**
     * Strips markup from display text. Each complete tag becomes a space, so "a<br>b" becomes "a
     * b". An unclosed "<" is removed up to the end of its line. The first stray ">" is removed
     * along with the text before it on its line, so "b>Yes" becomes " Yes". "&nbsp;" and "&amp;"
     * both become a space, and U+FFFD characters are dropped.
     */
    private String removeHtml(String html) {
        String regex = "<(.*?)\\>";

        // Replace all the tags from the string
        // which matches the regex
        String noHTMLString = html.replaceAll(regex, " ");
        String regex2 = "<(.*?)\\\n";
        noHTMLString = noHTMLString.replaceAll(regex2, " ");
        String regex3 = "(.*?)\\>";
        // This step runs after both tag passes, so only a ">" with no "<" before it on its line is
        // left for it to match. It uses replaceFirst, so a later stray ">" is kept.
        noHTMLString = noHTMLString.replaceFirst(regex3, " ");

        noHTMLString = noHTMLString.replaceAll("&nbsp;", " ");
        noHTMLString = noHTMLString.replaceAll("&amp;", " ");

        noHTMLString = noHTMLString.replaceAll("\uFFFD", "");
        return noHTMLString;
    }

    /**
     * Called by the bottom sheet after "other" is checked. The tapped button's tag is a
     * StandardResponse, and lastSelectedButton is expected to be the "other" button.
     */
    public void selectedDismissOption(RadioButton radioButton) {

        if (radioButton == null) {
            return;
        }

        // The sheet's buttons carry StandardResponse tags. The null checks that follow cover a
        // button without one only at this line; the branch below reads getSubQuestion without a
        // check.
        StandardResponse standardResponse = (StandardResponse) radioButton.getTag();

        if (standardResponse != null && standardResponse.getTitle() != null) {
            // Shows the chosen response title on the "other" button in place of its label.
            lastSelectedButton.setText(standardResponse.getTitle());
        }

        // Reported before the branch. If a note dialog then opens and is cancelled, its Cancel
        // handler reports false again.
        optionSelectionListner.resolveOptionSelected(true);

        // These phrases, matched case-insensitively against the button text, or any non-null
        // sub-question, send the choice through the note dialog. Only "dismiss" together with "not
        // applicable" makes the note optional there.
        if (radioButton.getText().toString().toLowerCase().contains("create new note") ||
                radioButton.getText().toString().toLowerCase().contains("clinically unable to determine") ||
                radioButton.getText().toString().toLowerCase().contains("i will add my own diagnosis") ||
                (radioButton.getText().toString().toLowerCase().contains("dismiss") &&
                        radioButton.getText().toString().toLowerCase().contains("not applicable")) ||
                radioButton.getText().toString().toLowerCase().contains("other (please explain)") ||
                radioButton.getText().toString().toLowerCase().contains("send direct communication to cdi") ||
                (radioButton.getText().toString().toLowerCase().contains("disagree") &&
                        radioButton.getText().toString().toLowerCase().contains("not applicable")) || standardResponse.getSubQuestion() != null
                || radioButton.getText().toString().toLowerCase().contains("refer to clinical documentation")) {
            // updateOtherButtonState only changes the label when lastSelectedButton is the "other"
            // button, which it is on this path.
            updateOtherButtonState(lastSelectedButton);
            // The dialog label is the sub-question when it is non-empty; otherwise the button text
            // is repeated as the prompt.
            if (standardResponse.getSubQuestion() != null && standardResponse.getSubQuestion().length() > 0) {
                captureNote(radioButton, standardResponse.getSubQuestion(), null, standardResponse);
            } else {
                captureNote(radioButton, radioButton.getText().toString(), null, standardResponse);
            }
        } else {
            // A standard response without a note resolves at once. Its status goes first, true
            // marks it as a standard response, and the button text goes third.
            resolvedState = new ResolvedState(standardResponse.getStatus(), true, radioButton.getText().toString(), null, standardResponse, null);
        }
    }

    /**
     * Converts dp to pixels by display density, truncating. For example, 12 dp at density 2.625
     * gives 31.5, which is stored as 31.
     */
    private int pixelValue(int dp, View view) {
        return (int) (dp * view.getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Must be set before the options row is created, since listeners run there call into this
     * fragment.
     */
    protected void setOptionSelectionListener(PhysQueryDetailFragment listener) {
        this.optionSelectionListner = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The visit preference decides whether the header shows the encounter id or the MRN.
        PreferenceManager prefManager = PreferenceManager.getInstance();
        boolean showVisitPreference = prefManager.getShowVisitPreference();

        // Position 2 has no case because the options row is fully built in onCreateViewHolder.
        switch (position) {
            case 0:
                if (selectedQueryItem == null) return;

                holder.queryTitleView.setText(selectedQueryItem.getQueryName());
                QueryPatient patient = selectedQueryItem.getEncounter().getPatientObj();
                // Joins the name and age, so a patient "A B" aged "40" shows as "A B (40)".
                String patientStr = String.format("%s (%s)", patient.getPatientName(), patient.getAge());
                holder.patientNameView.setText(patientStr);

                holder.mrnView.setText(selectedQueryItem.getEncounter().getPatientObj().getMrn());

                holder.encounterView.setText(selectedQueryItem.getEncounter().getEncounterId());


                String admitDate = selectedQueryItem.getEncounter().getAdmitDate();
                holder.admitDateView.setText(admitDate);


                holder.querySentDate.setText(selectedQueryItem.getCreateDate());
                // Produces "Sent by " followed by the sender's display name.
                String sentby = String.format("%s %s", "Sent by", selectedQueryItem.getQuerySender().getAgentDisplayName());
                holder.agentNameView.setText(sentby);

                // The two identifiers are exclusive: true shows the encounter pair and hides the
                // MRN pair, and false does the reverse.
                if (showVisitPreference) {
                    holder.mrnView.setVisibility(View.GONE);
                    holder.mrnTitle.setVisibility(View.GONE);

                    holder.encounterView.setVisibility(View.VISIBLE);
                    holder.encounterTitle.setVisibility(View.VISIBLE);

                } else {
                    holder.encounterView.setVisibility(View.GONE);
                    holder.encounterTitle.setVisibility(View.GONE);

                    holder.mrnView.setVisibility(View.VISIBLE);
                    holder.mrnTitle.setVisibility(View.VISIBLE);
                }

                break;
            case 1:
                if (selectedQueryItem == null || selectedQueryItem.getQueryText() == null) return;

                // Instructions are shown as plain text with only U+FFFD characters removed; markup
                // is not stripped here.
                String queryInstructions = selectedQueryItem.getQueryInstructions().replaceAll("\uFFFD", "");
                holder.queryTextView.setText(queryInstructions);
                break;
            case 3:
                if (selectedQueryItem == null) return;

                // Length is read without a null check. An empty string hides the whole evidence
                // row.
                String queryEvidence = selectedQueryItem.getQueryEvidence();

                // check the evidence
                if (queryEvidence.length() == 0) {
                    // hide it
                    EvidenceViewHolder evidenceHolder = (EvidenceViewHolder) holder;
                    // The row's root view is hidden rather than removed, because the item count
                    // stays fixed at five.
                    View evidenceRoot = evidenceHolder.mView;
                    evidenceRoot.setVisibility(View.GONE);
                } else {

                    EvidenceViewHolder evidenceHolder = (EvidenceViewHolder) holder;
                    TextView evidenceBody = evidenceHolder.evidenceDetailView;
                    TextView evidenceHeader = evidenceHolder.evidenceHeaderView;

                    evidenceHeader.setText("Evidence");
                    evidenceBody.setText(removeHtml(queryEvidence));

                    // calculate view size based on relevant text
                    evidenceBody.measure(0, 0);
                    // measure(0, 0) passes unspecified specs, so the text view reports the height
                    // it wants without any width or height limit.
                    int viewHeight = evidenceBody.getMeasuredHeight();

                    // get the comment bar imageView
                    ImageView imageView = evidenceHolder.commentBarImageView;

                    // get the imageView Layout params and set height to match textView
                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    // The comment bar is sized to that measured height so that it runs alongside
                    // the evidence text.
                    params.height = viewHeight;
                    imageView.setLayoutParams(params);
                }

                break;
            case 4:
                if (selectedQueryItem == null) return;

                // U+FFFD is stripped here and again by removeHtml; markup is stripped before the
                // text is shown.
                String disclaimer = selectedQueryItem.getQueryDisclaimer().replaceAll("\uFFFD", "");
                DisclaimerViewHolder disclaimerHolder = (DisclaimerViewHolder) holder;
                disclaimerHolder.disclaimerTextView.setText(removeHtml(disclaimer));

                break;

        }
    }

    /**
     * Read by the fragment to get the answer; null means no complete selection.
     */
    public ResolvedState getResolvedState() {
        return resolvedState;
    }

    /**
     * Shows a modal note dialog. On Done it builds resolvedState from whichever response was
     * passed, the custom one or the standard one; the other argument is null. On Cancel it clears
     * resolvedState.
     */
    private void captureNote(RadioButton button, String title, CustomResponse customResponse, StandardResponse standardResponse) {

        LayoutInflater inflater = LayoutInflater.from(button.getContext());
        // Inflated without a parent, because the AlertDialog hosts the view.
        View dialogView = inflater.inflate(R.layout.reject_alert_dialog, null);

        // The default label from the layout is kept when no title is given.
        if (title != null && title.length() > 0) {
            TextView noteLabel = dialogView.findViewById(R.id.textView_reject_note_label);
            noteLabel.setText(title);

        }

        // Only a button whose text contains both "dismiss" and "not applicable" lets Done work
        // with an empty note.
        Boolean noteIsOptional = (button.getText().toString().toLowerCase().contains("dismiss") &&
                button.getText().toString().toLowerCase().contains("not applicable"));


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(button.getContext());
        alertDialogBuilder.setView(dialogView);

        // The watcher reads the dialog field, so that field must be assigned before any text
        // change, including the setText prefill below.
        final EditText userInput = dialogView.findViewById(R.id.editText_reject_note);
        userInput.setTypeface(Typeface.DEFAULT);
        userInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Keeps the Cancel text dark gray while typing.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An optional note leaves Done enabled whatever the text is.
                if (noteIsOptional) {
                    return;
                }
                // A required note enables Done only for non-blank text, so typing spaces keeps it
                // disabled and grayed.
                if (editable.toString().trim().length() == 0) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.LTGRAY);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY);
                }
            }
        });

        // The dialog can't be cancelled from outside, so it closes only through Done or Cancel,
        // and one of their handlers always runs.
        alertDialogBuilder
                .setCancelable(false).setPositiveButton("Done", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Surrounding whitespace is dropped, so a note made of spaces is stored as "".
                providerComments = userInput.getText().toString().trim();
                dialog.dismiss();

                // A custom response with a sub-question keeps its own status. A standard response
                // keeps its status. Anything else (a custom response that only asks for a note)
                // gets status -1 with its custom response, so the note is sent as its text.
                if (customResponse != null && customResponse.getSubQuestion() != null) {
                    resolvedState = new ResolvedState(customResponse.getStatus(), false, "", customResponse, null, providerComments);
                } else {
                    if (standardResponse != null) {
                        resolvedState = new ResolvedState(standardResponse.getStatus(), true, "", null, standardResponse, providerComments);
                    } else {
                        resolvedState = new ResolvedState(-1, false, "", customResponse, standardResponse, providerComments);
                    }
                }


                // A non-empty note replaces the "other" button's text. Without a note, the last
                // button shows the response title instead.
                if (providerComments != null && providerComments.length() > 0) {
                    //If they added provider comments, and they are on "other" option
                    if (lastSelectedButton != null && lastSelectedButton.getTag() instanceof String &&
                            ((String) lastSelectedButton.getTag()).equalsIgnoreCase(OTHER_BUTTON_TAG)) {
                        lastSelectedButton.setText(providerComments);
                    }
                } else if (standardResponse != null && standardResponse.getTitle() != null) {
                    lastSelectedButton.setText(standardResponse.getTitle());
                } else if (customResponse != null && customResponse.getTitle() != null) {
                    lastSelectedButton.setText(customResponse.getTitle());
                }

                // Reports completion after resolvedState has been rebuilt above.
                optionSelectionListner.resolveOptionSelected(true);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            // Cancel discards the answer and reports it as incomplete.
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                optionSelectionListner.resolveOptionSelected(false);
                resolvedState = null;
            }
        });

        // Buttons are adjusted after show(), once the dialog has created them.
        dialog = alertDialogBuilder.create();
        dialog.show();
        // A required note starts with Done disabled until the watcher sees non-blank text.
        if (noteIsOptional) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY);
        } else {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY);

        // A saved note on the query takes priority. Otherwise the note of the custom response in
        // the current answer is used, if there is one.
        if (selectedQueryItem.getResolvedState() != null) {
            providerComments = selectedQueryItem.getResolvedState().getCapturedNote();
        } else if (resolvedState != null && resolvedState.getCustomResponse() != null && resolvedState.getCustomResponse().getNote() != null) {
            providerComments = resolvedState.getCustomResponse().getNote();
        }

        // setText triggers the watcher first, then Done is enabled anyway. Any non-null prefill,
        // even "", leaves Done enabled.
        if (providerComments != null) {
            userInput.setText(providerComments);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }

    }

    /**
     * Replaces the answer from outside; it does not change which button is checked.
     */
    public void setResolvedState(ResolvedState resolvedState) {
        this.resolvedState = resolvedState;
    }

    @Override
    public int getItemCount() {
        // Always five rows, whatever the query holds; rows without data are hidden or left
        // unfilled when bound.
        return 5;
    }

    @Override
    public long getItemId(int position) {
        // Ids mirror the view types. Any position outside 0 to 4 gets id 0.
        switch (position) {
            case 0:
                return TYPE_QUERY_HEADER;
            case 1:
                return TYPE_QUERY_TEXT;
            case 2:
                return TYPE_QUERY_OPTIONS;
            case 3:
                return TYPE_QUERY_EVIDENCE;
            case 4:
                return TYPE_QUERY_DISCLAIMER;
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 matches no constant, so onCreateViewHolder's default case would give such a
        // position the header layout.
        switch (position) {
            case 0:
                return TYPE_QUERY_HEADER;
            case 1:
                return TYPE_QUERY_TEXT;
            case 2:
                return TYPE_QUERY_OPTIONS;
            case 3:
                return TYPE_QUERY_EVIDENCE;
            case 4:
                return TYPE_QUERY_DISCLAIMER;
        }
        return 0;
    }

    /**
     * One holder for every layout. It looks up all header and text ids, and ids missing from the
     * inflated layout leave their fields null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView queryTitleView;
        public final TextView patientNameView;
        public final TextView mrnView;
        public final TextView encounterView;
        public final TextView admitDateView;
        public final TextView agentNameView;
        public final TextView querySentDate;
        public final TextView queryTextView;
        public final TextView mrnTitle;
        public final TextView encounterTitle;

        /**
         * Always null; evidence views are held by EvidenceViewHolder.
         */
        public final TextView evidenceTextView = null;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            // Only the header layout holds most of these ids, and the text layout holds
            // query_detail_textview.
            queryTitleView = view.findViewById(R.id.query_detail_label);
            patientNameView = view.findViewById(R.id.patient_name_detail_textValue);
            mrnView = view.findViewById(R.id.mrn_detail_text_value);
            encounterView = view.findViewById(R.id.visit_detail_text_value);
            agentNameView = view.findViewById(R.id.sender_detail);
            querySentDate = view.findViewById(R.id.send_date_detail);
            queryTextView = view.findViewById(R.id.query_detail_textview);
            admitDateView = view.findViewById(R.id.admit_text_value);
            mrnTitle = view.findViewById(R.id.mrn_detail_text_view);
            encounterTitle = view.findViewById(R.id.visit_detail_text_view);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + queryTitleView.getText() + patientNameView.getText() + "'";
        }
    }

    /**
     * The parent constructor also runs its lookups on the disclaimer layout. mView here refers to
     * the same view as the parent's mView.
     */
    public class DisclaimerViewHolder extends PhysQueryDetailRecyclerViewAdapter.ViewHolder {
        public final View mView;
        public final TextView disclaimerTextView;

        public DisclaimerViewHolder(View view) {
            super(view);
            mView = view;
            disclaimerTextView = view.findViewById(R.id.query_disclaimer_textview);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + disclaimerTextView.getText() + "'";
        }
    }

    /**
     * Holds the evidence header, the body and the comment bar image whose height onBindViewHolder
     * sets to match the body.
     */
    public class EvidenceViewHolder extends PhysQueryDetailRecyclerViewAdapter.ViewHolder {
        public final View mView;
        public final TextView evidenceHeaderView;
        public final TextView evidenceDetailView;
        public final ImageView commentBarImageView;

        public EvidenceViewHolder(View view) {
            super(view);
            mView = view;
            evidenceHeaderView = view.findViewById(R.id.evidence_header);
            evidenceDetailView = view.findViewById(R.id.evidence_body);
            commentBarImageView = view.findViewById(R.id.comment_bar);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + evidenceHeaderView.getText() + evidenceDetailView.getText() + "'";
        }
    }
}
