/*
 * Stand-in for the game server's Steam Workshop client: an item's install time is the last change
 * of its folder workshop/content/<id> under the server's home.
 */
package zombie.core.znet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class SteamWorkshop {
    /** Set by GameServer at start. */
    public static SteamWorkshop instance;

    private final Path content;

    public SteamWorkshop(final Path home) {
        this.content = home.resolve("workshop").resolve("content");
    }

    /** Epoch seconds of the installed version; 0 when the item is not installed. */
    public long GetItemInstallTimeStamp(final long id) {
        try {
            return Files.getLastModifiedTime(this.content.resolve(Long.toString(id))).toInstant().getEpochSecond();
        } catch (final IOException e) {
            return 0L;
        }
    }
}
