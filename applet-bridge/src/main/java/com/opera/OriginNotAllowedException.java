package com.opera;

/**
  * An exception thrown when the code attempts to access a domain which
  * is not allowed to be accessed from the host of the code.
  */
public class OriginNotAllowedException extends Exception {
  /**
   * Creates the exception with no detail message.
   */
  OriginNotAllowedException() {
  }

  OriginNotAllowedException(final String s) {
    super(s);
  }
}
