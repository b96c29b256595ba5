/*
 * Drives the settings screen: it inflates the layout, binds the timeout spinner and the show-visit
 * switch to PreferenceManager, and routes the about, feedback, account and advanced entries to
 * MainActivity screens. The tenant picker is built by updateTenants from
 * CDIEngageApplication.getTenants(). Picking a tenant stores it, shows a progress dialog and asks
 * MainActivity to convert the token, with this fragment as listener. fetchedAQMURL or
 * failedToFetchAQMURL then commits the new tenant or rolls back to currentActiveTenant.
 * updateTenants must run after onCreateView, because it anchors to tenantSpinnerTextView.
 */
package com.talmezo.cdiengage.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.MainActivity;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.beans.Tenant;
import com.talmezo.cdiengage.common.IFetchedAQMURLListner;
import com.talmezo.cdiengage.common.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The global settings for the application
 * 
 */
public class SettingsFragment extends Fragment implements IFetchedAQMURLListner {
	private static final Logger logger = LoggerFactory.getLogger(SettingsFragment.class);
	/**
	 * Shown while a tenant switch is in flight and dismissed by whichever result callback arrives.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Stays null until updateTenants runs, so until then tapping the tenant field does nothing.
	 */
	private ListPopupWindow tenantListWindow;
	private ArrayAdapter<String> tenantAdapter ;
	/**
	 * Display names in popup order, so a click position indexes this list; the adapter wraps this
	 * same list.
	 */
	List<String> tenantNames= new ArrayList<String>();
	private TextView tenantSpinnerTextView;
	/**
	 * Chosen name with the asterisk stripped; it is applied only when fetchedAQMURL reports
	 * success.
	 */
	private String selectedTenantName ="";
	/**
	 * Index into the unsorted tenants list, not into tenantNames; it stays 0 when nothing matches,
	 * so the first tenant is shown.
	 */
	private int preferredTenatIdx=0;
	/**
	 * Tenant restored when a switch fails.
	 */
	private String currentActiveTenant = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_settings, container, false);

		final TextView feedbackTextView = v.findViewById(R.id.feedback_txtview);
		final TextView accountTextView = v.findViewById(R.id.account_txtview);
		final TextView aboutTextView = v.findViewById(R.id.about);
		final TextView advancedTextView = v.findViewById(R.id.advanced_txt_view);
		final SwitchCompat showVisitSwitch = v.findViewById(R.id.show_visitId_switch);
		final Spinner intervalSpinner = v.findViewById(R.id.timeout_interval_spinner);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, this.getResources().getStringArray(R.array.intervals));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		intervalSpinner.setAdapter(adapter);
		intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Parses the selected entry as an integer, so every entry of R.array.intervals
				// must be a decimal number string.
				PreferenceManager.getInstance().setTimeoutPreference(Integer.valueOf((String) parent.getSelectedItem()));
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		// Created here so the dialog exists before any tenant can be picked.
		initProgressDialog();
		tenantSpinnerTextView = v.findViewById(R.id.tenants_list_spinner);
		tenantSpinnerTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (tenantListWindow !=null) {
					tenantListWindow.show();
				}				
			}
		});
		aboutTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).showAboutScreen();
			}
		});
		feedbackTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).showFeedbackScreen();
			}
		});
		accountTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).showAccountScreen();
			}
		});
		advancedTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).showAdvancedSettingsScreen();
			}
		});
		// With a saved profile, selects the entry whose text equals the stored timeout; otherwise
		// the first entry.
		if(PreferenceManager.getInstance().getSavedUserProfile() != null) {		
			intervalSpinner.setSelection(adapter.getPosition(String.valueOf(PreferenceManager.getInstance().getTimeOutPreference())));
		} else {
			intervalSpinner.setSelection(0);
		}

		// The stored value is set before the listener is attached, so restoring it does not flag a
		// visibility change.
		showVisitSwitch.setChecked(PreferenceManager.getInstance().getShowVisitPreference());
		showVisitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceManager.getInstance().setShowVisitPreference(isChecked);
				((MainActivity)getActivity()).setShowHideVisitChanged(true);
			}
		});

		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		
	}
	@Override
	public void onStart() {
		super.onStart();
		
	}

	/**
	 * True only for an ASCII digit first character; an empty string throws on charAt(0).
	 */
	private boolean startWithNumber(String s){
		char c = s.charAt(0);
		if(c >= '0' && c <= '9')
			return true;
		else
			return false;
	}
	/**
	 * Strips only one leading asterisk, e.g. "*North" becomes "North"; an empty name throws.
	 */
	private String removeLeadingAsterisk(String name) {
		if (name.charAt(0)=='*') {
			return name.substring(1);
		}
		return name;
	}
	/**
	 * Rebuilds the tenant popup. Names starting with a non-digit come first, sorted; digit-led
	 * names follow in input order. The preferred tenant is prefixed with an asterisk.
	 */
	public void updateTenants() {
		final  List<Tenant> tenants = CDIEngageApplication.getTenants();
		List<String> unsortedStringOfTenants = new ArrayList<String>();
		List<String> unsortedStringOfTenantsStartWithNum = new ArrayList<String>();

		// The list is cleared, not replaced, because tenantNames is the same list the adapter
		// wraps.
		if (tenantNames!=null && tenantNames.size()>0){
			tenantNames.clear();
		}
		for (int i = 0; i < tenants.size(); i++) {
			String tenantName = tenants.get(i).getBranchName();
			String pref = PreferenceManager.getInstance().getSelectedTenant();
			
			/*  if a preference exists, use that as tenant
			    else if tenant is a preferred tenant, use that as branchname
			    else - use the whatever was sent in array as default and just select from arraylist
			 */
			if (pref.isEmpty()) {
				// With no saved choice, the last preferred tenant in the list wins.
				if (tenants.get(i).getIsPreferredTenant()){
					preferredTenatIdx = i;
					currentActiveTenant= tenants.get(i).getBranchName();
				}
			}else{
				// A saved choice matches case-insensitively; if none matches, the index keeps its
				// earlier value.
				if (pref.equalsIgnoreCase(tenants.get(i).getBranchName())) {
					preferredTenatIdx = i;
					currentActiveTenant= tenants.get(i).getBranchName();
				}
			}
			/* show a leading * for preferredTenant*/
			if (tenants.get(i).getIsPreferredTenant()) {
				tenantName = "*" + tenantName;
			}
			/* push all names to unsorted list, we need all alphabets, followed by numbers  */
			if (!startWithNumber(tenantName)) {
				unsortedStringOfTenants.add(tenantName);
			}else {
				unsortedStringOfTenantsStartWithNum.add(tenantName);
			}
			// Only the non-digit list is sorted; the digit-led list is never sorted.
			Collections.sort(unsortedStringOfTenants);
		}
		tenantNames.addAll(unsortedStringOfTenants);
		tenantNames.addAll(unsortedStringOfTenantsStartWithNum);


		// A new popup replaces any earlier one each time this runs.
		tenantListWindow = new ListPopupWindow(getActivity());
		tenantListWindow.setAnchorView(tenantSpinnerTextView);
		tenantAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, this.tenantNames);
		tenantAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tenantListWindow.setAdapter(tenantAdapter);
		tenantListWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (tenantNames.size()>0) {
					// Before login, a tap is ignored and the popup stays open.
					if (CDIEngageApplication.getHasLoggedIn()) {
						logger.info("Changed Tenant to : "+removeLeadingAsterisk(tenantNames.get(position)));
						String tenantName = removeLeadingAsterisk(tenantNames.get(position));
						// The asterisk-free name is matched case-insensitively against the tenants
						// captured when the popup was built; the first match wins.
						Tenant selected = tenants.stream().filter(t -> tenantName.equalsIgnoreCase(t.getBranchName())).findFirst().orElse(null);
						if (selected !=null ) {
							PreferenceManager.getInstance().setSelectedTenant(selected.getBranchName()) ;
							SettingsFragment.this.tenantSpinnerTextView.setText(selected.getBranchName());
							progressDialog.show();
							updateAqmUrl_And_Re_register();
						}
						tenantListWindow.dismiss();
						// This is set after the switch has been started, yet it is ready in time,
						// because both callbacks post their work to the main looper and so run
						// after this click handler returns.
						selectedTenantName = tenantName;
					}
				}
				
			}
		});

		// Shows the branch name without an asterisk; an empty tenant list makes
		// get(preferredTenatIdx) throw.
		tenantSpinnerTextView.setText(tenants.get(preferredTenatIdx).getBranchName());
		tenantAdapter.notifyDataSetChanged();

	}

	/**
	 * Drops the current device token and clears the stored notification token. It then starts
	 * token conversion with this fragment as listener and marks the tenant as changed.
	 */
	private void updateAqmUrl_And_Re_register() {
		CDIEngageApplication.getAppInstance().deleteCurrentToken();
		PreferenceManager.getInstance().setDeviceNotificationToken("");
		((MainActivity) getActivity()).convertJwtToSaml(CDIEngageApplication.getTokenResponse(), this);
		CDIEngageApplication.setTenantChanged(true);
	}
	private void initProgressDialog() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle(R.string.updating_tenant);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getText(R.string.updating_tenant_msg));
	}
	@Override
	public void fetchedAQMURL(String currentAppAQMURL) {
		// Results may arrive off the main thread, so the dialog and text updates are posted to the
		// main looper.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				// The returned list is not used here.
				CDIEngageApplication.getTenants();
				// Commits the pending choice, and it becomes the rollback target for later
				// failures.
				PreferenceManager.getInstance().setSelectedTenant(selectedTenantName);
				SettingsFragment.this.tenantSpinnerTextView.setText(selectedTenantName);
				currentActiveTenant = selectedTenantName;
				
			}
		});
	}
	@Override
	public void failedToFetchAQMURL(String alertMessage) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				/*on failure to switch to new tenant, nothing really changes */
				CDIEngageApplication.getTenants();
				progressDialog.dismiss();
				showErrorDialog(getActivity(), "Error", alertMessage);
				SettingsFragment.this.tenantSpinnerTextView.setText(currentActiveTenant);
				// The saved choice is rolled back. The conversion after this passes a null
				// listener, so no further callback reaches this fragment.
				PreferenceManager.getInstance().setSelectedTenant(currentActiveTenant) ;
				/*switching back to old tenant! */
				((MainActivity) getActivity()).convertJwtToSaml(CDIEngageApplication.getTokenResponse() , null);
			}
		});
	}

	/**
	 * Builds a non-cancelable alert whose single OK button only closes it.
	 */
	public void showErrorDialog(final Activity activity, String title, String alertText) {
		logger.debug("show alert box for:" + alertText);
		AlertDialog.Builder alertDialogbuilder = new AlertDialog.Builder(activity);
		alertDialogbuilder.setMessage(alertText).setTitle(title).setCancelable(false)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog messageAlertDialog = alertDialogbuilder.create();

		messageAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The button is fetched in onShow so that it exists when it is recolored.
				messageAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY);
			}
		});
		messageAlertDialog.show();
	}

}
