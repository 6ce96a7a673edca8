/*
 * Stand-in for Zomboid Forge's storage failure: a table file that cannot be read or written.
 */
package dev.overlord.zomboidforge.api.storage;

public class StorageException extends Exception {
    private static final long serialVersionUID = 1;

    public StorageException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
