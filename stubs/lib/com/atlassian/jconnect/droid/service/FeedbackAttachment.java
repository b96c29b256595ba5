// Stand-in for the jconnect-droid library's FeedbackAttachment (com.atlassian.jconnect.droid.service),
// which no registry serves. Only the members the app calls, plus what FeedbackService needs.
package com.atlassian.jconnect.droid.service;

/**
 * A named file to attach to a feedback issue. A temporary attachment's file is deleted once the
 * feedback has been filed; a persistent one is left alone.
 */
public final class FeedbackAttachment {

    private final String name;
    private final String path;
    private final boolean temporary;

    private FeedbackAttachment(String name, String path, boolean temporary) {
        this.name = name;
        this.path = path;
        this.temporary = temporary;
    }

    public static FeedbackAttachment persistent(String name, String path) {
        return new FeedbackAttachment(name, path, false);
    }

    public static FeedbackAttachment temporary(String name, String path) {
        return new FeedbackAttachment(name, path, true);
    }

    String getName() {
        return name;
    }

    String getPath() {
        return path;
    }

    boolean isTemporary() {
        return temporary;
    }

    @Override
    public String toString() {
        return (temporary ? "temporary " : "persistent ") + name + "=" + path;
    }
}
