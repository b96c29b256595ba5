// Stand-in for the feedback service of the jconnect-droid library (com.atlassian.jconnect.droid.service),
// which no registry serves. Only the member the app calls: createFeedback.
package com.atlassian.jconnect.droid.service;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Files feedback as an issue in a JIRA server through its REST API v2, then uploads the
 * attachments to that issue. The work runs on the binder's worker thread, never on the caller's.
 */
public class FeedbackService {

    private static final Logger logger = LoggerFactory.getLogger(FeedbackService.class);
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final int MAX_SUMMARY_LENGTH = 255;

    private final OkHttpClient client;
    private final Executor executor;
    private final String serverUrl;
    private final String projectKey;
    private final String issueType;
    private final String authorization;

    FeedbackService(OkHttpClient client, Executor executor, String serverUrl, String projectKey,
                    String issueType, String authorization) {
        this.client = client;
        this.executor = executor;
        this.serverUrl = serverUrl;
        this.projectKey = projectKey;
        this.issueType = issueType;
        this.authorization = authorization;
    }

    /**
     * Files the text as a new issue (summary = its first line, description = the whole text) and
     * attaches the given files. Temporary attachments are deleted afterwards.
     */
    public void createFeedback(final String text, Iterable<FeedbackAttachment> attachments) {
        final List<FeedbackAttachment> attachmentList = new ArrayList<>();
        if (attachments != null) {
            for (FeedbackAttachment attachment : attachments) {
                attachmentList.add(attachment);
            }
        }
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        fileFeedback(text == null ? "" : text, attachmentList);
                    } finally {
                        deleteTemporary(attachmentList);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            logger.error("Feedback not sent, the feedback service has been stopped");
            deleteTemporary(attachmentList);
        }
    }

    private void fileFeedback(String text, List<FeedbackAttachment> attachments) {
        if (serverUrl == null || serverUrl.isEmpty() || projectKey == null || projectKey.isEmpty()) {
            logger.error("Feedback not sent, no feedback server configured");
            return;
        }
        String issueKey;
        try {
            issueKey = createIssue(text);
        } catch (IOException | JSONException e) {
            logger.error("Feedback not sent: " + e.getMessage());
            return;
        }
        if (issueKey == null) {
            return;
        }
        logger.info("Feedback filed as " + issueKey);
        for (FeedbackAttachment attachment : attachments) {
            try {
                attach(issueKey, attachment);
            } catch (IOException e) {
                logger.error("Attachment " + attachment.getName() + " not sent: " + e.getMessage());
            }
        }
    }

    private String createIssue(String text) throws IOException, JSONException {
        JSONObject fields = new JSONObject();
        fields.put("project", new JSONObject().put("key", projectKey));
        fields.put("summary", summaryOf(text));
        fields.put("description", text);
        fields.put("issuetype", new JSONObject().put("name", issueType));
        String body = new JSONObject().put("fields", fields).toString();

        Request.Builder builder = new Request.Builder()
                .url(serverUrl + "/rest/api/2/issue")
                .post(RequestBody.create(body, JSON))
                .header("Accept", "application/json");
        if (authorization != null && !authorization.isEmpty()) {
            builder.header("Authorization", authorization);
        }
        try (Response response = client.newCall(builder.build()).execute()) {
            String responseBody = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                logger.error("Feedback not sent, server answered " + response.code() + ": " + responseBody);
                return null;
            }
            return new JSONObject(responseBody).getString("key");
        }
    }

    private void attach(String issueKey, FeedbackAttachment attachment) throws IOException {
        if (attachment.getPath() == null) {
            return;
        }
        File file = new File(attachment.getPath());
        if (!file.isFile()) {
            logger.warn("Attachment " + attachment.getName() + " skipped, no file at " + file);
            return;
        }
        String fileName = attachment.getName() + extensionOf(file.getName());
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, RequestBody.create(file, MediaType.parse(contentType)))
                .build();
        Request.Builder builder = new Request.Builder()
                .url(serverUrl + "/rest/api/2/issue/" + issueKey + "/attachments")
                .post(body)
                .header("X-Atlassian-Token", "no-check")
                .header("Accept", "application/json");
        if (authorization != null && !authorization.isEmpty()) {
            builder.header("Authorization", authorization);
        }
        try (Response response = client.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) {
                logger.error("Attachment " + attachment.getName() + " not sent, server answered " + response.code());
            } else {
                logger.debug("Attachment " + attachment.getName() + " added to " + issueKey);
            }
        }
    }

    private static String summaryOf(String text) {
        String summary = text.trim();
        int newline = summary.indexOf('\n');
        if (newline >= 0) {
            summary = summary.substring(0, newline).trim();
        }
        if (summary.isEmpty()) {
            summary = "Feedback";
        }
        if (summary.length() > MAX_SUMMARY_LENGTH) {
            summary = summary.substring(0, MAX_SUMMARY_LENGTH);
        }
        return summary;
    }

    private static String extensionOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(dot) : "";
    }

    private static void deleteTemporary(List<FeedbackAttachment> attachments) {
        for (FeedbackAttachment attachment : attachments) {
            if (attachment.isTemporary() && attachment.getPath() != null) {
                File file = new File(attachment.getPath());
                if (file.exists() && !file.delete()) {
                    logger.warn("Could not delete temporary attachment " + file);
                }
            }
        }
    }
}
