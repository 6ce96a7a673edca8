/*
 * Checked exception carrying only a message; because resolve declares it, its callers must handle
 * it.
 */
package dev.overlord.luamodautomator;

/**
 * Raised when the configuration contradicts the collection, such as an item landing in a
 * bucket that {@code [order] buckets} does not list.
 */
final class ConfigurationException extends Exception {

  private static final long serialVersionUID = 1L;

  ConfigurationException(String message) {
    super(message);
  }
}
