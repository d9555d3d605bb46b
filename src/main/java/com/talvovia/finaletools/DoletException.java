package com.talvovia.finaletools;

/**
 * The class of exceptions that are thrown when something goes wrong in the
 * doLet that is considered fatal.
 *
 * If performing actions that might be cancelled, a
 * {@link DoletCancelledException} might be thrown.
 */
class DoletException
    extends Exception {
  /**
   * Exception with a message.
   *
   * @param message the message
   */
  DoletException(String message) {
    super(message);
  }
}
