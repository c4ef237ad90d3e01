package com.teltatec.ps.cdr.pa.utils;

public final class LogMessageEncoder {
  private LogMessageEncoder(){}

  /**
   * Encodes a given message to avoid Log Injection (http://cwe.mitre.org/data/definitions/117.html)
   * vulnerabilities. Line feed and carriage return characters are replaced with underscores, so a
   * logged message cannot start additional, forged log entries.
   *
   * @param message Message to encode
   * @return Encoded message
   */
  public static String encode(String message) {
    // A null message throws NullPointerException. Other control characters are left as they are.
    return message.replace('\n', '_').replace('\r', '_');
  }

}
