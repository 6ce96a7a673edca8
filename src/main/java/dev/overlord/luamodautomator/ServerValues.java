/*
 * Holds the three raw ;-separated lists and splits them into entries on demand. Entries are
 * stripped and empty ones are dropped, so " a; ;b " gives [a, b].
 */
package dev.overlord.luamodautomator;

import java.util.Arrays;
import java.util.List;

/** The three ;-separated lists the server copies from its .ini. */
record ServerValues(String mods, String workshopItems, String map) {
    /** The Mod IDs of {@code Mods=}, without the backslashes its entries may carry. */
    List<String> modIds() {
        // Removes every backslash first, so "\a;\b" gives [a, b].
        return entries(this.mods.replace("\\", ""));
    }

    List<String> workshopIds() {
        return entries(this.workshopItems);
    }

    List<String> mapFolders() {
        return entries(this.map);
    }

    private static List<String> entries(final String value) {
        return Arrays.stream(value.split(";"))
            .map(String::strip)
            .filter(entry -> !entry.isEmpty())
            .toList();
    }
}
