/*
 * Returns the saved data holder configuration JSON as the text result of an admin action. The file
 * is found by name and read whole into one string, and a missing file is reported as text instead
 * of being thrown.
 */
package com.teltatec.ps.cdr.data.in.pf.action;

import com.teltatec.ps.cdr.data.in.pf.utils.SimpleFileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;

public class ActionDownloadClientConfiguration implements ActionDescriptor.Action {

    private static final long serialVersionUID = 1L;

    @Override
    public String actionInvoked(Configuration configuration) {
        try {
            return convertFileToString();
        } catch (FileNotFoundException e) {
            // The message goes back as the action result, so the caller sees the failure text
            // where the file content would be.
            return "FileNotFoundException, " + e.getMessage();
        }
    }

    private String convertFileToString()
            throws FileNotFoundException {
        try (Scanner scanner = new Scanner(new File(SimpleFileUtil.findDataHolderConfigFileNameWithPath("data-holder-config.json")))) {
            // The \Z delimiter makes the whole file one token. An empty file has none and gives "".
            scanner.useDelimiter("\\Z");
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
