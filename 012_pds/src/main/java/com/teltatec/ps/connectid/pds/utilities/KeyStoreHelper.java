package com.teltatec.ps.connectid.pds.utilities;

import com.unboundid.util.StaticUtils;
import com.unboundid.util.args.FileArgument;

import java.io.IOException;
import java.util.List;

/**
 * Reads keystore PINs from their PIN files.
 */
public final class KeyStoreHelper {

  private KeyStoreHelper() {
  }

  /**
   * Retrieves the PIN for accessing a keystore/truststore file.
   *
   * @param pinFileArg The argument whose value is the file containing the PIN. The file must contain
   *                   exactly one non-blank line, which is the PIN
   * @return The PIN, or null if not present
   * @throws  KeyStoreHelperException If there is an error reading the file or it does not have exactly one line.
   */
  public static char[] getStorePIN(FileArgument pinFileArg)
      throws KeyStoreHelperException {
    char[] pin = null;
    // An absent argument is not an error: the method returns null, so callers must handle a
    // missing PIN.
    if (pinFileArg.isPresent()) {
      final String pinPath = pinFileArg.getValue().getAbsolutePath();
      final List<String> pinLines;
      try {
        // Only non-blank lines are returned, so blank lines, including a trailing empty line, do
        // not count toward the one-line rule.
        pinLines = pinFileArg.getNonBlankFileLines();
      } catch (IOException e) {
        throw new KeyStoreHelperException(
            "TokenMgt: Unable to read the contents of the PIN file " + pinPath + ":  " + StaticUtils
            .getExceptionMessage(e), e);
      }
      // True when the file has zero or more than one non-blank line; either case aborts rather
      // than guessing which line is the PIN.
      final boolean hasWrongLineCount = 1 != pinLines.size();
      if (hasWrongLineCount) {
        throw new KeyStoreHelperException(
            "TokenMgt: The key store PIN file " + pinPath + " does not have exactly one line."
        );
      } else {
        pin = pinLines.get(0).toCharArray();
      }
    }

    return pin;
  }
}
