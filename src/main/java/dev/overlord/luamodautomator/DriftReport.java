/*
 * Compares two ServerValues at two levels, Workshop IDs and Mod IDs, each as added, removed and
 * reordered, plus an optional map check. between builds the report, isEmpty tells whether anything
 * drifted, and describe turns it into one line of semicolon-joined parts. The set differences and
 * order checks ignore duplicate entries.
 */
package dev.overlord.luamodautomator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * How the current server values differ from the running server's: Workshop IDs and Mod IDs
 * added, removed or reordered, and optionally whether the map folders changed.
 *
 * @param itemsAdded Workshop IDs newly in the current values
 * @param itemsRemoved Workshop IDs gone from the current values
 * @param itemsReordered whether the common Workshop IDs appear in another order
 * @param modIdsAdded Mod IDs newly in the current values
 * @param modIdsRemoved Mod IDs gone from the current values
 * @param modIdsReordered whether the common Mod IDs appear in another order
 * @param mapChanged whether the map folders changed
 */
record DriftReport(List<String> itemsAdded, List<String> itemsRemoved, boolean itemsReordered,
                   List<String> modIdsAdded, List<String> modIdsRemoved, boolean modIdsReordered,
                   boolean mapChanged) {

  /**
   * Compares the running server's values with the current ones.
   *
   * @param running the running server's values
   * @param current the currently resolved values
   * @param compareMap whether map-folder changes count as drift
   * @return the comparison
   */
  static DriftReport between(ServerValues running, ServerValues current, boolean compareMap) {
    var runningItems = running.workshopIds();
    var currentItems = current.workshopIds();
    var runningMods = running.modIds();
    var currentMods = current.modIds();
    // Added means in current and not in running, hence missingFrom(running, current); removed is
    // the reverse. With compareMap false, mapChanged is always false even when the folders differ.
    return new DriftReport(missingFrom(runningItems, currentItems),
        missingFrom(currentItems, runningItems), reordered(runningItems, currentItems),
        missingFrom(runningMods, currentMods), missingFrom(currentMods, runningMods),
        reordered(runningMods, currentMods),
        compareMap && !running.mapFolders().equals(current.mapFolders()));
  }

  /** Whether no difference was found. */
  boolean isEmpty() {
    return itemsAdded.isEmpty() && itemsRemoved.isEmpty() && !itemsReordered
        && modIdsAdded.isEmpty() && modIdsRemoved.isEmpty() && !modIdsReordered && !mapChanged;
  }

  /**
   * Describes the differences in prose, naming added and removed items by title where known.
   *
   * @param titles Workshop titles keyed by Workshop ID
   * @return the prose form
   */
  String describe(Map<String, String> titles) {
    var parts = new ArrayList<String>();
    // Parts appear in a fixed order: items added, removed and reordered, then the same for Mod
    // IDs, then Map=.
    if (!itemsAdded.isEmpty()) {
      parts.add(count(itemsAdded.size(), "item") + " added (" + items(itemsAdded, titles) + ")");
    }
    if (!itemsRemoved.isEmpty()) {
      parts.add(count(itemsRemoved.size(), "item") + " removed (" + items(itemsRemoved, titles)
          + ")");
    }
    if (itemsReordered) {
      parts.add("items in another order");
    }
    if (!modIdsAdded.isEmpty()) {
      parts.add(count(modIdsAdded.size(), "Mod ID") + " added (" + String.join(", ", modIdsAdded)
          + ")");
    }
    if (!modIdsRemoved.isEmpty()) {
      parts.add(count(modIdsRemoved.size(), "Mod ID") + " removed (" + String.join(", ",
          modIdsRemoved) + ")");
    }
    if (modIdsReordered) {
      parts.add("Mod IDs in another order");
    }
    if (mapChanged) {
      parts.add("Map= changed");
    }
    return parts.isEmpty() ? "no differences" : String.join("; ", parts);
  }

  /**
   * Elements of {@code to} that are absent from {@code from}, deduplicated in order of
   * {@code to}.
   */
  private static List<String> missingFrom(List<String> from, List<String> to) {
    var present = new HashSet<>(from);
    // distinct keeps the first occurrence, so an ID listed twice in to is reported once.
    return to.stream().filter(entry -> !present.contains(entry)).distinct().toList();
  }

  /**
   * Whether the IDs common to both lists appear in a different order.
   */
  private static boolean reordered(List<String> running, List<String> current) {
    // Example: running A, B, C and current C, A, D reduce to A, C and C, A, so reordered is true;
    // an added D or a removed B alone never sets it.
    var inRunning = new HashSet<>(running);
    var inCurrent = new HashSet<>(current);
    return !running.stream().filter(inCurrent::contains).distinct().toList().equals(current
        .stream().filter(inRunning::contains).distinct().toList());
  }

  private static String count(int count, String noun) {
    // Example: 1 gives '1 item', 3 gives '3 items'.
    return count + " " + noun + (count == 1 ? "" : "s");
  }

  private static String items(List<String> ids, Map<String, String> titles) {
    var named = new ArrayList<String>();
    for (var id : ids) {
      var title = titles.get(id);
      // IDs without a known title are shown bare.
      named.add(title == null ? id : "'" + title + "' (" + id + ")");
    }
    return String.join(", ", named);
  }
}
