/*
 * Static bridge between this mod and the game server's ServerOptions singleton. read copies the
 * current Mods=, WorkshopItems= and Map= values, turning nulls into empty strings. apply sets
 * them, leaving Map= alone when it is not managed. save writes them to the .ini named after the
 * server.
 */
package dev.overlord.luamodautomator;

import java.util.Objects;

import zombie.network.GameServer;
import zombie.network.ServerOptions;

/** Reads and writes the mod lists in the server's {@code ServerOptions}. */
final class ServerOptionsAdapter {
    private ServerOptionsAdapter() {
    }

    /** The three lists as the server currently runs them. */
    static ServerValues read() {
        // Null option values become "", so ServerValues never holds null.
        final ServerOptions options = ServerOptions.instance;
        return new ServerValues(
            Objects.requireNonNullElse(options.mods.getValue(), ""),
            Objects.requireNonNullElse(options.workshopItems.getValue(), ""),
            Objects.requireNonNullElse(options.map.getValue(), ""));
    }

    /** Writes the lists; the folder list only when {@code manageMap} is on. */
    static void apply(final ServerValues values, final boolean manageMap) {
        final ServerOptions options = ServerOptions.instance;
        options.mods.setValue(values.mods());
        options.workshopItems.setValue(values.workshopItems());
        if (manageMap) {
            options.map.setValue(values.map());
        }
    }

    /** Saves the .ini; false if the server refuses. */
    static boolean save() {
        // The server name selects which .ini under Server/ is written.
        return ServerOptions.instance.saveServerTextFile(GameServer.serverName);
    }

    static String serverName() {
        return GameServer.serverName;
    }
}
