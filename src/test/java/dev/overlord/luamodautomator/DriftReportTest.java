/*
 * Tests DriftReport.between, which compares the running ServerValues (Mods, WorkshopItems, Map)
 * with newly resolved ones. describe names each added item by the title from the given map, or by
 * its bare id when it has none there. The boolean flag decides whether a Map= difference counts as
 * drift.
 */
package dev.overlord.luamodautomator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.Test;

class DriftReportTest {

  private static final ServerValues RUNNING = new ServerValues("\\a;\\b;\\c", "1;2;3", "X");

  @Test
  void addedRemovedAndReorderedItemsAndModIds() {
    // Shared items 1 and 3 swap their order, 4 is new and 2 is gone. Map moves from X to Y but is
    // not reported, because the flag is false; 2 is shown by id alone because only 4 has a title
    // in the map.
    var drift = DriftReport.between(RUNNING, new ServerValues("\\c;\\a;\\d", "3;1;4", "Y"), false);
    assertEquals("1 item added ('Four' (4)); 1 item removed (2); items in another order;"
        + " 1 Mod ID added (d); 1 Mod ID removed (b); Mod IDs in another order",
        drift.describe(Map.of("4", "Four")));

    // Additions alone are no new order.
    var added = DriftReport.between(RUNNING, new ServerValues("\\a;\\b;\\c;\\d", "1;2;3;4", "X"),
        false);
    // New entries appended after the old ones keep the old relative order, so neither list counts
    // as reordered.
    assertFalse(added.itemsReordered() || added.modIdsReordered());
  }

  @Test
  void mapCountsOnlyWhenCompared() {
    var other = new ServerValues("\\a;\\b;\\c", "1;2;3", "Y");
    // Only Map differs here, so the report is empty unless Map is compared.
    assertTrue(DriftReport.between(RUNNING, other, false).isEmpty());
    var drift = DriftReport.between(RUNNING, other, true);
    assertFalse(drift.isEmpty());
    assertEquals("Map= changed", drift.describe(Map.of()));
  }
}
