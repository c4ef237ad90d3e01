// Stand-in for the federation server SDK's admin action (a button on the configuration screen); not the real SDK.
// The host's admin action route calls the action with the instance's configuration and answers its text.
package org.sourceid.saml20.adapter.gui;

import java.io.Serializable;

import org.sourceid.saml20.adapter.conf.Configuration;

public class ActionDescriptor {

    /** What the button does. */
    public interface Action extends Serializable {
        String actionInvoked(Configuration configuration);
    }

    private final String name;
    private final String description;
    private final String downloadContentType;
    private final String downloadFileName;
    private final Action action;

    public ActionDescriptor(String name, String description, Action action) {
        this(name, description, null, null, action);
    }

    /** An action whose text is answered as a download of that content type and file name. */
    public ActionDescriptor(String name, String description, String downloadContentType, String downloadFileName,
            Action action) {
        this.name = name;
        this.description = description;
        this.downloadContentType = downloadContentType;
        this.downloadFileName = downloadFileName;
        this.action = action;
    }

    public String getName() { return name; }

    public String getDownloadContentType() { return downloadContentType; }

    public String getDownloadFileName() { return downloadFileName; }

    public Action getAction() { return action; }
}
