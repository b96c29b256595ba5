/*
 * Welcome-flow screen where the user either picks a predefined environment or starts a demo
 * session. Choosing a spinner entry loads that platform's endpoint JSON through
 * CDIEngageApplication, turns it into a UserLoginProfile, saves it in PreferenceManager and
 * enables the config button, which then tells the hosting WelcomeSlideActivity to move on with
 * index 1. The demo button instead flags demo mode, stores a fixed demo user, reads endpoint JSON
 * from a bundled raw resource, saves it the same way and signals index 3. The host must implement
 * OnFragmentInteractionListener or attaching fails.
 */
package com.talmezo.cdiengage.gui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.beans.LoginUser;
import com.talmezo.cdiengage.beans.UserLoginProfile;
import com.talmezo.cdiengage.common.EncryptionManager;
import com.talmezo.cdiengage.common.Platforms;
import com.talmezo.cdiengage.common.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment for barcode button
 **/
public class BarcodeButtonFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    private static final Logger logger = LoggerFactory.getLogger("BarcodeButtonFragment");

    private OnFragmentInteractionListener mListener;
    Button startWithConfigButton;
    private Boolean isScanningIDP = false;

    private Spinner spinner = null;

    @Override
    public void onResume(){
        super.onResume();

        // Selecting position 0, the placeholder entry, puts the spinner back to its no-environment
        // state each time the fragment resumes; when this changes the selection, onItemSelected
        // then disables the config button.
        if(spinner!=null)
            spinner.setSelection(0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_barcode_button, container, false);
        startWithConfigButton = v.findViewById(R.id.select_config_button);
        // Starts disabled so the host cannot be advanced until onItemSelected receives a real
        // environment entry.
        startWithConfigButton.setEnabled(false);
        // The click goes to the hosting activity cast to WelcomeSlideActivity rather than through
        // mListener, so this fragment only works inside that activity.
        startWithConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WelcomeSlideActivity) getActivity()).onFragmentInteraction(1);
            }
        });

        spinner = v.findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(this);
        // Environments shown in the spinner
        List<String> environmentList = new ArrayList<String>();
        // Order matters: onItemSelected switches on the row id, which ArrayAdapter reports as the
        // position, so index 0 is the placeholder and entries 1 to 5 must stay in step with the
        // cases there.
        environmentList.add("Select Config");
        environmentList.add("AQM-RD");
        environmentList.add("AQM-DI");
        environmentList.add("AQM-CT");
        environmentList.add("AQM-QA");
        environmentList.add("AQM-PROD");

        // Creating adapter for spinner
        ArrayAdapter<String> environmentAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, environmentList);
        // Drop down layout style - list view with radio button
        environmentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spinner.setAdapter(environmentAdapter);

        Button demoButton = v.findViewById(R.id.demo_button);
        demoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceManager prefManager = PreferenceManager.getInstance();
                // Demo mode is flagged before any endpoint data is read, so it stays set even if
                // the later steps fail.
                prefManager.setIsInDemoMode(true);
                LoginUser demoUser = new LoginUser("DEMO_USER","123","123");

                //store the demo user credentials in preferences
                PreferenceManager.getInstance().saveUserProfile(demoUser);
                EncryptionManager encryptManager = EncryptionManager.getInstance();
                // If encrypt throws, the fingerprint credentials are stored for the demo user with
                // an empty second value instead.
                try {
                    encryptManager.encrypt("DEMOuser!");
                    prefManager.setEncryptedCredentialsForFingerPrint("DEMO_USER", "DEMOuser!");
                } catch (Exception e) {
                    logger.error("Error in storing the password",e);
                    prefManager.setEncryptedCredentialsForFingerPrint("DEMO_USER", "");
                }

                try {
                    // The demo endpoint comes from the bundled raw resource, not from
                    // CDIEngageApplication; an empty string from a read failure makes nextValue
                    // throw, so nothing is saved and the screen does not change.
                    String demoEndpoint = readDataForPlatform();
                    JSONObject endpointJSON = (JSONObject) new JSONTokener(demoEndpoint).nextValue();
                    UserLoginProfile  endpointObj = new UserLoginProfile(endpointJSON);
                    PreferenceManager.getInstance().saveEnvironmentInfo(endpointObj);

                    //close this screen
                    ((WelcomeSlideActivity) getActivity()).onFragmentInteraction(3);
                }catch (Exception e) {

                }
            }
        });

        return v;
    }

    /**
     * Reads the whole raw resource as text one line at a time, adding a newline after each, so a
     * two-line file "a" and "b" gives "a\nb\n". A failure while reading is logged and yields an
     * empty string, while a failure opening the resource propagates to the caller; the finally
     * block closes the stream either way.
     */
    private String readDataForPlatform(){
        InputStream inputStream = null;

        StringBuilder builder = new StringBuilder();
        try {
            inputStream =
                    getResources().openRawResource(R.raw.collab_dev_endpoints);

            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            try {
                while ((line = in.readLine()) != null) {
                    builder.append(line);
                    builder.append('\n');
                }
                in.close();
                return builder.toString();
            } catch (Exception e) {
                logger.error("unable to read data from local resource xml for emulator");
                return "";
            }
        } finally {
            safeClose(inputStream);
        }
    }

    /**
     * Closes the stream if present and ignores IOException, so it can run in a finally block after
     * the reader has already closed the same stream.
     */
    public static void safeClose(InputStream inputStream){
        if(inputStream!=null){
            try{
                inputStream.close();
            }catch (IOException ioe){
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host does not implement the listener
        // interface.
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
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String epData="";
        // The id from ArrayAdapter equals the position, so 1 to 5 map to the spinner entries in
        // the order they were added; anything else, including the placeholder at 0, disables the
        // config button and leaves epData empty.
        switch((int)id){
            case 1:
                //AQM-RD
                startWithConfigButton.setEnabled(true);
                epData = CDIEngageApplication.readDataForPlatform(Platforms.AQMRD.toString());
                break;
            case 2:
                //AQM-DI
                startWithConfigButton.setEnabled(true);
                epData = CDIEngageApplication.readDataForPlatform(Platforms.AQMDI.toString());
                break;
            case 3:
                //AQM-CT
                startWithConfigButton.setEnabled(true);
                epData = CDIEngageApplication.readDataForPlatform(Platforms.AQMCT.toString());
                break;
            case 4:
                //AQM-QA
                startWithConfigButton.setEnabled(true);
                epData = CDIEngageApplication.readDataForPlatform(Platforms.AQMQA.toString());
                break;
            case 5:
                //AQM-PROD
                startWithConfigButton.setEnabled(true);
                epData = CDIEngageApplication.readDataForPlatform(Platforms.AQMPROD.toString());
                break;
            default:
                //disable
                startWithConfigButton.setEnabled(false);
                logger.info("no environment selected");
                break;
        }
        try{
            // An empty epData skips saving, so earlier environment info is kept; a parse failure
            // is only logged, and the config button stays enabled in that case.
            if(!epData.isEmpty()) {
                JSONObject endpointJSON = (JSONObject) new JSONTokener(epData).nextValue();
                UserLoginProfile endpointObj = new UserLoginProfile(endpointJSON);
                //save env data into  preference
                PreferenceManager.getInstance().saveEnvironmentInfo(endpointObj);
            }}catch (Exception ex){
                logger.info("failed to read endpoint raw data - "+ex.getMessage());
            }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int index);
    }
}
