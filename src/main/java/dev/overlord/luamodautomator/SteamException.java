/*
 * A checked exception whose message is meant for the log and the status lines.
 */
package dev.overlord.luamodautomator;

/** Steam Workshop data could not be obtained or was rejected; the message says what happened. */
final class SteamException extends Exception {
    private static final long serialVersionUID = 1;

    SteamException(final String message) {
        super(message);
    }

    SteamException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
