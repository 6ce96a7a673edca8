/*
 * Stand-in for the game server's Steam utilities: Steam mode is on unless the server starts with
 * -nosteam.
 */
package zombie.core.znet;

public final class SteamUtils {
    /** Set by GameServer at start. */
    public static boolean steamMode = true;

    private SteamUtils() {
    }

    public static boolean isSteamModeEnabled() {
        return steamMode;
    }
}
