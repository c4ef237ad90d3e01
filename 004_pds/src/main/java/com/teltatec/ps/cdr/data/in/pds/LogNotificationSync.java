package com.teltatec.ps.cdr.data.in.pds;

import com.unboundid.directory.sdk.sync.api.SyncDestination;
import com.unboundid.directory.sdk.sync.config.SyncDestinationConfig;
import com.unboundid.directory.sdk.sync.types.EndpointException;
import com.unboundid.directory.sdk.sync.types.SyncOperation;
import com.unboundid.directory.sdk.sync.types.SyncServerContext;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;
import com.unboundid.util.args.StringArgument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LogNotificationSync
 * This class serves as a Sync destination. Upon modifications and deletions of the source entry
 * it will log a JSON document describing that change.
 */
public class LogNotificationSync extends
      SyncDestination {

  private static final String CONFIG_LOG_FILE_PATH = "log-file-path";
  private Logger logger = null;
  private SyncServerContext serverContext;

  @Override
  public void defineConfigArguments(ArgumentParser parser) throws ArgumentException {
    // This extension defines --log-file-path
    try {
      // Required, taking exactly one value.
      parser.addArgument(new StringArgument('f', CONFIG_LOG_FILE_PATH, true, 1, "",
            "Log file path."));
    }
    catch (ArgumentException e) {
      // serverContext is not set before initializeSyncDestination: the server reports the failure.
      throw e;
    }
  }

  @Override
  public void initializeSyncDestination(final SyncServerContext serverContext,
        final SyncDestinationConfig config, final ArgumentParser parser) throws EndpointException {
    super.initializeSyncDestination(serverContext, config, parser);
    this.serverContext = serverContext;

    //Get the ConsentLogger to use.
    String logFilePath = parser.getStringArgument(CONFIG_LOG_FILE_PATH).getValue();
    this.logger = createLogInstance("ConsentLogger", logFilePath);
    // ALL keeps the logger's level from filtering out these INFO records.
    this.logger.setLevel(Level.ALL);
  }

  @Override
  public String getCurrentEndpointURL() {
    return "Sync:LogNotificationSync:PUT";
  }

  @Override
  public List<Entry> fetchEntry(Entry destEntryMappedFromSrc, SyncOperation currentOperation) {
    List<Entry> returnList = new ArrayList<Entry>();
    // Always returns exactly one entry: the mapped source entry stands in for the destination's
    // current state, with no lookup.
    returnList.add(destEntryMappedFromSrc);
    return returnList;
  }

  @Override
  public void createEntry(final Entry entryToCreate, final SyncOperation currentOperation)
        throws EndpointException {
    // Don't care about this one
  }

  @Override
  public void modifyEntry(final Entry entryToModify, final List<Modification> modsToApply,
        final SyncOperation currentOperation) throws EndpointException {

    // Description of change
    JSONObject responseObject = new JSONObject();
    String modType = currentOperation.getChangeLogEntry().getChangeType().getName();

    // Loop through the changes
    for (Modification mod : modsToApply) {

      String attrName = mod.getAttributeName();
      String[] values = mod.getValues();

      try {
        // A later modification of the same attribute replaces the earlier one in the object, so
        // only the last one per attribute is logged.
        responseObject.put(attrName, values);
      }
      catch (JSONException e) {
        // This is not expected to happen
      }
    }

    // Each record reads like modify({"cn":["x"]}); an empty modification list logs modify({}).
    logger.log(Level.INFO, modType + "(" + responseObject.toString() + ")");

  }

  @Override
  public void deleteEntry(final Entry entryToDelete, final SyncOperation currentOperation)
        throws EndpointException {

    // Description of change...
    JSONObject responseObject = new JSONObject();
    String modType = "delete";

    // Loop through each attribute
    for (Attribute attr : entryToDelete.getAttributes()) {
      String attrName = attr.getName();
      String[] values = attr.getValues();

      try {
        responseObject.put(attrName, values);
      }
      catch (JSONException e) {
        // This is not expected to happen
      }

    }

    logger.log(Level.INFO, modType + "(" + responseObject.toString() + ")");
  }

  //Returns the named logger with a file handler writing to the given file
  public static Logger createLogInstance(final String loggerName, final String logFileName) {
    // Logger.getLogger returns one shared logger per name in the JVM, so the handlers an earlier
    // call added are closed and removed before the new FileHandler is added.
    final Logger logger = Logger.getLogger(loggerName);
    for (Handler handler : logger.getHandlers()) {
      logger.removeHandler(handler);
      handler.close();
    }
    FileHandler fh;
    try {
      // The name is a FileHandler pattern, so sequences such as %t, %h and %g are expanded, and an
      // existing file is overwritten rather than appended to.
      fh = new FileHandler(logFileName);
      logger.addHandler(fh);
      SimpleFormatter formatter = new SimpleFormatter();
      fh.setFormatter(formatter);
    }
    catch (SecurityException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return logger;
  }

  @Override
  public String getExtensionName() {
    return "LogNotificationSync";
  }

  @Override
  public String[] getExtensionDescription() {
    return (new String[]{"Logs object changes"});
  }

}
