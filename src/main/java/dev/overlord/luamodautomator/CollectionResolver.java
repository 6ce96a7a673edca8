/*
 * Builds the ordered mod list from the fetched collection and the per-item options in four steps.
 * overrides maps every option key to one Workshop ID. resolve applies the options, splits items
 * into active and excluded, and collects warnings. order arranges the active items by bucket,
 * priority and position, and duplicateModIds warns about clashing Mod IDs. A name index of
 * Workshop IDs and lowercased Mod IDs lets keys and priority references name an item either way.
 * All state is local to one call, and only unlisted buckets abort it; every other issue becomes
 * warning text.
 */
package dev.overlord.luamodautomator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * Turns the collection and the configuration into the resolved mod list.
 *
 * <p>Item options are keyed either by Workshop ID (digits only) or by a Mod ID of the item,
 * matched without regard to case. Each item lands in a bucket: the override's bucket if set,
 * otherwise map, framework or misc in that order of precedence. Items follow the order of
 * {@code [order] buckets}; entries of {@code [order] priority} move to the top, and an item
 * with a position is inserted at that position of the whole list. An active item whose bucket
 * is not listed raises a {@link ConfigurationException}; everything else that looks wrong ends
 * up in {@link Resolution#warnings()}.
 */
final class CollectionResolver {

  /** Bucket of items with a Map Folder line. */
  static final String MAP = "map";

  /** Bucket of items tagged “Framework”. */
  static final String FRAMEWORK = "framework";

  /** Bucket of all remaining items. */
  static final String MISC = "misc";

  private CollectionResolver() {
  }

  /**
   * Resolves the collection into the load order.
   *
   * @param collection the collection as fetched
   * @param order the {@code [order]} configuration
   * @param overrides per-item options by configuration key
   * @return the resolved mod list with warnings
   * @throws ConfigurationException if an active item lands in a bucket that
   *         {@code [order] buckets} does not list
   */
  static Resolution resolve(List<WorkshopItem> collection, Settings.Order order,
      Map<String, Settings.Item> overrides) throws ConfigurationException {
    var warnings = new ArrayList<String>();
    var byId = new LinkedHashMap<String, WorkshopItem>();
    var resolved = overrides(collection, overrides, warnings);
    // A Workshop ID listed twice in the collection is kept once, with the data and place of its
    // first occurrence.
    for (var item : collection) {
      byId.putIfAbsent(item.id(), item);
    }
    var active = new ArrayList<Resolution.Item>();
    var excluded = new ArrayList<Resolution.Item>();
    var problems = new ArrayList<String>();
    for (var item : byId.values()) {
      var override = resolved.getOrDefault(item.id(), Settings.Item.NONE);
      var resolvedItem = apply(item, override);
      // Excluded items skip every check below, so an excluded item may sit in an unlisted bucket
      // or name no Mod ID without any message.
      if (override.excluded()) {
        excluded.add(resolvedItem);
        continue;
      }
      // Unlisted buckets are gathered instead of thrown at once, so the single exception names
      // every offending item.
      if (!order.buckets().contains(resolvedItem.bucket())) {
        problems.add("'" + resolvedItem.title() + "' (" + item.id() + ") lands in bucket '"
            + resolvedItem.bucket() + "', which [order] buckets does not list.");
      }
      if (resolvedItem.modIds().isEmpty()) {
        warnings.add(item.found()
            ? "'" + resolvedItem.title() + "' (" + item.id() + ") names no Mod ID in its"
                + " description; it stays in WorkshopItems= but not in Mods=. Set"
                + " [items." + item.id() + "] mod_ids to load it."
            : "Steam returns no details for " + item.id() + " (private, unlisted, or"
                + " removed); it stays in WorkshopItems= but not in Mods=. Set"
                + " [items." + item.id() + "] mod_ids to load it.");
      }
      // Only Mod IDs read from the description are checked for spaces; IDs set through mod_ids are
      // taken as written without a warning.
      if (override.modIds().isEmpty()) {
        for (var modId : resolvedItem.modIds()) {
          if (modId.chars().anyMatch(Character::isWhitespace)) {
            warnings.add("'" + resolvedItem.title() + "' (" + item.id() + ") names the Mod ID '"
                + modId + "', which contains spaces; Mods= lists it as written. Set [items."
                + item.id() + "] mod_ids to confirm or correct it.");
          }
        }
      }
      if (item.map() && item.mapFolders().isEmpty()) {
        warnings.add("'" + resolvedItem.title() + "' (" + item.id() + ") has a Map Folder line"
            + " without a folder name; it adds nothing to Map=.");
      }
      active.add(resolvedItem);
    }
    if (!problems.isEmpty()) {
      throw new ConfigurationException(String.join(" ", problems));
    }
    // The index is rebuilt from the resolved options, so priority references also match Mod IDs
    // set through mod_ids.
    var ordered = order(active, order, resolved, index(collection, resolved), warnings);
    // Runs on the final order, so the item named first in a duplicate warning is the one placed
    // earlier in Mods=.
    duplicateModIds(ordered, warnings);
    return new Resolution(List.copyOf(ordered), List.copyOf(excluded), List.copyOf(warnings));
  }

  /**
   * Resolves the configured item options against the collection into one entry per item,
   * keyed by Workshop ID. Keys matching no item of the collection are warned about and
   * ignored. Workshop ID keys are taken first, then the other keys in sorted order; when
   * several keys name the same item, their options merge and the key taken first wins every
   * field both set.
   */
  private static Map<String, Settings.Item> overrides(List<WorkshopItem> collection,
      Map<String, Settings.Item> overrides, List<String> warnings) {
    var ids = new LinkedHashSet<String>();
    var byId = new HashMap<String, Settings.Item>();
    var keyOf = new HashMap<String, String>();
    // TreeMap sorts the keys, so the order of warnings and of merge precedence does not depend on
    // the iteration order of the map passed in.
    var sorted = new TreeMap<>(overrides);
    for (var item : collection) {
      ids.add(item.id());
    }
    // Digit-only keys are taken in a first pass, so a key naming an item by Workshop ID always
    // beats a Mod ID key for the same item.
    for (var entry : sorted.entrySet()) {
      if (!isWorkshopId(entry.getKey())) {
        continue;
      }
      if (ids.contains(entry.getKey())) {
        byId.put(entry.getKey(), entry.getValue());
        keyOf.put(entry.getKey(), entry.getKey());
      } else {
        warnings.add("[items." + entry.getKey()
            + "] matches no item of the collection; ignored.");
      }
    }
    // This index holds only the Workshop ID options. A Mod ID key can therefore match a Mod ID
    // that such an option sets through mod_ids, as well as one from the description.
    var index = index(collection, byId);
    for (var entry : sorted.entrySet()) {
      if (isWorkshopId(entry.getKey())) {
        continue;
      }
      var id = index.get(entry.getKey().toLowerCase(Locale.ROOT));
      if (id == null) {
        warnings.add("[items." + quoted(entry.getKey())
            + "] matches no item of the collection; ignored.");
        continue;
      }
      var existing = byId.get(id);
      if (existing == null) {
        byId.put(id, entry.getValue());
        keyOf.put(id, quoted(entry.getKey()));
      } else {
        // Example: keys 123 and mymod both name item 123. 123 was taken in the first pass, so it
        // is the one kept on fields both set.
        warnings.add("[items." + quoted(entry.getKey()) + "] and [items." + keyOf.get(id)
            + "] name the same item; [items." + keyOf.get(id) + "] wins where both set a field.");
        byId.put(id, existing.or(entry.getValue()));
      }
    }
    return byId;
  }

  /**
   * Maps the names of the items to their Workshop IDs: the Workshop IDs themselves, then the
   * lowercased Mod IDs from the override or else the description, then the lowercased Mod IDs
   * from the description. The first claim per name wins.
   */
  private static Map<String, String> index(List<WorkshopItem> collection,
      Map<String, Settings.Item> overrides) {
    // Workshop IDs go in first, and later passes only use putIfAbsent. A Mod ID spelled like
    // another item's Workshop ID therefore always resolves to that other item.
    var index = new HashMap<String, String>();
    for (var item : collection) {
      index.put(item.id(), item.id());
    }
    for (var item : collection) {
      var override = overrides.getOrDefault(item.id(), Settings.Item.NONE);
      for (var modId : override.modIds().orElse(item.modIds())) {
        index.putIfAbsent(modId.toLowerCase(Locale.ROOT), item.id());
      }
    }
    // This last pass keeps description Mod IDs findable after mod_ids replaced them, unless
    // another item already claimed that name.
    for (var item : collection) {
      for (var modId : item.modIds()) {
        index.putIfAbsent(modId.toLowerCase(Locale.ROOT), item.id());
      }
    }
    return index;
  }

  /**
   * Merges one item with its options: mod_ids, title and bucket from the options take precedence.
   * A blank Workshop title becomes a placeholder containing the ID, and an option bucket is
   * stripped so surrounding spaces cannot make it miss the bucket list.
   */
  private static Resolution.Item apply(WorkshopItem item, Settings.Item override) {
    var modIds = override.modIds().map(List::copyOf).orElse(item.modIds());
    var title = override.title().orElse(
        item.title().isEmpty() ? "(untitled " + item.id() + ")" : item.title());
    var bucket = override.bucket().map(String::strip).orElseGet(() -> bucket(item));
    return new Resolution.Item(item.id(), title, modIds, bucket, item.mapFolders(),
        item.timeUpdated());
  }

  /**
   * A Map Folder line beats a Framework tag, so a map tagged Framework still lands in map.
   */
  private static String bucket(WorkshopItem item) {
    if (item.map()) {
      return MAP;
    }
    if (item.tags().stream().anyMatch(tag -> tag.equalsIgnoreCase("Framework"))) {
      return FRAMEWORK;
    }
    return MISC;
  }

  /**
   * Orders the items under the order configuration; the caller guarantees all buckets are listed.
   * Priority comes first, the rest follows the buckets, then each item with a position is
   * inserted at that position of the list, clamped to its bounds.
   */
  private static List<Resolution.Item> order(List<Resolution.Item> items,
      Settings.Order order, Map<String, Settings.Item> overrides, Map<String, String> index,
      List<String> warnings) {
    var byId = new LinkedHashMap<String, Resolution.Item>();
    var base = new ArrayList<String>();
    for (var item : items) {
      byId.put(item.id(), item);
    }
    // Duplicate bucket names are collapsed first; otherwise items of a repeated bucket would be
    // added twice.
    for (var bucket : new LinkedHashSet<>(order.buckets())) {
      for (var item : items) {
        if (item.bucket().equals(bucket)) {
          base.add(item.id());
        }
      }
    }
    var priority = new LinkedHashSet<String>();
    // References to excluded items are found in the index but not in byId, so they are dropped
    // without a warning.
    for (var reference : order.priority()) {
      var id = lookup(reference, index);
      if (id.isEmpty()) {
        warnings.add("[order] priority: '" + reference + "' matches no item of the collection;"
            + " ignored.");
      } else if (byId.containsKey(id.get())) {
        priority.add(id.get());
      }
    }
    var ordered = new ArrayList<>(priority);
    // Priority items keep the order of [order] priority and are not repeated in their bucket's
    // place.
    base.stream().filter(id -> !priority.contains(id)).forEach(ordered::add);
    var pinned = new ArrayList<String>();
    // Pinned items are collected in base order. Because List.sort is stable, items with equal
    // positions keep their bucket order.
    for (var id : base) {
      if (overrides.getOrDefault(id, Settings.Item.NONE).position().isPresent()) {
        pinned.add(id);
      }
    }
    pinned.sort(Comparator.comparingInt(id -> overrides.get(id).position().orElseThrow()));
    // All pinned items are removed before any is inserted, so each position counts against the
    // unpinned list plus the pinned items already inserted.
    ordered.removeAll(pinned);
    // Positions are 1-based and applied in ascending order. Example: five unpinned items u1 to u5,
    // A at position 1 and B at 3: A goes to index 0, then B to index 2, giving A u1 B u2 u3 u4 u5.
    // Position 0 or below clamps to the front, and one beyond the size clamps to the end.
    for (var id : pinned) {
      ordered.add(Math.clamp(overrides.get(id).position().orElseThrow() - 1, 0,
          ordered.size()), id);
    }
    return ordered.stream().map(byId::get).toList();
  }

  /**
   * Warns about Mod IDs named by several active items and about Mod IDs that differ only in
   * case.
   */
  private static void duplicateModIds(List<Resolution.Item> items, List<String> warnings) {
    // first maps each exact Mod ID to the first item naming it; spellings maps each lowercased ID
    // to its first spelling.
    var first = new HashMap<String, Resolution.Item>();
    var spellings = new HashMap<String, String>();
    for (var item : items) {
      for (var modId : item.modIds()) {
        var other = first.putIfAbsent(modId, item);
        var spelling = spellings.putIfAbsent(modId.toLowerCase(Locale.ROOT), modId);
        // The identity check keeps an item that repeats its own Mod ID from being reported.
        if (other != null && other != item) {
          warnings.add("Mod ID '" + modId + "' is named by '" + other.title() + "' ("
              + other.id() + ") and '" + item.title() + "' (" + item.id() + "); Mods= lists it"
              + " once.");
        } else if (spelling != null && !spelling.equals(modId)) {
          // owner is never null: each spelling was stored in the same step that put that exact ID
          // into first.
          var owner = first.get(spelling);
          warnings.add("Mod IDs '" + spelling + "' of '" + owner.title() + "' ("
              + owner.id() + ") and '" + modId + "' of '" + item.title() + "' (" + item.id()
              + ") differ only in case; Mods= lists both.");
        }
      }
    }
  }

  /**
   * Mod ID references are lowercased to match the index, so they match regardless of case;
   * digit-only references are looked up as they are.
   */
  private static Optional<String> lookup(String reference, Map<String, String> index) {
    var key = reference.strip();
    return Optional.ofNullable(index.get(isWorkshopId(key) ? key
        : key.toLowerCase(Locale.ROOT)));
  }

  /**
   * An empty key is never taken as a Workshop ID.
   */
  private static boolean isWorkshopId(String reference) {
    return !reference.isEmpty() && reference.chars().allMatch(c -> c >= '0' && c <= '9');
  }

  /** Writes a key as it appears in an {@code [items.…]} header, quoted unless it is bare. */
  private static String quoted(String key) {
    // Keys of only letters, digits, underscore and hyphen stay bare; a key with spaces or dots is
    // wrapped in quotes in the warning text.
    return key.matches("[A-Za-z0-9_-]+") ? key : "\"" + key + "\"";
  }
}
