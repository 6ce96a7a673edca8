/*
 * Keeps one resolved set of server values and the mod list it came from, flattened into plain
 * strings so it fits one table row. The method of builds it from a ServerValues and a list of
 * lines, and values and modListLines turn the row back into those forms.
 */
package dev.overlord.luamodautomator;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;

/**
 * A resolved set of server values together with the mod list it was resolved with, as stored
 * in the {@code resolutions} table.
 *
 * @param resolvedAt when the values were resolved
 * @param mods the {@code Mods=} value
 * @param workshopItems the {@code WorkshopItems=} value
 * @param map the {@code Map=} value
 * @param modList the mod list lines, newline-separated
 */
record CachedResolution(Instant resolvedAt, String mods, String workshopItems, String map,
                        String modList) {

  /** The table the resolutions live in. */
  static final String TABLE = "resolutions";

  /**
   * Creates a cached resolution from resolved values.
   *
   * @param resolvedAt when the values were resolved
   * @param values the resolved server values
   * @param modList the mod list lines
   * @return the cached resolution
   */
  static CachedResolution of(Instant resolvedAt, ServerValues values, List<String> modList) {
    // The lines are joined with newlines, so a line that itself contains a newline comes back from
    // modListLines as two lines.
    return new CachedResolution(resolvedAt, values.mods(), values.workshopItems(), values.map(),
        String.join("\n", modList));
  }

  /** The cached server values. */
  ServerValues values() {
    return new ServerValues(mods, workshopItems, map);
  }

  /** The mod list, one entry per line. */
  List<String> modListLines() {
    // An empty modList gives a one-element list holding an empty string, split drops trailing
    // empty lines, and the list Arrays.asList returns cannot grow or shrink.
    return Arrays.asList(modList.split("\n"));
  }
}
