package com.talvovia.finaletools;

/**
 * To be thrown when something requests that a doLet be cancelled.
 */
final class DoletCancelledException
    extends DoletException {
  /** Mask used to unscramble the stored string. */
  private static final char[] KEY = { 43, 42, 45, 19, 64 };

  private static final String message;  
  static {
    message = decode("");
  }

  /**
   * Cancellation exception.
   */
  DoletCancelledException() {
    super(message);
  }

  /**
   * Unmask a stored string with the repeating key.
   */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] ^= KEY[i % KEY.length];
    }
    return new String(chars).intern();
  }
}
