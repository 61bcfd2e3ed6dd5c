package com.intellij.database.remote.jdbc;

public final class CassParseUtils {

  /**
   * Returns the CQL string literal: the text in single quotes, each single quote inside doubled.
   */
  public static String quote(String text) {
    // Example: it's becomes 'it''s'; a null text throws NullPointerException.
    return "'" + text.replace("'", "''") + "'";
  }
}
