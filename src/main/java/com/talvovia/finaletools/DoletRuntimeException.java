package com.talvovia.finaletools;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Wrapper for all unhandled exceptions.
 */
final class DoletRuntimeException
    extends RuntimeException {

  /**
   * The cause of the grief; when wrapping another DoletRuntimeException its
   * cause is kept here instead, so nesting does not pile up.
   */
  private final Throwable cause;
  
  /**
   * The name of the method where the exception occurred.
   */
  private final String source;
  
  /**
   * Create a wrapper exception whose .getMessage() returns a localized text
   * interpretation of the unhandled exception.
   *
   * @param cause the base exception; if it is a DoletRuntimeException, then
   * the embedded details (cause and source) is used here
   * @param source the name of the hosting method
   */
  DoletRuntimeException(Throwable cause, String source) {
    if(cause instanceof DoletRuntimeException) {
      final DoletRuntimeException dre = (DoletRuntimeException) cause;
      
      this.source = dre.getSource();
      this.cause  = dre.getCause();
    }
    else {
      this.source = source;
      this.cause  = cause;
    }
  }
 
  /**
   * Forwarding exception cause accessor.  If this exception was created from
   * an existing DoletRuntimeException, its cause is returned as opposed to any
   * unhandled exception that caused it.
   *
   * @return the cause.
   */
  @Override
  public Throwable getCause() {
    return this.cause;
  }

  /**
   * Get the name of the method where the exception occurred.
   *
   * @return the name
   */
  public String getSource() {
    return this.source;
  }

  /**
   * Get the error message.
   *
   * @return the formatted message
   */
  @Override
  public String getMessage() {
    return(MessageFormat.format(ResourceBundle.
                                getBundle(strings[1],
                                          Locale.getDefault()).
                                getString(strings[0]),
                                this.source,
                                this.cause.getMessage()));
  }

  /**
   * Get the text value of this exception.
   *
   * @return value as "message"
   */
  @Override
  public String toString() {
    return(MessageFormat.format(ResourceBundle.
                                getBundle(strings[1],
                                          Locale.getDefault()).
                                getString(strings[0]),
                                this.source,
                                this.cause.toString()));
  }

  /** Mask used to unscramble the stored strings. */
  private static final char[] KEY = { 98, 25, 53, 126, 57 };

  private static final String[] strings;
  static {
    strings = new String[2];
    strings[0] = decode("");
    strings[1] = decode("");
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
