package com.lenovo.lenovoabout.api;

/**
 * Holder of the results of a config check.
 */
public class AboutConfigChecker {
  public static class CheckResult {
  }
}
