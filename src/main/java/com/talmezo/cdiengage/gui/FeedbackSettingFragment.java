/*
 * Collects a feedback message with a problem-or-suggestion type, optional phone and email, and
 * file attachments, then hands them to the application's sendFeedback. onCreateView wires the
 * views and creates the path lists; onCreateOptionsMenu then shows the attach item, hides the send
 * item and builds the recording dialog. Image and audio picks go through a storage permission
 * check, a system picker and onActivityResult into the path lists. A recording goes through a
 * microphone check and the dialog's dismiss into selectedRecording. Sending turns these three
 * sources into attachments via getAttachments and closes the screen.
 */
package com.talmezo.cdiengage.gui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.atlassian.jconnect.droid.activity.AttachmentListAdapter;
import com.atlassian.jconnect.droid.dialog.AudioRecordingDialog;
import com.atlassian.jconnect.droid.service.FeedbackAttachment;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.common.RxActionBarActivity;
import com.talmezo.cdiengage.R;
import com.talmezo.cdiengage.gui.common.PermissionChecker;
import com.trello.rxlifecycle.ActivityEvent;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.functions.Action1;

public class FeedbackSettingFragment extends Fragment {

    private static final Logger logger = LoggerFactory.getLogger("FeedbackSettingFragment");

    RecyclerView recyclerView;
    /**
     * Kept so the text watcher can show or hide the send item; it stays null until the options
     * menu is created, and the watcher checks for that.
     */
    private MenuItem sendMenuItem = null;

    /**
     * File paths chosen in the image picker, in pick order; the index of each becomes the number
     * in its attachment key, and the list is created in onCreateView.
     */
    private volatile ArrayList<String> selectedImage = null;
    /**
     * File paths chosen in the audio picker, in pick order, numbered the same way under the
     * audioFeedback key.
     */
    private volatile ArrayList<String> selectedAudio = null;
    /**
     * Absolute path of the recording made in the dialog, or null when the dialog closed without
     * one; it is sent as a temporary attachment.
     */
    private volatile String selectedRecording = null;
    /**
     * Request codes passed with the picker intent and matched again in onActivityResult to tell
     * image picks from audio picks.
     */
    private static final int ATTACHMENT_IMAGE = 1;
    private static final int ATTACHMENT_AUDIO = 2;
    private RadioGroup feedbackTypeGroup = null;
    private EditText feedback_text_field = null;
    private EditText phone_number_field = null;
    private EditText email_address_field = null;
     /**
      * The type button currently showing the check mark, kept so the next selection can remove the
      * mark from it.
      */
     private RadioButton selectedFeedbackBtn = null;
    /**
     * Set when the recording dialog is shown and cleared when it is dismissed, so repeated record
     * taps do not show it again while it is open.
     */
    private boolean isRecording = false;
    /**
     * Created in onCreateOptionsMenu, so the record action and setSelectedRecording rely on the
     * menu having been created first.
     */
    private volatile AudioRecordingDialog audioRecordingDialog;
    AttachmentListAdapter attachmentListAdapter;


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem fileAttachItem = menu.findItem(R.id.jconnect_droid_attach);
        if (fileAttachItem != null) {
            fileAttachItem.setVisible(true);
        }

        // The send item starts hidden and disabled; the text watcher in onCreateView turns it on
        // only while the message field has text.
        sendMenuItem = menu.findItem(R.id.action_send_query);
        if (sendMenuItem != null) {
            sendMenuItem.setVisible(false);
            sendMenuItem.setEnabled(false);
            sendMenuItem.setTitle("Send");
        }

        // A new dialog is built each time the menu is created.
        audioRecordingDialog = AudioRecordingDialog.forRecordingInTempDir(getActivity(), "recording.mp3");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to the return false at the end.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().setTitle(R.string.title_settings);
                break;
            case R.id.action_send_query:
            // For example, with phone 555, an empty email and the message Hi under a problem, the
            // text starts with Problem-Phone : 555 and ends with Message : Hi.
            String text = "";
                // The keyboard is hidden first, while the focused view still exists, before the
                // screen closes below.
                hideSoftKeyboard();
                text = text + "Phone : " + phone_number_field.getText().toString() + "\n";
                text = text + "Email :  : " + email_address_field.getText().toString() + "\n";
                text = text + "Message : " + feedback_text_field.getText().toString() + "\n";
                // Both branches send the same text and attachment list and differ only in the
                // prefix.
                switch (feedbackTypeGroup.getCheckedRadioButtonId()) {
                    case R.id.having_problem_btn:
                        text = "Problem-" + text;
                        ((CDIEngageApplication) CDIEngageApplication.getAppContext()).sendFeedback(text, getAttachments());
                        break;
                    case R.id.have_suggestion_button:
                        text = "Suggestion-" + text;
                        ((CDIEngageApplication) CDIEngageApplication.getAppContext()).sendFeedback(text, getAttachments());
                        break;
                }

                // Inside FeedbackActivity the whole activity is closed; in any other host the
                // title is reset and this fragment's back stack entry is popped at once.
                if (getActivity() != null && getActivity() instanceof FeedbackActivity) {
                    getActivity().finish();
                }
                else {
                    getActivity().setTitle(R.string.title_settings);
                    getFragmentManager().popBackStackImmediate();
                }
                break;
            case R.id.jconnect_droid_attach_image:
                // Picking needs storage access, so startAttachment runs the permission check
                // before opening the picker.
                startAttachment(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ATTACHMENT_IMAGE);
                break;
            case R.id.jconnect_droid_attach_audio:
                startAttachment(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ATTACHMENT_AUDIO);
                break;
            case R.id.jconnect_droid_attach_record_audio:
                // Unlike startAttachment, no takeFirst filter is applied here, so the action runs
                // for each permission result emitted before STOP and checks the permission name
                // itself.
                PermissionChecker checker = CDIEngageApplication.defaultPermissionChecker();
                Action1<Pair<String, PermissionChecker.Result>> permissionAction = new Action1<Pair<String, PermissionChecker.Result>>() {
                    @Override
                    public void call(final Pair<String, PermissionChecker.Result> stringResultPair) {
                            String permissionName = stringResultPair.first;
                            // Results for other permissions on the shared observable are ignored,
                            // as are results other than Allowed and Denied.
                            if (permissionName.equals(Manifest.permission.RECORD_AUDIO)) {
                                if (stringResultPair.second == PermissionChecker.Result.Allowed) {
                                    if (!isRecording) {
                                        audioRecordingDialog.show();
                                        isRecording = true;
                                    }
                                    // The dismiss listener stores the recording path and clears
                                    // the flag, so the next record tap can open the dialog again.
                                    audioRecordingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            setSelectedRecording();
                                            isRecording = false;
                                        }
                                    });
                                } else if (stringResultPair.second == PermissionChecker.Result.Denied) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    // The OK button has an empty handler; the neutral button's
                                    // click still closes the dialog.
                                    builder.setNeutralButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.setMessage(getString(R.string.error_mic_permission_denied));
                                    alert.show();
                                }
                            }
                    }
                };
                // The host is cast to RxActionBarActivity, so this works in MainActivity and in
                // FeedbackActivity. The subscription ends at the activity's STOP event, so a
                // permission result that arrives after that is not handled.
                checker.getPermissionObservable()
                        .compose(((RxActionBarActivity)getActivity()).<Pair<String, PermissionChecker.Result>>bindUntilEvent(ActivityEvent.STOP))
                        .subscribe(permissionAction);
                // The check is requested only after subscribing, so a result emitted during this
                // call can reach the action.
                checker.checkPermission(Manifest.permission.RECORD_AUDIO, getActivity(), getString(R.string.permission_rationale_mic_recording));
                break;
        }

        return false;
    }

    /**
     * Shared by image and audio picks: the content URI decides what the picker lists, and the
     * request code tells onActivityResult which list gets the path.
     */
    private void startAttachment(final Uri attachmentUri, final int requestCode) {
        PermissionChecker checker = CDIEngageApplication.defaultPermissionChecker();
        Action1<Pair<String, PermissionChecker.Result>> permissionAction = new Action1<Pair<String, PermissionChecker.Result>>() {
            @Override
            public void call(final Pair<String, PermissionChecker.Result> stringResultPair) {
                String permissionName = stringResultPair.first;
                if (permissionName.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (stringResultPair.second == PermissionChecker.Result.Allowed) {
                        // ACTION_PICK on the media collection URI lets the user choose one item;
                        // the choice returns to onActivityResult under requestCode.
                        Intent intent = new Intent(Intent.ACTION_PICK, attachmentUri);
                        startActivityForResult(intent, requestCode);
                    } else if (stringResultPair.second == PermissionChecker.Result.Denied) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setNeutralButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });


                        AlertDialog alert = builder.create();
                        alert.setMessage(getString(R.string.error_read_storage_permission_denied));
                        alert.show();
                    }
                }
            }
        };
        // Only the first storage decision is taken, so an earlier attach does not act on a later
        // one.
        checker.getPermissionObservable()
                .compose(((RxActionBarActivity)getActivity()).<Pair<String, PermissionChecker.Result>>bindUntilEvent(ActivityEvent.STOP))
                .takeFirst(result -> result.first.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
                .subscribe(permissionAction);
        // As in the record branch, the request follows the subscription.
        checker.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getActivity(), getString(R.string.permission_rationale_read_storage));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, and any result other than RESULT_OK such as a cancelled pick,
        // change nothing.
        switch (requestCode) {
            case ATTACHMENT_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    // The picked content URI is resolved to a file path through the DATA column; a
                    // null path is still added to the list but is skipped when attachments are
                    // built.
                    final Uri imageUri = data.getData();
                    final String[] filedata = {MediaStore.Images.Media.DATA};
                    selectedImage.add(getFilePath(imageUri, filedata));
                    // The adapter gets a one-element list with the same path, resolved by a second
                    // query.
                    attachmentListAdapter.setAttachmentData(new ArrayList<String>() {{
                        add(getFilePath(imageUri, filedata));
                    }} );
                }
                break;
            case ATTACHMENT_AUDIO:
                if (resultCode == Activity.RESULT_OK) {
                    final Uri audioUri = data.getData();
                    final String[] filedata = {MediaStore.Audio.Media.DATA};
                    selectedAudio.add(getFilePath(audioUri, filedata));
                    attachmentListAdapter.setAttachmentData(new ArrayList<String>() {{
                        add(getFilePath(audioUri, filedata));
                    }} );
                }
                break;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {


        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        final View rootView = inflater.inflate(R.layout.fragment_feedback_setting, container, false);
        feedbackTypeGroup = rootView.findViewById(R.id.feedback_radio_group);
        feedback_text_field = rootView.findViewById(R.id.feedback_summary_edit_text);
        phone_number_field = rootView.findViewById(R.id.phone_option_editText);
        email_address_field = rootView.findViewById(R.id.email_option_edit_text);


        // The message field stays disabled until a feedback type is chosen in the radio group
        // below.
        feedback_text_field.setEnabled(false);

       
        // If the list setup throws, the error is only logged and attachmentListAdapter may stay
        // null.
        try {
            recyclerView = rootView.findViewById(R.id.feedback_attachment_list_view);
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);

            attachmentListAdapter = new AttachmentListAdapter(this);
            recyclerView.setAdapter( attachmentListAdapter);

        }
        catch(Exception e) {
            logger.error("Error in feedback:" + e.getMessage());
        }
        feedbackTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            // Both cases do the same work: remove the mark from the previous button, enable the
            // message field as multi-line text with capitalized sentences, and put the
            // verification mark on the right of the newly checked button.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checkedButton = group.findViewById(checkedId);
                switch (checkedId) {

                    case R.id.having_problem_btn:

                        if (selectedFeedbackBtn != null)
                            selectedFeedbackBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        selectedFeedbackBtn = checkedButton;
                        feedback_text_field.setEnabled(true);
                        feedback_text_field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        feedback_text_field.setTypeface(Typeface.DEFAULT);

                        checkedButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.verification_mark, 0);

                        break;
                    case R.id.have_suggestion_button:

                        if (selectedFeedbackBtn != null)
                            selectedFeedbackBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        feedback_text_field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        feedback_text_field.setTypeface(Typeface.DEFAULT);
                        feedback_text_field.setEnabled(true);
                        selectedFeedbackBtn = checkedButton;

                        checkedButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.verification_mark, 0);
                        break;

                }
            }
        });

         feedback_text_field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only emptiness matters, so a single space already shows the send item.
                if (charSequence.length() > 0) {
                    if (sendMenuItem != null) {
                        sendMenuItem.setVisible(true);
                        sendMenuItem.setEnabled(true);
                    }
                } else {
                    if (sendMenuItem != null) {
                        sendMenuItem.setVisible(false);
                        sendMenuItem.setEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // The path lists are created anew each time the view is created, so picks made before the
        // view is recreated are dropped.
        selectedImage = new ArrayList<>();
        selectedAudio = new ArrayList<>();

 
        return rootView;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Persistent entries come from the picked files and temporary ones from the recording; an
     * ImmutableList is returned, so callers cannot add to it.
     */
    private Iterable<FeedbackAttachment> getAttachments() {
        ImmutableList.Builder<FeedbackAttachment> feedbackAttachment = ImmutableList.builder();
        addPersistentAttachments(feedbackAttachment);
        addTemporaryAttachments(feedbackAttachment);
        return feedbackAttachment.build();
    }

    /**
     * Keys number each list from zero: two images and one audio file give screenshot0, screenshot1
     * and audioFeedback0. Because a HashMap is used, the attachments follow its iteration order,
     * not the pick order.
     */
    private Map<String, String> persistentAttachments() {
        Map<String, String> persistentAttachments = Maps.newHashMap();

        for (int i =0;i<selectedImage.size();i++)
        {
           persistentAttachments.put("screenshot"+i, selectedImage.get(i));
        }
        for (int i =0;i<selectedAudio.size();i++)
        {
            persistentAttachments.put("audioFeedback"+i, selectedAudio.get(i));
        }
        return persistentAttachments;
    }

    /**
     * Holds one key, whose value is null when nothing was recorded.
     */
    private Map<String, String> temporaryAttachments() {
        Map<String, String> unsavedAttachments = Maps.newHashMap();
        unsavedAttachments.put("recordedAudioFeedback", selectedRecording);
        return unsavedAttachments;
    }

    private void addPersistentAttachments(ImmutableList.Builder<FeedbackAttachment> feedbackAttachments) {
        final Map<String, String> persistentAttachments = persistentAttachments();
        for (Map.Entry<String, String> entry : persistentAttachments.entrySet()) {
            // Null paths, from a failed path lookup, are left out.
            if (entry.getValue() != null) {
                feedbackAttachments.add(FeedbackAttachment.persistent(entry.getKey(), entry.getValue()));
            }
        }
    }

    private void addTemporaryAttachments(ImmutableList.Builder<FeedbackAttachment> feedbackAttachments) {
        final Map<String, String> unsavedAttachments = temporaryAttachments();
        for (Map.Entry<String, String> entry : unsavedAttachments.entrySet()) {
            // A null value here means no recording, so no temporary attachment is added.
            if (entry.getValue() != null) {
                feedbackAttachments.add(FeedbackAttachment.temporary(entry.getKey(), entry.getValue()));
            }
        }
    }

    /**
     * Called from the recording dialog's dismiss listener, so closing the dialog without a
     * recording also clears any earlier one.
     */
    private void setSelectedRecording() {
        if (audioRecordingDialog.hasRecording()) {
            selectedRecording = audioRecordingDialog.getRecording().getAbsolutePath();
            logger.debug("selected recording:" + selectedRecording);
            attachmentListAdapter.setAttachmentData(new ArrayList<String>() {{
                add(selectedRecording);
            }} );
        } else {
            selectedRecording = null;
            logger.debug("no audio recording");
        }
    }

    /**
     * Does nothing when no view in the activity has focus, since the window token is taken from
     * that view.
     */
    public void hideSoftKeyboard() {
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Returns true whenever the file cannot be decoded as a bitmap, so any file that is not a
     * readable image counts as audio.
     */
    public Boolean isMediaAudio(String fileName) {
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        return bitmap == null;
    }

    /**
     * Only the first row of the query and the first requested column are read. Without a row or
     * that column the path is null.
     */
    private String getFilePath(Uri contentUri, String[] column) {
        Cursor cursor = getActivity().getContentResolver().query(contentUri, column, null, null, null);
        boolean hasRow = cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(column[0]);
        String filePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
        cursor.close();
        return filePath;
    }
}
