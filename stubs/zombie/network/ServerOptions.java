/*
 * Stand-in for the game server's options: the lines of Server/<name>.ini under the server's home.
 * Mods=, WorkshopItems= and Map= are read and written in place; every other line is kept as it is.
 */
package zombie.network;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class ServerOptions {
    /** Set by GameServer at start. */
    public static ServerOptions instance;

    public final Option mods = new Option("Mods");
    public final Option workshopItems = new Option("WorkshopItems");
    public final Option map = new Option("Map");

    private final Path folder;
    private final List<String> lines = new ArrayList<>();

    /** Reads Server/<name>.ini under home; a missing file gives no lines. */
    public ServerOptions(final Path home, final String name) throws IOException {
        this.folder = home.resolve("Server");
        final Path file = this.folder.resolve(name + ".ini");
        if (Files.exists(file)) {
            this.lines.addAll(Files.readAllLines(file));
        }
    }

    /** Writes Server/<name>.ini; false when it cannot. */
    public boolean saveServerTextFile(final String name) {
        try {
            Files.createDirectories(this.folder);
            Files.write(this.folder.resolve(name + ".ini"), this.lines);
            return true;
        } catch (final IOException e) {
            return false;
        }
    }

    /** One KEY=value line of the .ini. */
    public final class Option {
        private final String prefix;

        private Option(final String key) {
            this.prefix = key + "=";
        }

        /** The value, or null when the .ini has no such line. */
        public String getValue() {
            final int index = index();
            return index < 0 ? null : lines.get(index).substring(this.prefix.length());
        }

        public void setValue(final String value) {
            final int index = index();
            if (index < 0) {
                lines.add(this.prefix + value);
            } else {
                lines.set(index, this.prefix + value);
            }
        }

        private int index() {
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).startsWith(this.prefix)) {
                    return i;
                }
            }
            return -1;
        }
    }
}
