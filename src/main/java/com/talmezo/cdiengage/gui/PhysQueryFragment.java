/*
 * Loads a physician's query list from a web service, or from a bundled JSON resource in demo mode.
 * It filters and classifies the entries, then hands the active and deferred lists to MainActivity
 * for display and for the badge count. Results arrive through onRequestCompleted and
 * onRequestFailed, which clear the loading flag and post UI updates to the main looper. Signing
 * goes through setSelectedQuerySigned, which removes the query locally and shows an undo snackbar;
 * the resolve request is sent only when the snackbar closes without undo, while deferring signs at
 * once. The three lists and the selected query are state shared across all these callbacks.
 */
package com.talmezo.cdiengage.gui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.MainActivity;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.beans.LoginUser;
import com.talmezo.cdiengage.beans.Query;
import com.talmezo.cdiengage.beans.UserLoginProfile;
import com.talmezo.cdiengage.common.Connections;
import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.services.GetQueriesRequest;
import com.talmezo.cdiengage.services.Requests360;
import com.talmezo.cdiengage.services.Resolve360QueryRequest;
import com.talmezo.cdiengage.services.ResolveQueryRequest;
import com.talmezo.cdiengage.services.WebserviceRequestCompleted;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhysQueryFragment extends Fragment implements OnDeferActionCallback, WebserviceRequestCompleted {

    private static final Logger logger = LoggerFactory.getLogger(PhysQueryFragment.class);

    /**
     * Active queries. They are rebuilt on each fetch and shown in the active fragment, and the
     * list's size is the badge count.
     */
    private List<Query> queries = new ArrayList<>();
    /**
     * Queries moved here by deferredQuery; the list is cleared at the start of every parse.
     */
    private List<Query> deferredQueries = new ArrayList<>();
    /**
     * Active queries the user has signed. They are kept across fetches so that a refetch still
     * reporting them as ready does not list them again; Undo removes an entry.
     */
    private List<Query> resolvedQueries = new ArrayList<>();
    private ActivePhyQueryFragment mActivePhyQueryFragment = null;
    private DeferredPhysQueryFragment mDeferredPhysQueryFragment = null;
    private ResolvedState mResolvedState = null;
    private Query selectedQuery = null;
    /**
     * Set by the snackbar's Undo action and read in onDismissed to skip the sign request once.
     */
    private boolean undoSign = false;
    private MainActivity mainActivity = null;

    Runnable runnableCode = null;
    /**
     * Created on the thread that builds the fragment; runnableCode callbacks are removed from it
     * on a 401 or 403.
     */
    Handler handler = new Handler();

    /**
     * True while a 360 fetch is in flight. It stops loadQueryData from starting a second request,
     * and both result callbacks clear it.
     */
    private boolean isLoadingQuery = false;

    RequestQueue requestQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The queue lives as long as the fragment: it is started here and stopped in onDestroy.
        requestQueue = Volley.newRequestQueue(getContext());
        requestQueue.start();

        // Get the instance of the main activity
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        logger.info("PhysQuery attached");
    }

    @Override
    public void onStart() {
        super.onStart();

        logger.info("PhysQuery started");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume unless a fetch is already running.
        if(!isLoadingQuery) {
            loadQueryData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hands the active fragment an empty list while paused; the real list is pushed again
        // after the next load.
        setQueries(new ArrayList<Query>());
    }

    /**
     * Notifies the fragment that data is retrieved successfully.
     */
    @Override
    public void onRequestCompleted(JSONObject response) {

        try {
            isLoadingQuery = false;

            // The result type is picked by boolean flags in the response. A response with neither
            // flag, or with a non-boolean value, falls to the else branch, which clears the active
            // list.
            if(response.optBoolean("GetQueriesResponse")) {

                List<Query> result = handleGetQueriesResponse(response);

                // handleGetQueriesResponse returns the queries field itself, so the posted block
                // reads the same lists it just filled.
                if (result != null) {
                    logger.info("Got queries back");

                    // have to do this so we can update UI related stuff, which main activity will take care of
                    new Handler(getActivity().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            mainActivity.updateActiveQueryFragment(queries);
                            mainActivity.updateBadgeCount(queries.size());
                            mainActivity.updateDeferredQueryFragment(deferredQueries);
                            mainActivity.hideLoadingDialog();
                        }
                    });
                }

            } else if (response.optBoolean("ResolveQueryResponse")) {

                logger.info("Got query response back");
                handleResolveQueryResponse(response);

            } else {

                logger.error("No queries received");
                queries.clear();

                mainActivity.updateActiveQueryFragment(queries);
                mainActivity.updateBadgeCount(queries.size());
                mainActivity.updateDeferredQueryFragment(deferredQueries);
                mainActivity.hideLoadingDialog();
            }

        } catch (Exception ex) {

            // Any exception thrown above, including getActivity() being null when the fragment is
            // detached, ends like an empty response: the active list is cleared, the deferred list
            // is kept and the loading dialog is hidden.
            logger.error("No queries received - " + ex.getMessage());
            queries.clear();

            mainActivity.updateActiveQueryFragment(queries);
            mainActivity.updateBadgeCount(queries.size());
            mainActivity.updateDeferredQueryFragment(deferredQueries);
            mainActivity.hideLoadingDialog();
        }
    }

    /**
     * Clears both lists, then walks responseEntry.entry and builds a Query from each element,
     * returning the queries field filled with the entries judged active. An entry is skipped when
     * its assigned-to-me input is false. A null argument yields the cleared, empty list. A parse
     * error partway keeps the entries added so far and pushes them to MainActivity before
     * returning.
     */
    public List<Query> handleGetQueriesResponse(JSONObject responseEntry) {

        // clear both deferred queries and queries if there are any immediately
        if (queries != null) {
            queries.clear();
        }
        if (deferredQueries != null) {
            deferredQueries.clear();
        }

        if (responseEntry != null) {

            try {
                JSONArray entryArray = responseEntry.getJSONArray("entry");
                JSONObject eachJsonObject;

                if (entryArray != null) {
                    for (int i = 0; i < entryArray.length(); i++) {

                        // Retrieves the query json object
                        eachJsonObject = entryArray.getJSONObject(i);
                        JSONObject resource = eachJsonObject.getJSONObject("resource");
                        Query q = new Query(eachJsonObject);

                        JSONArray extArray = resource.optJSONArray("extension");
                        String queryState = resource.optString("status", "");

                        // Queries count as assigned to the user unless an "assigned-to-me" input says otherwise
                        Boolean assignedToMe = true;
                        // Each input needs type.coding with at least one element, or getJSONObject
                        // throws and aborts the whole parse. Only coding[0].code is compared,
                        // ignoring case. Example: code "Assigned-To-Me" with valueBoolean false,
                        // or with valueBoolean missing (optBoolean gives false), drops the entry.
                        JSONArray inputArray = resource.optJSONArray("input");

                        if (inputArray != null) {
                            for (int x = 0; x < inputArray.length(); x++) {

                                JSONObject eachInput = inputArray.getJSONObject(x);
                                JSONObject type = eachInput.getJSONObject("type");
                                JSONArray codingArray = type.getJSONArray("coding");
                                JSONObject codingObj = codingArray.getJSONObject(0);
                                String codeStr = codingObj.optString("code");

                                if (codeStr.equalsIgnoreCase("assigned-to-me")) {
                                    assignedToMe = eachInput.optBoolean("valueBoolean");
                                    break;
                                }
                            }
                        }

                        if (!assignedToMe)
                            continue;

                        if (extArray != null) {

                            for (int j = 0; j < extArray.length(); j++) {

                                JSONObject eachExtObj = extArray.getJSONObject(j);
                                String fullUrl = "";

                                // fullUrl is preferred over url; an extension with neither keeps
                                // "" and is not matched.
                                if (eachExtObj.has("fullUrl")) {
                                    fullUrl = eachExtObj.getString("fullUrl");
                                } else if (eachExtObj.has("url")) {
                                    fullUrl = eachExtObj.getString("url");
                                }

                                if (fullUrl.contains("UnfinalizedResponse")) {
                                    // An UnfinalizedResponse extension must carry a nested
                                    // extension array, otherwise getJSONArray throws and the parse
                                    // stops.
                                    JSONArray innerExtArray = eachExtObj.getJSONArray("extension");

                                    for (int a = 0; a < innerExtArray.length(); a++) {
                                        JSONObject extEach = innerExtArray.getJSONObject(a);

                                        // Example: nested values [valueString, valueInteger 4,
                                        // valueInteger 2] mark the query deferred, while
                                        // [valueInteger 2, valueInteger 4] leave it unmarked
                                        // because the loop stops after the 2.
                                        if (extEach.has("valueInteger")) {

                                            int value = extEach.getInt("valueInteger");

                                            // 4 is unfinalized response, which indicates deferred query
                                            // Only the first valueInteger is inspected
                                            if (value == 4) {
                                                q.setQueryState("deferred_query");
                                            }

                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // Entries flagged by the extension are relabelled active_query and listed
                        // whatever their status, with no resolved-list check. Other entries need
                        // status Ready or requested, in any case, and must not be in
                        // resolvedQueries. Example: status "completed" with no flag is dropped,
                        // and so is status "READY" for a query already signed.
                        if(q.getQueryState() != null && q.getQueryState().equalsIgnoreCase("deferred_query")) {

                            q.setQueryState("active_query");
                            queries.add(q);

                        } else if(queryState.equalsIgnoreCase("Ready") || queryState.equalsIgnoreCase("requested")) {

                            // this means that it hasn't been marked deferred, double check to see if this is really in final resolved list
                            if(!resolvedQueries.contains(q)) {
                                q.setQueryState("active_query");
                                queries.add(q);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                logger.error("failed to fetch queries : " + e.getLocalizedMessage());

                mainActivity.updateActiveQueryFragment(queries);
                mainActivity.updateBadgeCount(queries.size());
                mainActivity.updateDeferredQueryFragment(deferredQueries);
            }
        }

        return queries;
    }

    public void handleResolveQueryResponse(JSONObject responseEntry) {
        // Only logs; setSelectedQuerySigned or deferredQuery has already updated the lists
        // locally.
        logger.info("Successfully signed query " + selectedQuery);
    }

    /**
     * Notifies the fragment that an error occurred when requesting data.
     */
    @Override
    public void onRequestFailed(VolleyError error) {

        logger.error("failed to fetch queries : " + error.networkResponse);
        isLoadingQuery = false;

        // A failure that has no network response leaves networkResponse null. It skips the
        // redirect to the welcome screen but still resets the lists below.
        if (error.networkResponse != null && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {

            // Not authorized: stop any pending runnable and send the user back to the welcome screen
            if (handler != null && runnableCode != null) {
                handler.removeCallbacks(runnableCode);
            }

            mainActivity.showWelcomeScreen();
        }

        // Make sure the fragment is still attached to an existing activity because this can go off at any time
        if (getActivity() != null) {

            // have to do this so we can update UI related stuff, which main activity will take care of
            new Handler(getActivity().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    // Replaces the list instead of clearing it, so anything still holding the old
                    // list keeps its contents.
                    queries = new ArrayList<>();

                    mainActivity.updateActiveQueryFragment(queries);
                    mainActivity.updateBadgeCount(queries.size());
                    mainActivity.updateDeferredQueryFragment(deferredQueries);
                    mainActivity.hideLoadingDialog();
                }
            });
        }
    }

    /**
     * Starts a fetch in one of three ways: parsing the bundled resource in demo mode, the
     * collaborate request when the saved platform name contains "collaborate" in any case, or the
     * 360 request. Nothing happens when the user has not logged in, when a fetch is already in
     * flight, or when no environment info is saved. Only the 360 path sets isLoadingQuery and
     * shows the loading dialog.
     */
    public void loadQueryData() {

        // Data should only load if the user has already signed in
        if(CDIEngageApplication.getHasLoggedIn()) {

            if(isLoadingQuery) {
                return;
            }

            // For demo mode, we must load static json file instead of making a web service call
            if(PreferenceManager.getInstance().isInDemoMode()) {
                handleDemoModeDataLoad();
            } else {

                PreferenceManager pm = PreferenceManager.getInstance();
                LoginUser user = pm.getSavedUserProfile();
                UserLoginProfile environmentInfo = pm.getEnvironmentInfo();

                if (environmentInfo != null) {

                    if (environmentInfo.getPlatform().toLowerCase().contains("collaborate")) {

                        GetQueriesRequest.getQueries(this, user);

                    } else {

                        // We have to check to see if tokens are expired before attempting to reload token
                        if(mainActivity.oauthHelper.needsTokenRefresh()) {

                            // Don't need to gray out the screen when we realize that we need to reauth because screen will switch to welcome
                            mainActivity.showWelcomeScreen();

                        } else {

                            // The dialog is posted to the main looper, and the flag is set right
                            // after, so a resume before the response does not start a second
                            // fetch.
                            new Handler(getActivity().getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    mainActivity.showLoadingDialog("Refreshing queries...");
                                }
                            });

                            isLoadingQuery = true;
                            Requests360.get360Queries(this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the calling thread. If readQueries fails it returns null, which
     * handleGetQueriesResponse turns into empty lists, so the UI is still refreshed, only with
     * nothing to show. No loading dialog is shown on the demo path, so none is hidden here.
     */
    private void handleDemoModeDataLoad() {

        JSONObject jsonObj = readQueries(Connections.DEV_Collaborate);
        List<Query> results = handleGetQueriesResponse(jsonObj);

        // After parsing the on-device data, refresh the queries on the UI
        if (results != null) {

            new Handler(getActivity().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    mainActivity.updateActiveQueryFragment(queries);
                    mainActivity.updateBadgeCount(queries.size());
                    mainActivity.updateDeferredQueryFragment(deferredQueries);
                }
            });
        }

    }

    /**
     * Chooses the resolve request by the same platform test as loadQueryData and sends
     * mResolvedState, so callers must store the state first. It needs saved environment info,
     * since a null value throws.
     */
    public void signQuery(Query selectedQuery) {
        PreferenceManager pm = PreferenceManager.getInstance();
        UserLoginProfile environmentInfo = pm.getEnvironmentInfo();
        LoginUser profile = pm.getSavedUserProfile();

        if (environmentInfo.getPlatform().toLowerCase().contains("collaborate")) {
            ResolveQueryRequest.resolveQuery(this, selectedQuery, profile, mResolvedState);
        } else {
            Resolve360QueryRequest.resolveQuery(this, selectedQuery, profile, mResolvedState);
        }
    }

    /**
     * Deferring moves the query and signs it at once with the given state, with no undo window.
     * The activity gets copies of the lists. When the fragment is detached, the lists still change
     * but nothing is shown or sent.
     */
    @Override
    public void deferredQuery(Query query, ResolvedState resolvedState) {

        // move it from the active queries to the deferred queries list
        queries.remove(query);
        deferredQueries.add(query);

        MainActivity activity = (MainActivity) getActivity();

        if (activity == null) {
            return;
        }

        activity.updateDeferredQueryFragment(new ArrayList<Query>(deferredQueries));
        activity.updateActiveQueryFragment(new ArrayList<>(queries));

        this.mResolvedState = resolvedState;

        signQuery(query);
    }

    /**
     * Reopens the query's detail view and leaves the lists as they are.
     */
    @Override
    public void undoDefer(Query query) {
        MainActivity activity = (MainActivity) getActivity();
        activity.showDetailFragment(query);
    }

    public void setQueries(List<Query> queries) {
        mActivePhyQueryFragment.setQueries(queries);
    }

    public void showQueryDetails(Query querySelected) {
        mActivePhyQueryFragment.showQueryDetails(querySelected);
    }

    /**
     * Removes the signed query from whichever list holds it and shows a three-second snackbar. The
     * resolve request is sent only when the snackbar is dismissed without Undo, and never in demo
     * mode. Signed active queries go into resolvedQueries so that a refetch does not bring them
     * back. mResolvedState and selectedQuery are kept in fields because the dismiss callback reads
     * them later.
     */
    public void setSelectedQuerySigned(Boolean isSigned, final Query querySelected, ResolvedState resolvedState) {
        this.mResolvedState = resolvedState;
        selectedQuery = querySelected;

        // Falls back to the current activity when onCreate has not set the field.
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }

        // Remove it from the deferred or active list
        if (deferredQueries.contains(selectedQuery)) {
            deferredQueries.remove(selectedQuery);
            mainActivity.updateDeferredQueryFragment(deferredQueries);
        } else {
            queries.remove(selectedQuery);

            if (!resolvedQueries.contains(selectedQuery)) {
                resolvedQueries.add(selectedQuery);
            }

            mainActivity.updateActiveQueryFragment(queries);
            mainActivity.updateBadgeCount(queries.size());
        }

        // Needs the query to have an encounter with a patient; the name is used only in the
        // message.
        String patientName = querySelected.getEncounter().getPatientObj().getPatientName();
        String displayMsg = "Successfully signed document for " + patientName;

        Snackbar snackbar = Snackbar.make(getView(), displayMsg, 3000)
                .setAction("Undo", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Checked when the snackbar is dismissed so the sign request is skipped
                        undoSign = true;

                        // Restores the query to the list its state names, then reopens its detail
                        // view. An active query is also taken out of resolvedQueries and the badge
                        // is updated.
                        if(selectedQuery.getQueryState().equalsIgnoreCase("deferred_query")) {

                            deferredQueries.add(selectedQuery);
                            mDeferredPhysQueryFragment.setQueries(new ArrayList<>(deferredQueries));
                            mDeferredPhysQueryFragment.showQueryDetail(selectedQuery);

                        } else {

                            queries.add(selectedQuery);

                            // This may have been added to the resolved list if the user finishes and undo's, but we have to remove this from the final list
                            if(resolvedQueries.contains(selectedQuery)) {
                                resolvedQueries.remove(selectedQuery);
                            }

                            mainActivity.updateBadgeCount(queries.size());

                            setQueries(new ArrayList<>(queries));
                            showQueryDetails(selectedQuery);
                        }
                    }
                });
        snackbar.addCallback(new Snackbar.Callback(){

            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);

                // Tapping Undo dismisses the snackbar as well, so this callback runs with the flag
                // set; a timeout or a swipe finds it false and signs.
                if (undoSign) {

                    // We have to reset this for next time to ensure the defer sign doesn't get skipped
                    undoSign = false;

                } else {

                    // The snackbar was not dismissed by undo, so commit the query on the server
                    if(!PreferenceManager.getInstance().isInDemoMode()) {
                        signQuery(selectedQuery);
                    }
                }
            }
        });
        snackbar.show();
    }

    /**
     * Reads the raw aqm_queries resource line by line, putting the newlines back, then parses it.
     * Returns null if reading fails or if the top-level value is not a JSON object, because the
     * cast then throws and is caught.
     */
    private JSONObject readQueries(Connections client) {
        StringBuilder total = new StringBuilder();

        InputStream inputStream = getResources().openRawResource(R.raw.aqm_queries);
        String line;

        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));

            while ((line = rd.readLine()) != null) {
                total.append(line).append('\n');
            }

            rd.close();

        } catch (Exception e) {
            return null;
        }

        JSONObject obj = null;
        try {
            obj = (JSONObject) new JSONTokener(total.toString()).nextValue();
        } catch (Exception e) {
            return null;
        }

        return obj;
    }

    /**
     * Callback contract for reacting to a tapped query item.
     */
    public interface OnPhysQueryListInteractionListener {
        void onListFragmentInteraction(Query item);
    }
}
