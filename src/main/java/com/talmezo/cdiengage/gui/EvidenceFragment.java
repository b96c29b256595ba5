package com.talmezo.cdiengage.gui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.beans.Evidence;
import com.talmezo.cdiengage.beans.EvidenceCondition;
import com.talmezo.cdiengage.beans.EvidenceRequirement;
import com.talmezo.cdiengage.beans.Query;
import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.services.Requests360;
import com.talmezo.cdiengage.services.WebserviceRequestCompleted;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The evidence page of the query detail pager. It shows the evidence sheet of the query selected
 * in the pager's query page: the requirements that are not yet satisfied, each with its
 * conditions and requirement items.
 * <p/>
 * ViewPagerAdapter creates it without arguments, so the query is taken from the
 * PhysQueryDetailFragment in the same pager (same fragment manager and container), whose
 * arguments hold it under PhysQueryDetailFragment.SELECTED_QUERY.
 */
public class EvidenceFragment extends Fragment {

    private static final Logger logger = LoggerFactory.getLogger(EvidenceFragment.class);

    private LinearLayout evidenceContainer;
    private TextView messageView;

    /**
     * Identifies the sheet of the last request: visit root, evidence account and evidence id.
     */
    private String requestedKey = null;
    private boolean isLoading = false;
    /**
     * The parsed sheet for requestedKey, or null while loading or after a failure.
     */
    private Evidence evidence = null;
    private int messageRes = 0;

    public EvidenceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_evidence, container, false);
        evidenceContainer = view.findViewById(R.id.evidence_container);
        messageView = view.findViewById(R.id.evidence_message);
        return view;
    }

    /**
     * The pager resumes only the page on screen, so the sheet is loaded when the page is first
     * shown for a query and kept while the query stays the same.
     */
    @Override
    public void onResume() {
        super.onResume();

        Query query = findSelectedQuery();
        if (query == null || query.getVisitRoot().isEmpty() || query.getEvidenceAccount().isEmpty()
                || query.getEvidenceId().isEmpty()) {
            showMessage(R.string.evidence_none);
            return;
        }

        String key = query.getVisitRoot() + "/" + query.getEvidenceAccount() + "/" + query.getEvidenceId();
        if (key.equals(requestedKey)) {
            // Same query as before: show what was loaded, or keep waiting for it.
            showResult();
            return;
        }

        // Demo mode loads nothing from the network.
        if (PreferenceManager.getInstance().isInDemoMode()) {
            requestedKey = null;
            showMessage(R.string.evidence_demo_mode);
            return;
        }

        requestedKey = key;
        isLoading = true;
        evidence = null;
        messageRes = R.string.evidence_loading;
        showResult();
        logger.info("loading evidence for query " + query.getQueryId());
        Requests360.getEvidence(new EvidenceListener(key), query.getEvidenceAccount(),
                query.getVisitRoot(), query.getEvidenceId());
    }

    /**
     * The query page is the PhysQueryDetailFragment added to the same container. Its arguments
     * are read first, because ViewPagerAdapter.setQueryDetails sets them before that page has
     * reread them.
     */
    private Query findSelectedQuery() {
        if (!isAdded()) {
            return null;
        }
        for (Fragment fragment : getParentFragmentManager().getFragments()) {
            if (fragment instanceof PhysQueryDetailFragment && fragment.getId() == getId()) {
                Bundle args = fragment.getArguments();
                if (args != null && args.getSerializable(PhysQueryDetailFragment.SELECTED_QUERY) != null) {
                    return (Query) args.getSerializable(PhysQueryDetailFragment.SELECTED_QUERY);
                }
                return ((PhysQueryDetailFragment) fragment).getSelectedQuery();
            }
        }
        return null;
    }

    /**
     * Receives one evidence request. Answers for a sheet that is no longer the requested one are
     * ignored.
     */
    private class EvidenceListener implements WebserviceRequestCompleted {
        private final String key;

        EvidenceListener(String key) {
            this.key = key;
        }

        @Override
        public void onRequestCompleted(final JSONObject response) {
            Evidence parsed = null;
            try {
                parsed = new Evidence(response);
            } catch (Exception e) {
                logger.error("failed to parse evidence - " + e.getMessage());
            }
            deliver(parsed);
        }

        @Override
        public void onRequestFailed(VolleyError error) {
            logger.error("failed to fetch evidence : " + error.getMessage());
            deliver(null);
        }

        private void deliver(final Evidence parsed) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!key.equals(requestedKey)) {
                        return;
                    }
                    isLoading = false;
                    evidence = parsed;
                    messageRes = parsed == null ? R.string.evidence_failed : R.string.evidence_none;
                    showResult();
                }
            });
        }
    }

    private void showMessage(int resId) {
        messageRes = resId;
        evidence = null;
        showResult();
    }

    /**
     * Fills the page from the current state. Does nothing while the page has no view.
     */
    private void showResult() {
        if (getView() == null || evidenceContainer == null) {
            return;
        }
        evidenceContainer.removeAllViews();

        if (isLoading || evidence == null || !hasEntries(evidence)) {
            messageView.setText(isLoading ? R.string.evidence_loading : messageRes);
            messageView.setVisibility(View.VISIBLE);
            return;
        }
        messageView.setVisibility(View.GONE);

        HashMap<String, HashMap<String, List<EvidenceCondition>>> conditions = evidence.getConditions();
        HashMap<String, HashMap<String, List<EvidenceRequirement>>> requirements = evidence.getRequirements();

        // The parsed maps keep no order, so requirement names and keys are shown sorted.
        TreeSet<String> names = new TreeSet<>(conditions.keySet());
        names.addAll(requirements.keySet());

        for (String name : names) {
            addRow(name, null, true);

            Map<String, List<EvidenceCondition>> conditionMap = conditions.get(name);
            if (conditionMap != null && !conditionMap.isEmpty()) {
                addRow(getString(R.string.evidence_conditions), null, false);
                for (String key : sorted(conditionMap.keySet())) {
                    for (EvidenceCondition condition : conditionMap.get(key)) {
                        SpannableStringBuilder text = new SpannableStringBuilder();
                        appendLine(text, condition.getSectionTitle());
                        appendLine(text, documentLine(condition.getPhysicianName(), condition.getDocumentDate()));
                        appendEntries(text, condition.getBindingEntries());
                        addRow(key, text, false);
                    }
                }
            }

            Map<String, List<EvidenceRequirement>> requirementMap = requirements.get(name);
            if (requirementMap != null && !requirementMap.isEmpty()) {
                addRow(getString(R.string.evidence_requirements), null, false);
                for (String key : sorted(requirementMap.keySet())) {
                    for (EvidenceRequirement requirement : requirementMap.get(key)) {
                        SpannableStringBuilder text = new SpannableStringBuilder();
                        appendLine(text, requirement.getSectionTitle());
                        appendLine(text, requirement.getWorktype());
                        appendLine(text, documentLine(requirement.getPhysicianName(), requirement.getDocumentDate()));
                        appendEntries(text, requirement.getBindingEntries());
                        String title = requirement.getTitle() != null && !requirement.getTitle().isEmpty()
                                ? key + ": " + requirement.getTitle() : key;
                        addRow(title, text, false);
                    }
                }
            }
        }
    }

    private boolean hasEntries(Evidence sheet) {
        return !sheet.getConditions().isEmpty() || !sheet.getRequirements().isEmpty();
    }

    private List<String> sorted(Set<String> keys) {
        List<String> list = new ArrayList<>(keys);
        Collections.sort(list);
        return list;
    }

    /**
     * One row: a title and an optional text. A heading row shows its title larger.
     */
    private void addRow(String title, CharSequence text, boolean heading) {
        View row = LayoutInflater.from(evidenceContainer.getContext())
                .inflate(R.layout.evidence_row, evidenceContainer, false);
        TextView titleView = row.findViewById(R.id.evidence_row_title);
        TextView textView = row.findViewById(R.id.evidence_row_text);
        titleView.setText(title);
        if (heading) {
            titleView.setTextSize(18);
        }
        if (text != null && text.length() > 0) {
            textView.setText(text);
        } else {
            textView.setVisibility(View.GONE);
        }
        evidenceContainer.addView(row);
    }

    private String documentLine(String physicianName, Date documentDate) {
        StringBuilder line = new StringBuilder();
        if (physicianName != null) {
            line.append(physicianName);
        }
        if (documentDate != null) {
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            if (line.length() > 0) {
                line.append(", ");
            }
            line.append(dateFormat.format(documentDate));
        }
        return line.toString();
    }

    private void appendLine(SpannableStringBuilder text, String line) {
        if (line == null || line.isEmpty()) {
            return;
        }
        if (text.length() > 0) {
            text.append('\n');
        }
        text.append(line);
    }

    /**
     * Each binding entry goes on its own line; the entries bound to the requirement are bold.
     */
    private void appendEntries(SpannableStringBuilder text, List<HashMap<String, Boolean>> entries) {
        for (HashMap<String, Boolean> entry : entries) {
            for (Map.Entry<String, Boolean> content : entry.entrySet()) {
                if (content.getKey() == null || content.getKey().isEmpty()) {
                    continue;
                }
                if (text.length() > 0) {
                    text.append('\n');
                }
                int start = text.length();
                text.append(content.getKey());
                if (Boolean.TRUE.equals(content.getValue())) {
                    text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }
}
