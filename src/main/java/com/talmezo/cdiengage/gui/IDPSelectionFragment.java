/*
 * Shows a searchable list of identity providers that have icons and reports a selection to the
 * host activity. loadIdpWithIcons starts a background task that builds the list of provider and
 * icon URL pairs, from a cached JSON string in preferences when one is present or by asking for
 * each provider's icon. When the task finishes, the result becomes the full list that filterIdpFor
 * searches as the query text changes. The list stays hidden while the query is empty. The host
 * must implement OnFragmentInteractionListener, or onAttach throws.
 */
package com.talmezo.cdiengage.gui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.beans.IdentityProvider;
import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.services.MHA_Services.GetIDPIconRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class IDPSelectionFragment extends Fragment {
    private final static Logger logger = LoggerFactory.getLogger(IDPSelectionFragment.class);

    /**
     * Every provider that has an icon, with its icon URL. It is replaced by a fresh copy in
     * onPostExecute and is only read elsewhere, as the source for filtering and as the adapter
     * data when the query is empty or the search is closed.
     */
    private List<Pair<IdentityProvider,String>> providerWithIconsArray = new ArrayList<>();
    /**
     * Reused buffer for the current search matches; filterIdpFor clears and refills it on each
     * change of the query text, and it is handed to the adapter as is.
     */
    private List<Pair<IdentityProvider,String>> filteredProviderWithIconsArray = new ArrayList<>();
    private IDPRecyclerViewAdapter idpRecyclerViewAdapter;
    private SearchView searchView;
    private RecyclerView recyclerView;
    private ConstraintLayout hospitalNotFoundHelpLayout;
    /**
     * The progress dialog of the icon loading task last started. It is dismissed in onDestroy, so
     * it does not outlive the activity it was shown on.
     */
    private ProgressDialog iconsDialog;


    /**
     * Request code for the help activity; onActivityResult reacts only to this code with
     * RESULT_OK.
     */
    private static final int HELP_FACILITY_FIND_ACTIVITY = 516;

    /**
     * Host activity, set in onAttach and cleared in onDetach, so onIdpSelected must only run while
     * attached.
     */
    private OnFragmentInteractionListener mListener;
    private PreferenceManager preferenceManager = PreferenceManager.getInstance();

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public IDPSelectionFragment() {
    }

    @SuppressWarnings("unused")
    public static IDPSelectionFragment newInstance() {
        return new IDPSelectionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_idpselection, container, false);

        recyclerView = view.findViewById(R.id.idp_recyclerView);
        // The layout manager needs an attached activity, so this runs after onAttach.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getBaseContext()));
        idpRecyclerViewAdapter = new IDPRecyclerViewAdapter(this);
        recyclerView.setAdapter(idpRecyclerViewAdapter);
        //  dividers at item decorators
        recyclerView.addItemDecoration(new DividerItemDecoration(this.getContext(),RecyclerView.VERTICAL));

       searchView = view.findViewById(R.id.searchView);
       ImageView imageView = view.findViewById(R.id.hospital_logo);
       TextView searchHelpLabel = view.findViewById(R.id.search_hospital_label);

       Button cancelButton = view.findViewById(R.id.cancel_button);

       hospitalNotFoundHelpLayout = view.findViewById(R.id.hosp_not_found_layout);
       TextView help_action = view.findViewById(R.id.find_hospital_help_action_textview);
       // Opens the help screen for result, so onActivityResult can reset the search when the user
       // comes back with RESULT_OK.
       help_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent helpFacilityFindIntent = new Intent(getActivity(), HelpFacilityFindActivity.class);
                startActivityForResult(helpFacilityFindIntent
                        , HELP_FACILITY_FIND_ACTIVITY);
            }
        });



       // The cancel button appears only while the search field has focus. Clearing focus in its
       // click handler fires the focus listener below, which hides it again and restores the logo
       // and label.
       cancelButton.setVisibility(View.GONE);
       cancelButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               searchView.clearFocus();
           }
       });

       searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
           @Override
           public void onFocusChange(View view, boolean hasFocus) {
               if (hasFocus){
                   imageView.setVisibility(View.GONE);
                   searchHelpLabel.setVisibility(View.GONE);
                   cancelButton.setVisibility(View.VISIBLE);
               }
               else {
                   imageView.setVisibility(View.VISIBLE);
                   searchHelpLabel.setVisibility(View.VISIBLE);
                   cancelButton.setVisibility(View.GONE);
               }
           }
       });


       // Filtering happens on every text change. Returning false in both methods lets the
       // SearchView keep its default handling.
       searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
           @Override
           public boolean onQueryTextSubmit(String s) {
               return false;
           }

           @Override
           public boolean onQueryTextChange(String s) {
               filterIdpFor(s);
               return false;
           }
       });

        // Closing the search shows the full list in the adapter but hides the list view, matching
        // the empty query case of filterIdpFor. Returning true tells the SearchView the close was
        // handled.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                idpRecyclerViewAdapter.setData(providerWithIconsArray);
                recyclerView.setVisibility(View.INVISIBLE);
                return true;
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == HELP_FACILITY_FIND_ACTIVITY && resultCode == Activity.RESULT_OK) {
            // Clearing the query fires onQueryTextChange with an empty string, so filterIdpFor
            // hides the list. Passing true also submits the query.
            searchView.setQuery("",true);
        }

    }

    /**
     * Rebuilds the matches for the query text. An empty text hides the list and gives the adapter
     * the full list. The help layout is shown only when that list is empty. Otherwise a provider
     * matches when its IdP URI equals the text, ignoring case, or when its provider name contains
     * the text, which is case sensitive: "Mercy" matches "St Mercy" but "mercy" does not. The help
     * layout is shown when nothing matches.
     */
    private void filterIdpFor(String text){
        recyclerView.setVisibility(View.VISIBLE);
        filteredProviderWithIconsArray.clear();
        if(text.isEmpty()){
            recyclerView.setVisibility(View.INVISIBLE);
            idpRecyclerViewAdapter.setData(providerWithIconsArray);
            if(providerWithIconsArray.size() == 0){
                hospitalNotFoundHelpLayout.setVisibility(View.VISIBLE);
            }else{
                hospitalNotFoundHelpLayout.setVisibility(View.GONE);
            }
        }else {
            for (Pair<IdentityProvider, String> idp : providerWithIconsArray) {
                if (idp.first.getIdpURI().equalsIgnoreCase(text) ||
                        idp.first.getProviderName().contains(text)) {
                    // The contains check uses Pair.equals, which compares both members, so an
                    // equal pair that appears twice in the full list is shown once.
                    if(!filteredProviderWithIconsArray.contains(idp)) {
                        filteredProviderWithIconsArray.add(idp);

                    }
                }
            }
            if(filteredProviderWithIconsArray.size() == 0){
                hospitalNotFoundHelpLayout.setVisibility(View.VISIBLE);
            }else{
                hospitalNotFoundHelpLayout.setVisibility(View.GONE);
            }
            idpRecyclerViewAdapter.setData(filteredProviderWithIconsArray);
        }

    }




    /**
     * Only logs the chosen provider and always sends index 1 to the host.
     */
    public void onIdpSelected(IdentityProvider idp){
        logger.debug("selected idp + "+idp.getIdpURI());
        mListener.onFragmentInteraction(1);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host cannot receive selections, instead of failing later in
        // onIdpSelected.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog of the last started task in case that task has not finished, so the
        // dialog does not outlive the activity.
        if (iconsDialog != null) {
            iconsDialog.dismiss();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int index);
    }

    /**
     * Each call starts a new task with its own progress dialog. The result replaces the full
     * provider list when the task finishes.
     */
    public void loadIdpWithIcons(List<IdentityProvider> providers){
            new GetIdentityProviderICons().execute(providers);
    }

    /**
     * Shows a modal progress dialog, builds the provider and icon pairs off the main thread, then
     * publishes them to the fragment and the adapter on the main thread.
     */
    private class GetIdentityProviderICons extends AsyncTask<List<IdentityProvider>,Void,List<Pair<IdentityProvider,String>>> {
        ProgressDialog dialog ;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(IDPSelectionFragment.this.getActivity(), R.style.MyAlertDialogStyle);
            dialog.setTitle("Info");
            dialog.setMessage("Loading data...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            iconsDialog = dialog;
        }

        @Override
        protected List<Pair<IdentityProvider,String>> doInBackground(List<IdentityProvider>... lists) {


            List<Pair<IdentityProvider,String>> retListWithURL = new ArrayList<>();
            // The anonymous subclass keeps the full generic type, so Gson can rebuild the nested
            // Pair and IdentityProvider objects from the cached JSON.
            Type idpIconListType = new TypeToken<List<Pair<IdentityProvider,String>>>(){}.getType();
            Gson gson = new Gson();
            String idpIconKeyPairString = preferenceManager.getIDPIconKeyPairList();
            if(idpIconKeyPairString != null){
                List<Pair<IdentityProvider,String>> cachedList = gson.fromJson(idpIconKeyPairString,idpIconListType);
                if(cachedList != null && cachedList.size() > 0){
                    return cachedList;
                }
            }
            for(IdentityProvider idp:lists[0]) {
                GetIDPIconRequest request = new GetIDPIconRequest();
                String imageUrl = request.GetIdpIcon(idp.getProviderName());
                // No result (null), an empty URL or the literal "anyType{}" (any case) counts as no
                // icon. Such providers are left out of the result completely.
                if(imageUrl != null && imageUrl.length() > 0 && !imageUrl.equalsIgnoreCase("anyType{}")) {
                    logger.debug("icon recd >"+imageUrl);
                    retListWithURL.add(new Pair<>(idp, imageUrl));
                }
            }
            String idpIconListString = gson.toJson(retListWithURL,idpIconListType);
            preferenceManager.setIDPIconKeyPairList(idpIconListString);
            return retListWithURL;
        }

        @Override
        protected void onPostExecute(List<Pair<IdentityProvider,String>> pairs) {
            super.onPostExecute(pairs);
            // Both the fragment and the adapter get their own copy of the result, so a later
            // change to one list does not reach the other.
            providerWithIconsArray = new ArrayList<>(pairs);
            idpRecyclerViewAdapter.setData(new ArrayList<>(pairs));
            dialog.dismiss();
        }
    }
}
