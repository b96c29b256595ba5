// Stand-in for the jconnect-droid library's AudioRecordingDialog (com.atlassian.jconnect.droid.dialog),
// which no registry serves. Only the members the app calls; show() and setOnDismissListener come
// from android.app.Dialog.
package com.atlassian.jconnect.droid.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dialog with Record/Stop and Done controls that records audio from the microphone with
 * MediaRecorder into one file. Dismissing the dialog while recording stops the recording and
 * keeps it.
 */
public class AudioRecordingDialog extends Dialog {

    private static final Logger logger = LoggerFactory.getLogger(AudioRecordingDialog.class);

    private final File recording;
    private final TextView statusText;
    private final Button recordButton;
    private MediaRecorder recorder;
    private FileOutputStream output;
    private boolean recorded = false;

    private AudioRecordingDialog(Context context, File recording) {
        super(context);
        this.recording = recording;
        setTitle("Record audio");

        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        statusText = new TextView(getContext());
        statusText.setText("Press Record to start.");
        layout.addView(statusText);

        recordButton = new Button(getContext());
        recordButton.setText("Record");
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });
        layout.addView(recordButton);

        Button doneButton = new Button(getContext());
        doneButton.setText("Done");
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        layout.addView(doneButton);

        setContentView(layout);
    }

    /**
     * A dialog that records into the file of the given name in the context's cache directory.
     */
    public static AudioRecordingDialog forRecordingInTempDir(Context context, String fileName) {
        return new AudioRecordingDialog(context, new File(context.getCacheDir(), fileName));
    }

    /**
     * True once a recording has been completed in this dialog and its file is still there.
     */
    public boolean hasRecording() {
        return recorded && recording.exists();
    }

    public File getRecording() {
        return recording;
    }

    private void startRecording() {
        recorded = false;
        if (recording.exists() && !recording.delete()) {
            logger.warn("Could not delete the previous recording " + recording);
        }
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            output = new FileOutputStream(recording);
            mediaRecorder.setOutputFile(output.getFD());
            mediaRecorder.prepare();
            mediaRecorder.start();
            recorder = mediaRecorder;
            statusText.setText("Recording…");
            recordButton.setText("Stop");
        } catch (IOException | RuntimeException e) {
            logger.error("Could not start recording: " + e.getMessage());
            mediaRecorder.release();
            closeOutput();
            recording.delete();
            statusText.setText("Recording failed.");
        }
    }

    private void stopRecording() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
            recorded = true;
        } catch (RuntimeException e) {
            // stop() fails when no audio was captured; such a file holds no usable recording.
            logger.error("Could not stop recording: " + e.getMessage());
            recorded = false;
        } finally {
            recorder.release();
            recorder = null;
            closeOutput();
        }
        if (!recorded) {
            recording.delete();
        }
        statusText.setText(recorded ? "Recorded." : "Recording failed.");
        recordButton.setText("Record");
    }

    private void closeOutput() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                logger.warn("Could not close the recording file: " + e.getMessage());
            }
            output = null;
        }
    }

    /**
     * Runs when the dialog is dismissed, before the dismiss listener, so the listener sees the
     * finished recording.
     */
    @Override
    protected void onStop() {
        stopRecording();
        super.onStop();
    }
}
