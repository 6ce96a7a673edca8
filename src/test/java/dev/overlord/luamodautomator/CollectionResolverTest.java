/*
 * Tests CollectionResolver.resolve. It takes Workshop items, an order of buckets and priority
 * references, and options keyed by Workshop id or by Mod ID. It returns the ordered items, the
 * excluded items and the warnings, or it throws ConfigurationException. The helpers build items
 * from plain strings, turn null option arguments into empty Optionals, and reduce a resolution to
 * its list of ids.
 */
package dev.overlord.luamodautomator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class CollectionResolverTest {

  private static WorkshopItem item(String id, String title, String description, String... tags) {
    return WorkshopItem.of(id, title, description, List.of(tags), 0);
  }

  /**
   * Each null argument becomes an empty Optional, so a test sets only the option fields it names.
   */
  private static Settings.Item options(List<String> modIds, String title, String bucket,
      Integer position, Boolean exclude) {
    return new Settings.Item(Optional.ofNullable(modIds), Optional.ofNullable(title),
        Optional.ofNullable(bucket), Optional.ofNullable(position), Optional.ofNullable(exclude));
  }

  private static List<String> ids(List<Resolution.Item> items) {
    return items.stream().map(Resolution.Item::id).toList();
  }

  @Test
  void bucketsPriorityAndPositionsOrderTheItems() throws ConfigurationException {
    var collection = List.of(
        item("1", "Frame", "Mod ID: frame", "Framework"),
        // A Map Folder line beats the Framework tag.
        item("2", "Town", "Mod ID: town\nMap Folder: Town", "Framework"),
        item("3", "A", "Mod ID: a"),
        item("4", "B", "Mod ID: b"),
        item("5", "C", "Mod ID: c"));
    // Priority "TOWN" still finds item 2, whose Mod ID is "town", so the reference is matched
    // regardless of case; "nothing" matches no item and only raises the warning checked below.
    var order = new Settings.Order(List.of("framework", "misc", "map"), List.of("TOWN", "nothing"));
    // Key "5" is a Workshop id and key "a" is the Mod ID of item 3; position 99 lies past the five
    // items, so item 3 ends up last.
    var resolution = CollectionResolver.resolve(collection, order,
        Map.of("5", options(null, null, null, 1, null), "a", options(null, null, null, 99, null)));

    // Buckets give 1 3 4 5 2, priority moves 2 to the top, 5 is inserted first and 3 is clamped
    // to the end.
    assertEquals(List.of("5", "2", "1", "4", "3"), ids(resolution.items()));
    // Item 2 lands in the map bucket even though it carries the Framework tag, because its
    // description has a Map Folder line.
    assertEquals("map", resolution.items().get(1).bucket());
    assertEquals(List.of("[order] priority: 'nothing' matches no item of the collection; ignored."),
        resolution.warnings());
  }

  @Test
  void optionsByWorkshopIdAndModIdMergeAndExclude() throws ConfigurationException {
    var collection = List.of(
        item("1", "Frame", "Mod ID: frame", "Framework"),
        item("2", "Old", "Mod ID: old"),
        item("3", "Gone", "Mod ID: gone"));
    // Keys "1" and "frame" both name item 1, so their options merge: the title comes from
    // [items.1] and the bucket from [items.frame], which alone sets it. "old" swaps item 2's Mod
    // IDs for "new", and "999" names no item.
    var overrides = Map.of(
        "1", options(null, "Core", null, null, null),
        "frame", options(null, "Ignored", "misc", null, null),
        "old", options(List.of("new"), null, null, null, null),
        "3", options(null, null, "nowhere", null, true),
        "999", options(null, "X", null, null, null));
    // Only framework and misc are listed, yet item 3 asks for "nowhere"; its exclusion keeps that
    // from failing.
    var resolution = CollectionResolver.resolve(collection,
        new Settings.Order(List.of("framework", "misc"), List.of("new")), overrides);

    // The priority reference finds item 2 by the Mod ID that mod_ids sets.
    assertEquals(List.of("2", "1"), ids(resolution.items()));
    var core = resolution.items().get(1);
    assertEquals("Core", core.title());
    assertEquals("misc", core.bucket());
    assertEquals(List.of("new"), resolution.items().get(0).modIds());
    // An excluded item in an unlisted bucket raises nothing.
    assertEquals(List.of("3"), ids(resolution.excluded()));
    assertEquals(List.of("[items.999] matches no item of the collection; ignored.",
        "[items.frame] and [items.1] name the same item; [items.1] wins where both set a field."),
        resolution.warnings());
  }

  @Test
  void anItemInAnUnlistedBucketIsAConfigurationError() {
    // Item 2 has no tags and no Map Folder line, so it falls into misc, which this order does not
    // list.
    var exception = assertThrows(ConfigurationException.class, () -> CollectionResolver.resolve(
        List.of(item("1", "Frame", "Mod ID: frame", "Framework"), item("2", "A", "Mod ID: a")),
        new Settings.Order(List.of("framework"), List.of()), Map.of()));
    assertEquals("'A' (2) lands in bucket 'misc', which [order] buckets does not list.",
        exception.getMessage());
  }

  @Test
  void missingAndDuplicateModIdsAreWarnedAbout() throws ConfigurationException {
    // Items 1 and 2 share one exact Mod ID, item 3 differs from them only in case, item 4 names
    // none, and item 5 is unknown to Steam.
    var resolution = CollectionResolver.resolve(List.of(
        item("1", "A", "Mod ID: shared"),
        item("2", "B", "Mod ID: shared"),
        item("3", "C", "Mod ID: SHARED"),
        item("4", "D", "no ids"),
        WorkshopItem.missing("5")),
        new Settings.Order(List.of("misc"), List.of()), Map.of());

    var warnings = resolution.warnings();
    // The per-item warnings for 4 and 5 come first, then the exact duplicate, then the case-only
    // clash.
    assertEquals(4, warnings.size());
    assertTrue(warnings.get(0).startsWith("'D' (4) names no Mod ID in its description;"));
    assertTrue(warnings.get(1).startsWith("Steam returns no details for 5 "));
    assertEquals("Mod ID 'shared' is named by 'A' (1) and 'B' (2); Mods= lists it once.",
        warnings.get(2));
    assertEquals("Mod IDs 'shared' of 'A' (1) and 'SHARED' of 'C' (3) differ only in case;"
        + " Mods= lists both.", warnings.get(3));
    // A missing item keeps its place as the fifth item and gets a placeholder title built from its
    // id.
    assertEquals("(untitled 5)", resolution.items().get(4).title());
  }
}
