/*
 * Tests Resolution.values and Resolution.modList. values joins Mod IDs with a backslash prefix and
 * without repeats, lists the Workshop ids, and appends the base map entries after the item
 * folders. modList lays the items out in aligned columns, followed by the excluded ones.
 */
package dev.overlord.luamodautomator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ResolutionTest {
    /**
     * Every item gets the misc bucket and 0L as its last field, since neither affects these
     * outputs.
     */
    private static Resolution.Item item(final String id, final String title, final List<String> modIds, final List<String> folders) {
        return new Resolution.Item(id, title, modIds, "misc", folders, 0L);
    }

    @Test
    void valuesJoinTheItemsAndAppendTheBaseMap() {
        final Resolution resolution = new Resolution(List.of(
            item("1", "A", List.of("a", "b"), List.of("F")),
            item("2", "B", List.of("b"), List.of("F", "G"))), List.of(), List.of());
        // Mod IDs a, b, b give \a;\b and folders F, F, G give F;G; of the base entries, " G "
        // trims to an existing G, "" is dropped and H is appended.
        assertEquals(new ServerValues("\\a;\\b", "1;2", "F;G;H"), resolution.values(List.of(" G ", "", "H")));
    }

    @Test
    void modListAlignsTheColumnsAndListsTheExcluded() {
        final Resolution resolution = new Resolution(List.of(
            item("1", "A", List.of("a"), List.of()),
            item("22", "Longer", List.of(), List.of())), List.of(item("3", "Gone", List.of(), List.of())), List.of());
        // Titles are padded to one width and ids right-aligned, so 1 and 22 end in the same
        // column; an item without Mod IDs shows "(no Mod ID)", and excluded items are indented by
        // two spaces.
        assertEquals(List.of(
            "Mod List:",
            "1. A                1  a",
            "2. Longer          22  (no Mod ID)",
            "Excluded:",
            "  Gone  3"), resolution.modList());
    }
}
