/*
 * Two constant timing arrays, each starting at zero and then alternating durations.
 */
package com.raltevex.mainapp;

public class VibrationPatterns {
  public static final long[] alertPattern = {0, 600, 300, 600};
  public static final long[] ringPattern = {0, 500, 400, 500};
}
