package com.cybozu.vmbkp.config;

/**
 * Tells what one config line is: a group header "[name]", an entry "key = value", or a comment
 * (first non-blank character '#' or ';', or a blank line).
 */
public class Parser {
  private final String line_;

  public Parser(String line) {
    line_ = line.trim();
  }

  /**
   * @return the line's context, or null when the line is none of them.
   */
  public Context getContext() {
    if (line_.isEmpty() || line_.startsWith("#") || line_.startsWith(";")) {
      return Context.COMMENT;
    }
    if (line_.matches("\\[.+\\]")) {
      return Context.GROUP;
    }
    if (line_.indexOf('=') > 0) {
      return Context.ENTRY;
    }
    return null;
  }
}
