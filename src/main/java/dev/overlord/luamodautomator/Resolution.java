/*
 * Holds a resolved collection: the items in load order, the excluded items, and the warnings.
 * values joins the items into the server's three ;-separated lists, appending the configured base
 * map folders. modList renders the items as aligned log lines, followed by the excluded ones.
 */
package dev.overlord.luamodautomator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** A collection resolved into a load order, a mod list, and the server's three variables. */
record Resolution(List<Item> items, List<Item> excluded, List<String> warnings) {
    /** One collection item as the mod list shows it. */
    record Item(String id, String title, List<String> modIds, String bucket, List<String> mapFolders, long timeUpdated) {
    }

    /** The three variables to write; {@code baseMap} folders follow the items' own, deduplicated. */
    ServerValues values(final List<String> baseMap) {
        // LinkedHashSet keeps first-seen order and drops duplicates, so a Mod ID or folder shared
        // by two items appears once.
        final Set<String> modIds = new LinkedHashSet<>();
        final Set<String> folders = new LinkedHashSet<>();
        for (final Item item : this.items) {
            modIds.addAll(item.modIds());
            folders.addAll(item.mapFolders());
        }
        // Base folders go after the items' folders, stripped and skipping blank entries. For
        // example, item folders [F] with base [" B ", ""] give "F;B".
        for (final String folder : baseMap) {
            if (!folder.isBlank()) {
                folders.add(folder.strip());
            }
        }
        // Each Mod ID gets a leading backslash: ids a and b give "\a;\b", and items 1 and 2 give
        // "1;2".
        return new ServerValues(
            modIds.stream().map(modId -> "\\" + modId).collect(Collectors.joining(";")),
            this.items.stream().map(Item::id).collect(Collectors.joining(";")),
            String.join(";", folders));
    }

    /** The mod list ready for the log, aligned in columns. */
    List<String> modList() {
        final List<String> lines = new ArrayList<>();
        // Width of the largest index, e.g. 12 items give 2, so the numbers align.
        final int numberWidth = String.valueOf(items.size()).length();
        // Starts at 1, so the format width is never zero even when every title is empty or there
        // are no items.
        int titleWidth = 1;
        int modIdsWidth = 1;
        for (final Item item : items) {
            titleWidth = Math.max(titleWidth, item.title().length());
            modIdsWidth = Math.max(modIdsWidth, modIds(item).length());
        }
        lines.add("Mod List:");
        for (int i = 0; i < items.size(); i++) {
            final Item item = items.get(i);
            // The id is right-aligned in ten columns; stripTrailing removes the padding after the
            // last column.
            lines.add(("%" + numberWidth + "d. %-" + titleWidth + "s  %10s  %-" + modIdsWidth + "s").formatted(i + 1, item.title(), item.id(), modIds(item)).stripTrailing());
        }
        if (!excluded.isEmpty()) {
            lines.add("Excluded:");
            for (final Item item : excluded) {
                lines.add("  %s  %s".formatted(item.title(), item.id()));
            }
        }
        return lines;
    }

    private static String modIds(final Item item) {
        // A placeholder keeps the column filled for items without a Mod ID.
        return item.modIds().isEmpty() ? "(no Mod ID)" : String.join(", ", item.modIds());
    }
}
