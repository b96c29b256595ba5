// Stand-in for the JIRA server's REST API v2 that the app files its feedback in (tracker.example):
// POST /rest/api/2/issue creates an issue in a project, with a new key, and keeps it;
// POST /rest/api/2/issue/{key}/attachments keeps the multipart files attached to that issue.
package com.talmezo.cdiengage.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JiraService {

    public static final String HOST = "tracker.example";
    private static final String ISSUE_PATH = "/rest/api/2/issue";
    private static final Pattern ATTACHMENTS_PATH = Pattern.compile("^/rest/api/2/issue/([^/]+)/attachments$");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /**
     * A file attached to an issue: its name, type and content (the request body as text).
     */
    public static final class Attachment {
        public final String filename;
        public final String mimeType;
        public final String content;

        Attachment(String filename, String mimeType, String content) {
            this.filename = filename;
            this.mimeType = mimeType;
            this.content = content;
        }
    }

    public static final class Issue {
        public final String key;
        public final String project;
        public final String issueType;
        public final String summary;
        public final String description;
        public final List<Attachment> attachments = new CopyOnWriteArrayList<>();

        Issue(String key, String project, String issueType, String summary, String description) {
            this.key = key;
            this.project = project;
            this.issueType = issueType;
            this.summary = summary;
            this.description = description;
        }
    }

    private static final List<Issue> issues = new CopyOnWriteArrayList<>();

    private JiraService() {
    }

    /**
     * The issues filed so far, oldest first.
     */
    public static List<Issue> issues() {
        return new ArrayList<>(issues);
    }

    static void install(StandinServer server) {
        server.route(HOST, ISSUE_PATH, JiraService::handle);
        server.onReset(issues::clear);
    }

    private static void handle(HttpExchange exchange, String body) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Any method but POST gets 405 here, on every path, while the public JIRA REST API also
        // answers GET on /rest/api/2/issue/{key} with that issue.
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandinServer.respond(exchange, 405, "text/plain", "method not allowed");
        } else if (path.equals(ISSUE_PATH)) {
            create(exchange, body);
        } else {
            Matcher matcher = ATTACHMENTS_PATH.matcher(path);
            if (matcher.matches()) {
                attach(exchange, matcher.group(1), body);
            } else {
                StandinServer.respond(exchange, 404, "text/plain", "no such resource " + path);
            }
        }
    }

    private static void create(HttpExchange exchange, String body) throws IOException {
        JsonObject fields;
        try {
            fields = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("fields");
        } catch (RuntimeException e) {
            errors(exchange, 400, Map.of("body", "not a JSON issue"));
            return;
        }
        Map<String, String> errors = new LinkedHashMap<>();
        // Only the project's key and the issue type's name are read, while JIRA also accepts
        // either one by id, so a project or type given only by id counts as missing here.
        String project = fields == null ? null : text(fields.get("project"), "key");
        String issueType = fields == null ? null : text(fields.get("issuetype"), "name");
        String summary = fields == null ? null : text(fields.get("summary"), null);
        String description = fields == null ? null : text(fields.get("description"), null);
        if (project == null || project.isEmpty()) {
            errors.put("project", "project is required");
        }
        if (issueType == null || issueType.isEmpty()) {
            errors.put("issuetype", "issue type is required");
        }
        if (summary == null || summary.trim().isEmpty()) {
            errors.put("summary", "You must specify a summary of the issue.");
        } else if (summary.length() > 255) {
            errors.put("summary", "Summary must be less than 255 characters.");
        }
        if (!errors.isEmpty()) {
            errors(exchange, 400, errors);
            return;
        }
        Issue issue;
        synchronized (issues) {
            int number = 1;
            for (Issue existing : issues) {
                if (existing.project.equals(project)) {
                    number++;
                }
            }
            issue = new Issue(project + "-" + number, project, issueType, summary, description);
            issues.add(issue);
        }
        Map<String, Object> created = new LinkedHashMap<>();
        created.put("id", String.valueOf(10000 + issues.indexOf(issue)));
        created.put("key", issue.key);
        created.put("self", "https://" + HOST + ISSUE_PATH + "/" + issue.key);
        StandinServer.json(exchange, 201, created);
    }

    private static void attach(HttpExchange exchange, String key, String body) throws IOException {
        if (!"no-check".equals(exchange.getRequestHeaders().getFirst("X-Atlassian-Token"))) {
            StandinServer.respond(exchange, 403, "text/plain", "XSRF check failed");
            return;
        }
        Issue issue = null;
        for (Issue existing : issues) {
            if (existing.key.equals(key)) {
                issue = existing;
            }
        }
        if (issue == null) {
            errors(exchange, 404, Map.of("issue", "Issue does not exist"));
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (contentType == null || !contentType.startsWith("multipart/form-data") || !boundary.find()) {
            StandinServer.respond(exchange, 415, "text/plain", "multipart/form-data expected");
            return;
        }
        List<Attachment> received = new ArrayList<>();
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            String filename = null;
            String mimeType = "application/octet-stream";
            for (String header : part.substring(0, headersEnd).trim().split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-disposition:") && lower.contains("name=\"file\"")) {
                    Matcher name = FILENAME.matcher(header);
                    filename = name.find() ? name.group(1) : null;
                } else if (lower.startsWith("content-type:")) {
                    mimeType = header.substring("content-type:".length()).trim();
                }
            }
            if (filename != null) {
                String content = part.substring(headersEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                received.add(new Attachment(filename, mimeType, content));
            }
        }
        if (received.isEmpty()) {
            errors(exchange, 400, Map.of("file", "no file in the request"));
            return;
        }
        issue.attachments.addAll(received);
        // Each entry carries only filename, mimeType and size, while JIRA's entry for an
        // attachment also has fields such as id, self, author, created and content.
        List<Map<String, Object>> answer = new ArrayList<>();
        for (Attachment attachment : received) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("filename", attachment.filename);
            entry.put("mimeType", attachment.mimeType);
            // This counts the characters of the body as text, whereas JIRA gives an attachment's
            // size in bytes, so content with multi-byte characters can report a different number
            // here.
            entry.put("size", attachment.content.length());
            answer.add(entry);
        }
        StandinServer.json(exchange, 200, answer);
    }

    private static String text(JsonElement element, String member) {
        if (element != null && member != null && element.isJsonObject()) {
            element = element.getAsJsonObject().get(member);
        }
        return element == null || element.isJsonNull() || !element.isJsonPrimitive() ? null : element.getAsString();
    }

    private static void errors(HttpExchange exchange, int status, Map<String, String> errors) throws IOException {
        StandinServer.json(exchange, status, Map.of("errorMessages", List.of(), "errors", errors));
    }
}
