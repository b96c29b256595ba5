/*
 * Runs the sign-in screen shown in the welcome pager. It reads the username and password fields
 * and keeps the sign-in button enabled only while both hold text. A sign-in tap is routed by
 * platform, either to the host listener as a destination number or to the parent activity's OAuth
 * helper. When the platform name contains "aqm", an OAuth button layout replaces the field layout.
 * Biometric prompts started from onCreateView record whether biometrics are used and can lead into
 * token refresh or sign-in. A help-screen result queues feedback behind an undoable snackbar and
 * sends it through a remote feedback service that is bound in onCreate and released in onDestroy.
 */
package com.talmezo.cdiengage.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.fragment.app.Fragment;

import com.an.biometric.BiometricCallback;
import com.android.volley.VolleyError;
import com.atlassian.jconnect.droid.service.FeedbackAttachment;
import com.atlassian.jconnect.droid.service.RemoteFeedbackServiceBinder;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.MHA.LoginManager;
import com.talmezo.cdiengage.MHA.LoginManagerImpl;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.beans.IdentityProvider;
import com.talmezo.cdiengage.beans.LoginResponse;
import com.talmezo.cdiengage.beans.LoginUser;
import com.talmezo.cdiengage.common.Platforms;
import com.talmezo.cdiengage.common.PreferenceManager;
import com.talmezo.cdiengage.services.MHA_Services.GetIdentityProvidersRequest;
import com.talmezo.cdiengage.services.WebserviceRequestCompleted;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SignInFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class SignInFragment extends Fragment implements BiometricCallback , WebserviceRequestCompleted
{

    private static final Logger logger = LoggerFactory.getLogger(SignInFragment.class);
    /**
     * Request code passed when starting the help screen from the field layout. onActivityResult
     * acts only on this code with RESULT_OK.
     */
    private static final int HELP_SIGN_IN_ACTIVITY = 437;
    /**
     * Singleton settings store. It is read again in onStart and is the source of the platform,
     * saved profile and biometric flags used throughout.
     */
    PreferenceManager preferenceManager = PreferenceManager.getInstance();
    private FrameLayout loginFailedLayout = null;
    private FrameLayout signInHeaderLayout = null;
    private OnFragmentInteractionListener mListener;
    private EditText usernameField;
    private EditText passwordField;
    private Button signInBtn;
    private WelcomeSlideActivity parentActivity;
    private ProgressDialog dialog;
    /**
     * Created in onCreate and destroyed in onDestroy. sendFeedback reaches it from a snackbar
     * callback.
     */
    private volatile RemoteFeedbackServiceBinder feedbackServiceBinder;
    /**
     * Built in onActivityResult, then either sent or dropped when the snackbar closes, and reset
     * to an empty string in both cases.
     */
    private String feedbackToSend;
    /**
     * Set by the snackbar's Undo action, then read and cleared in onDismissed, so one undo cancels
     * exactly one pending feedback send.
     */
    private AtomicBoolean undoSendFeedback = new AtomicBoolean(false);
    private LoginManager loginManager = new LoginManagerImpl();
    private Button oAuthSignInButton;
    private boolean isUsingOauth;

    private Boolean isOnSignInProcess = false;
    /**
     * Maintained by the username watcher. It becomes false when no saved username exists and true
     * when the field differs from the saved one. It is left as is when they match.
     */
    private Boolean usernameChanged = true;

    public SignInFragment()
    {
        // Required empty public constructor
    }

    public void setParentActivity(WelcomeSlideActivity parentActivity) {
        this.parentActivity = parentActivity;
    }

   public  Boolean getIsOnSignInProcess()
    {
        return  isOnSignInProcess;
    }
    private String twoFACode;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so the binder created below survives
        // activity recreation.
        setRetainInstance(true);
        // Built on the application context, so the binding is not tied to one activity instance.
        feedbackServiceBinder = new RemoteFeedbackServiceBinder(CDIEngageApplication.getAppContext());
        feedbackServiceBinder.init();
    }

    @Override
    public void onStart()
    {
        // Runs after onCreateView, so getView() and the cached views are set before initializeView
        // uses them.
        super.onStart();
        preferenceManager = PreferenceManager.getInstance();
        initializeView();
    }

    AlertDialog hud;

    /**
     * Acts only when the lower-cased platform name contains "aqm". It marks OAuth use in
     * preferences, shows the OAuth layout, and hides the header, failure banner, password button
     * and field layout. Any other platform leaves the view untouched. It runs from both onStart
     * and onResume; setting a click listener again replaces the previous one, so repeat calls do
     * not stack handlers.
     */
    private void initializeView(){
        if (preferenceManager != null && preferenceManager.getEnvironmentInfo() != null
                && preferenceManager.getEnvironmentInfo().getPlatform().toLowerCase().contains("aqm")) {
            preferenceManager.setIsUsingOauth(true);
            getView().findViewById(R.id.oauth_layout).setVisibility(View.VISIBLE);
            oAuthSignInButton = getView().findViewById(R.id.sign_in_button_oauth_fragment);
            oAuthSignInButton.setEnabled(true);
            oAuthSignInButton.setTextColor(Color.WHITE);
            signInHeaderLayout.setVisibility(View.GONE);
            loginFailedLayout.setVisibility(View.GONE);
            signInBtn.setVisibility(View.GONE);
            getView().findViewById(R.id.login_fields_layout).setVisibility(View.GONE);
            oAuthSignInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The OAuth button goes through the same platform routing in signIn as the
                    // password button.
                    signIn();
                }
            });
            // Looked up in the activity rather than this fragment's view. SIGN_IN_HELP is not
            // HELP_SIGN_IN_ACTIVITY, so onActivityResult ignores this result.
            TextView helpTextView = getActivity().findViewById(R.id.help_sign_in);
            helpTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent openHelpSignIn = new Intent(getActivity(), HelpSignInActivity.class);
                    startActivityForResult(openHelpSignIn, WelcomeSlideActivity.SIGN_IN_HELP);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View contentView = inflater.inflate(R.layout.fragment_sign_in, container, false);

        // These views are cached here because the watchers, onResume and handleLoginResponse all
        // use them later.
        usernameField = contentView.findViewById(R.id.username_field);
        passwordField = contentView.findViewById(R.id.password_field);
        signInBtn = contentView.findViewById(R.id.signin_btn);
        loginFailedLayout = contentView.findViewById(R.id.login_fail_layout_signin);
        signInHeaderLayout = contentView.findViewById(R.id.sign_in_header_layout);
        signInBtn.setTextColor(getResources().getColor(R.color.button_primary_disabled));

        Button backBtn = contentView.findViewById(R.id.back_btn);
        // The back button is hidden. If shown, it would report destination -1 to the host and
        // close the keyboard.
        backBtn.setVisibility(View.GONE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null){
                    mListener.onFragmentInteraction(-1);
                    hideSoftKeyboard();
                }
            }
        });
        // Prefills the saved username. This runs before the text watchers are attached, so it
        // neither triggers them nor changes usernameChanged.
        if(preferenceManager.getSavedUserProfile() != null) {
            logger.info("found username");
            usernameField.setText(preferenceManager.getSavedUserProfile().getLoginUsername());
        }
        signInBtn.setEnabled(true);
        signInBtn.setTextColor(getResources().getColor(R.color.button_primary_enabled));
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only logs the key. Returning false lets the editor's default action handling
                // continue.
                if(actionId == KeyEvent.KEYCODE_ENTER||actionId == EditorInfo.IME_ACTION_DONE){
                    logger.info("Done pressed");}
                return false;
            }
        });
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any password edit clears the failure banner and restores the header. The button
                // is then enabled only when both fields are non-empty. For example, username "ann"
                // with an empty password disables it.
                loginFailedLayout.setVisibility(View.GONE);
                signInHeaderLayout.setVisibility(View.VISIBLE);
                if (passwordField.getText().toString().isEmpty() || usernameField.getText().toString().isEmpty()) {
                    signInBtn.setEnabled(false);
                    signInBtn.setTextColor(getResources().getColor(R.color.button_primary_disabled));
                }
                else {
                    signInBtn.setEnabled(true);
                    signInBtn.setTextColor(getResources().getColor(R.color.button_primary_enabled));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The same rule as the password watcher, so editing either field re-evaluates the
                // button against both.
                loginFailedLayout.setVisibility(View.GONE);
                signInHeaderLayout.setVisibility(View.VISIBLE);
                if (passwordField.getText().toString().isEmpty() || usernameField.getText().toString().isEmpty()) {
                    signInBtn.setEnabled(false);
                    signInBtn.setTextColor(getResources().getColor(R.color.button_primary_disabled));
                }
                else {
                    signInBtn.setEnabled(true);
                    signInBtn.setTextColor(getResources().getColor(R.color.button_primary_enabled));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Compares the field with the saved profile after each edit. For example, with a
                // saved "ann", typing "anna" sets usernameChanged to true, and deleting back to
                // "ann" leaves it true.
                if (preferenceManager != null) {
                    LoginUser currentUser = preferenceManager.getSavedUserProfile();
                    if (currentUser == null || currentUser.getLoginUsername() == null || currentUser.getLoginUsername().isEmpty()) {
                        logger.debug("username not changed");
                        usernameChanged = false;
                    } else if (!currentUser.getLoginUsername().equals(usernameField.getText().toString())) {
                        logger.debug("username changed");
                        usernameChanged = true;
                    }
                }
            }
        });

        Button showPasswordButton = contentView.findViewById(R.id.show_password_button_sign_frgmnt);
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles on an exact input-type match. Visible-password switches back to masked
                // with the open-eye icon. Any other type, including the initial one, switches to
                // visible with the closed-eye icon, so the first tap reveals the password.
                if (passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordField.setCompoundDrawablesWithIntrinsicBounds(null, null, parentActivity.getDrawable(R.drawable.icon_eye), null);
                } else {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordField.setCompoundDrawablesWithIntrinsicBounds(null, null, parentActivity.getDrawable(R.drawable.icon_eye_closed), null);
                }
            }
        });

        TextView helpSignInTextView = contentView.findViewById(R.id.help_sign_action_textview);
        helpSignInTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openHelpSignIn = new Intent(parentActivity, HelpSignInActivity.class);
                // Uses HELP_SIGN_IN_ACTIVITY so that onActivityResult turns an OK result into a
                // feedback snackbar.
                startActivityForResult(openHelpSignIn, HELP_SIGN_IN_ACTIVITY);
            }
        });

        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                signIn();
            }
        });
            // The final enabled state depends only on the username. A prefilled saved username
            // enables the button even with an empty password, until the first edit re-runs the
            // watcher check that requires both fields.
            if(usernameField.getText().toString().isEmpty()){
                signInBtn.setEnabled(false);
                signInBtn.setTextColor(getResources().getColor(R.color.button_primary_disabled));
            }else{
                signInBtn.setTextColor(getResources().getColor(R.color.button_primary_enabled));
                signInBtn.setEnabled(true);
            }

            // Ask for Touch Id right away
            if(BiometricManager.from(parentActivity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS){
                // Runs only when the device supports weak biometrics. askForTouchId still requires
                // the parent activity to be authorized before it prompts.
                askForTouchId();
            }

        return contentView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // On the "aqm" platform, the password UI is hidden again before initializeView reapplies
        // the OAuth layout. Other platforms ask the host to move to destination 0.
        if (preferenceManager != null && preferenceManager.getEnvironmentInfo() != null
                && preferenceManager.getEnvironmentInfo().getPlatform().toLowerCase().contains("aqm")) {
            signInHeaderLayout.setVisibility(View.GONE);
            loginFailedLayout.setVisibility(View.GONE);
            signInBtn.setVisibility(View.GONE);
            getView().findViewById(R.id.login_fields_layout).setVisibility(View.GONE);
            initializeView();
        }
        else {
            // Posted: this resume may come inside the pager's own transaction, which must end
            // before the pager moves again.
            getView().post(() -> {
                if(mListener != null){
                    mListener.onFragmentInteraction(0);
                }
            });
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the binder created in onCreate. Because the instance is retained, this runs
        // when the fragment is really destroyed, not on rotation.
        feedbackServiceBinder.destroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the progress dialog so it is not left showing over a stopped activity.
        dismissDialog();
    }

    public void hideSoftKeyboard(){
        // Uses the focused view's window token. When nothing has focus, it does nothing.
        if(parentActivity.getCurrentFocus()!=null){
            InputMethodManager inputMethodManager = (InputMethodManager) parentActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(parentActivity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Normally shows the plain biometric login title. When the activity is authorized and the user
     * has never been prompted, it switches to the preference-question wording. The prompted flag
     * is set before the prompt is shown, so that wording appears once even if the user cancels.
     * Failures to start are logged and not rethrown.
     */
    private void askForTouchId() {
        String prompt = getString(R.string.login_touchid_cdiMobile);
        String desc = "";
        if (parentActivity.isAuthorized() && !preferenceManager.biometricsPrompted()) {
            prompt = getString(R.string.ask_touch_id_pref_title);
            desc = getString(R.string.ask_touch_is_pref_msg);

            preferenceManager.setBiometricsPrompted(true);
        }
        final com.an.biometric.BiometricManager biometricManager = new com.an.biometric.BiometricManager.BiometricBuilder(parentActivity)
                .setTitle(prompt)
                .setSubtitle("")
                .setDescription(desc)
                .setNegativeButtonText(getString(R.string.string_cancel))
                .build();

        try {
            if (parentActivity.isAuthorized()) {
                // The prompt appears only for an authorized parent activity. Otherwise the built
                // manager is discarded.
                biometricManager.authenticate(this);
            }

        }catch(Exception e){
            logger.error("Failed to start biometrics request - "+e.getMessage());

        }
    }

    /**
     * Routes by a case-insensitive match against the Platforms names. COLLABORATE sends
     * destination 0 to the host, DEV360 sends destination 3, and every other platform starts the
     * parent activity's OAuth flow. A detached fragment (null listener) makes the first two
     * branches do nothing.
     */
    private void signIn() {
        if (preferenceManager.getEnvironmentInfo().getPlatform().equalsIgnoreCase(Platforms.COLLABORATE.toString())) {
            if (mListener != null) {
                mListener.onFragmentInteraction(0);
            }
        } else if (preferenceManager.getEnvironmentInfo().getPlatform().equalsIgnoreCase(Platforms.DEV360.toString())) {
            if (mListener != null) {
                mListener.onFragmentInteraction(3);
            }
        } else {
            logger.info("will start login sequence");
            parentActivity.oauthHelper.startAuth();
        }
    }


    /**
     * Shows a three-second (3 * 1000 ms) snackbar with an Undo action. onDismissed runs however
     * the snackbar closes, whether by timeout, swipe or action. It sends the feedback unless Undo
     * was pressed, and clears the pending text either way.
     */
    private void showSnackBar() {
        final Snackbar snackbar = Snackbar.make(getView(), "A notification has been sent to Example Corp.",
                        3 * 1000)
                .setAction("Undo",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                undoSendFeedback.set(true);
                            }
                        });
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                if (undoSendFeedback.get()) {
                    //undo feedback
                    undoSendFeedback.set(false);
                    feedbackToSend = "";
                    return;
                } else {
                    sendFeedback();
                    feedbackToSend = "";
                }
            }
        });
        snackbar.show();
    }

    public void showProgressDialog() {
        // A dialog that is still showing is kept. In every other case, including the first call
        // and after onStop dismissed it, a new one is built on the current parent activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.show();
        } else {
            dialog = new ProgressDialog(parentActivity, R.style.MyAlertDialogStyle);
            dialog.setTitle("Info");
            dialog.setMessage("Please wait while app logs in...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Does nothing when no dialog exists or it is already hidden, so onStop may call it at any
     * time.
     */
    public void dismissDialog () {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();

        }
    }
    /**
     * Maps a login result to UI. A null result shows the failure banner. Success saves the profile
     * and credentials, stores the token and moves to destination 3. A force-logout result opens a
     * dialog. A password-change request shows nothing. Other errors show the banner, except the
     * two passcode error codes, which show nothing.
     */
    private void handleLoginResponse(LoginResponse result) {
        if (result == null) {
            loginFailedLayout.setVisibility(View.VISIBLE);
            signInHeaderLayout.setVisibility(View.GONE);
            return;
        }
         if (result.getLoginSuccessFlag()) {
            loginFailedLayout.setVisibility(View.GONE);
            signInHeaderLayout.setVisibility(View.VISIBLE);
            LoginUser prevProfile = preferenceManager.getSavedUserProfile();
            // Requires an existing saved profile. Its provider id and OID are carried over, and
            // only the username is replaced with the field's text.
            LoginUser newProfile = new LoginUser(usernameField.getText().toString(),prevProfile.getProviderId(),prevProfile.getProviderOID());
            preferenceManager.saveUserProfile(newProfile);
            if (!preferenceManager.isInDemoMode()) {
                try {
                    // Stores credentials for later biometric login. This is skipped in demo mode.
                    // If encryption throws, the username is stored with an empty password instead.
                    preferenceManager.setEncryptedCredentialsForFingerPrint(usernameField.getText().toString(), passwordField.getText().toString());
                } catch (Exception e) {
                    logger.error("Error in storing the password", e);
                    preferenceManager.setEncryptedCredentialsForFingerPrint(usernameField.getText().toString(), "");
                }
            }
            CDIEngageApplication.setTokenExchangeResponse(result.getTokenExchangeResponse());


            if (mListener != null) {
                mListener.onFragmentInteraction(3);
            }
        } else if (result.getShowForceLogout()) {
             // Both buttons only close the dialog. The positive listener is empty, and the
             // negative button has no listener.
             AlertDialog.Builder adb = new AlertDialog.Builder(parentActivity);
             adb.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) { }
             });
            adb.setNegativeButton(R.string.string_cancel, null);
            AlertDialog ad = adb.create();
            ad.setMessage(getString(R.string.error_end_other_session));
            ad.show();
        } else {
             if (result.getChangePassword()) {
                 // nothing is shown when a password change is requested
             } else {
                 if (TextUtils.isEmpty(result.getErrorMessage())) {
                     loginFailedLayout.setVisibility(View.VISIBLE);
                     signInHeaderLayout.setVisibility(View.GONE);
                 }
                 else if (result.getErrorMessage().equals("Duo_NeedPassCode") || result.getErrorMessage().equals("Duo_InvalidPassCode")) {

                 }
                 else if (!TextUtils.isEmpty(result.getErrorMessage()) && result.getErrorMessage().contains("internet")) {
                     loginFailedLayout.setVisibility(View.VISIBLE);
                     signInHeaderLayout.setVisibility(View.GONE);
                 } else {
                     logger.debug("will try to log out user success" + result.getLoginSuccessFlag() + ":" + result.getErrorMessage());
                     loginFailedLayout.setVisibility(View.VISIBLE);
                     signInHeaderLayout.setVisibility(View.GONE);
                 }
             }
        }
    }

    @Override
    public void onRequestCompleted(JSONObject result) {
    }

    @Override
    public void onRequestFailed(VolleyError error) {

    }

    /**
     * Fetches identity providers on a background thread and saves them on the main thread. A null
     * or empty list leaves the previously stored list in place.
     */
    private class GetIdpProvidersTask extends AsyncTask<Void, Void, List<IdentityProvider>> {
        @Override
        protected List<IdentityProvider> doInBackground(Void... params) {
            return new GetIdentityProvidersRequest().GetIdpProviderList();
        }

        @Override
        protected void onPostExecute(List<IdentityProvider> idps) {
            super.onPostExecute(idps);
            if (idps != null && idps.size() > 0)
            {
                preferenceManager.setIDPURLKeyPairList(idps);
            }
        }
    }

    private void sendFeedback() {
        // Sends the pending message and the current attachment list through the service obtained
        // from the binder.
        feedbackServiceBinder.getService().createFeedback(feedbackToSend, getAttachments());
    }

    private Iterable<FeedbackAttachment> getAttachments() {
        // Persistent attachments are added before temporary ones, and the builder yields an
        // immutable list.
        final ImmutableList.Builder<FeedbackAttachment> attachments = ImmutableList.builder();
        addPersistentAttachments(attachments);
        addTemporaryAttachments(attachments);
        return attachments.build();
    }

    /**
     * Skips entries with null values. With the map from persistentAttachments, every value is
     * null, so nothing is added here.
     */
    private void addPersistentAttachments(ImmutableList.Builder<FeedbackAttachment> attachments) {
        final Map<String,String> persistentAttachments = persistentAttachments();
        for (Map.Entry<String, String> persistentAttachmentEntry : persistentAttachments.entrySet()) {
            if (persistentAttachmentEntry.getValue() != null) {
                attachments.add(FeedbackAttachment.persistent(persistentAttachmentEntry.getKey(),
                        persistentAttachmentEntry.getValue()));
            }
        }
    }

    private void addTemporaryAttachments(ImmutableList.Builder<FeedbackAttachment> attachments) {
        final Map<String,String> temporaryAttachments = temporaryAttachments();
        for (Map.Entry<String, String> temporaryAttachmentEntry : temporaryAttachments.entrySet()) {
            if (temporaryAttachmentEntry.getValue() != null) {
                attachments.add(FeedbackAttachment.temporary(temporaryAttachmentEntry.getKey(),
                        temporaryAttachmentEntry.getValue()));
            }
        }
    }

    /**
     * Lists the persistent attachment names, each mapped to null.
     */
    private Map<String, String> persistentAttachments() {
        final Map<String, String> persistentAttachments = Maps.newHashMap();
        persistentAttachments.put("screenshot", null);
        persistentAttachments.put("audioFeedback", null);
        return persistentAttachments;
    }

    /**
     * Lists the temporary attachment names, each mapped to null.
     */
    private Map<String, String> temporaryAttachments() {
        final Map<String, String> temporaryAttachments = Maps.newHashMap();
        temporaryAttachments.put("recordedAudioFeedback", null);
        return temporaryAttachments;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast during attach if the host does not implement the listener. Most callbacks
        // then only need to guard against detachment.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == HELP_SIGN_IN_ACTIVITY && resultCode == Activity.RESULT_OK) {
            feedbackToSend = data.getStringExtra("email")+" : Unable to login to application.";
            showSnackBar();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detachment skip the listener through their null
        // checks.
        mListener = null;
    }

    @Override
    public void onSdkVersionNotSupported() {
        logger.info("sdkversion not supported touchid");
        // Each of these "not supported, available or permitted" callbacks turns biometric use off
        // in preferences.
        preferenceManager.setUseBiometrics(false);
    }

    @Override
    public void onBiometricAuthenticationNotSupported() {
        logger.info("BiometricAuthenticationNotSupported");
        preferenceManager.setUseBiometrics(false);
    }

    @Override
    public void onBiometricAuthenticationNotAvailable() {
        logger.info("BiometricAuthenticationNotAvailable");
        preferenceManager.setUseBiometrics(false);
    }

    @Override
    public void onBiometricAuthenticationPermissionNotGranted() {
        logger.info("BiometricAuthenticationPermissionNotGranted");
        preferenceManager.setUseBiometrics(false);
    }

    @Override
    public void onBiometricAuthenticationInternalError(String error) {
        // An internal error, like a single failed match below, is only logged and leaves the
        // biometric preference unchanged.
        logger.info("BiometricAuthenticationInternalError --"+ error);

    }

    @Override
    public void onAuthenticationFailed() {
        logger.info("BiometricAuthenticationFailed");
    }

    @Override
    public void onAuthenticationCancelled() {
        // Cancelling the prompt turns biometric use off, as does an authentication error below.
        preferenceManager.setUseBiometrics(false);
    }

    @Override
    public void onAuthenticationSuccessful() {
        // Turns biometrics on, then picks the first match: refresh the token when the activity
        // says it is stale, else convert the stored token response, else start the normal sign-in
        // routing.
        preferenceManager.setUseBiometrics(true);
        if (this.parentActivity.needsTokenRefresh()) {
            this.parentActivity.performActionWithUpdatedToken(this.parentActivity);

        } else if (CDIEngageApplication.getTokenResponse() != null) {
            this.parentActivity.convertJwtToSaml(CDIEngageApplication.getTokenResponse());
        } else {
            signIn();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {

    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        preferenceManager.setUseBiometrics(false);

    }

    private void finishSuccess() {
        // The hud field is not assigned anywhere in this class, so only a non-null hud is
        // dismissed before destination 3 is reported. mListener must be attached.
        if (hud != null) hud.dismiss();
        mListener.onFragmentInteraction(3);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener
    {
        /**
         * Destination codes sent from this class are -1 (back), 0, and 3.
         */
        void onFragmentInteraction(int destination);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the superclass handles configuration changes. This class does nothing extra here
        // because the fragment is retained.
        super.onConfigurationChanged(newConfig);
    }
}
