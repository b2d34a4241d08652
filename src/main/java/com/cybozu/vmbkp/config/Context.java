package com.cybozu.vmbkp.config;

/**
 * What a config line is.
 */
public enum Context {
  GROUP, ENTRY, COMMENT
}
