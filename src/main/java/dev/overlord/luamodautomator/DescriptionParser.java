/*
 * Reads Mod IDs, map folders and the presence of a map line from a Workshop description by regular
 * expression. Each method strips BBCode itself, so each takes the raw text and they can be called
 * in any order. Results are unmodifiable copies without duplicates.
 */
package dev.overlord.luamodautomator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Extracts Mod IDs and Map Folders from a Workshop item description. Only labelled lines are
 * read: line start, key, {@code :} or {@code =}, then the value up to the end of the line.
 * "Mod ID" and "Mod IDs" are read alike regardless of case and spacing. BBCode tags are
 * removed first.
 */
final class DescriptionParser {

  /**
   * Removes every bracketed run that has no closing bracket inside, whether or not it is a real
   * tag.
   */
  private static final Pattern BBCODE = Pattern.compile("\\[[^\\]]*\\]");

  /**
   * Case-insensitive and multiline; \h keeps the separator and the value on one line, and the
   * optional s accepts both Mod ID and Mod IDs.
   */
  private static final Pattern MOD_IDS =
      Pattern.compile("(?im)^\\s*Mod\\s*IDs?\\h*[:=]\\h*(.+)$");

  /**
   * Needs no value after the separator, so isMap is true even for an empty Map Folder line.
   */
  private static final Pattern MAP_LINE =
      Pattern.compile("(?im)^\\s*Map\\s*Folder\\h*[:=]");

  /**
   * Example: for 'Map Folder:   ' the pattern backtracks so the value is a single space, which
   * strips to empty and is skipped in mapFolders.
   */
  private static final Pattern MAP_FOLDER =
      Pattern.compile("(?im)^\\s*Map\\s*Folder\\h*[:=]\\h*(.+)$");

  private static final Pattern SEPARATOR = Pattern.compile("[,;]");

  private static final Pattern WHITESPACE = Pattern.compile("\\s+");

  /**
   * A Mod ID is one or more words of letters, digits, underscore, dot or hyphen joined by spaces
   * or tabs. The lookahead rejects values such as '--' that contain no letter or digit.
   */
  private static final Pattern MOD_ID =
      Pattern.compile("(?=.*[A-Za-z0-9])[A-Za-z0-9_.\\-]+(?:\\h+[A-Za-z0-9_.\\-]+)*");

  private DescriptionParser() {
  }

  /** Removes BBCode tags. */
  static String stripBbcode(String description) {
    return BBCODE.matcher(description).replaceAll("");
  }

  /**
   * The Mod IDs announced in the description, in order of occurrence, without duplicates. A
   * value may hold several IDs separated by commas or semicolons; a part that is a valid Mod ID
   * as a whole is kept with its inner spaces, otherwise its valid whitespace-separated tokens
   * are kept.
   */
  static List<String> modIds(String description) {
    var modIds = new LinkedHashSet<String>();
    var matcher = MOD_IDS.matcher(stripBbcode(description));
    while (matcher.find()) {
      // Example: 'Foo, Bar (required)' yields Foo, then Bar alone, since '(required)' fails the
      // pattern both as part of a whole and as a token.
      for (var part : SEPARATOR.split(matcher.group(1))) {
        var modId = part.strip();
        if (MOD_ID.matcher(modId).matches()) {
          modIds.add(modId);
          continue;
        }
        // Otherwise keep whichever whitespace-separated tokens are valid Mod IDs.
        for (var token : WHITESPACE.split(modId)) {
          if (MOD_ID.matcher(token).matches()) {
            modIds.add(token);
          }
        }
      }
    }
    return List.copyOf(modIds);
  }

  /** Whether the description has a Map Folder line. */
  static boolean isMap(String description) {
    return MAP_LINE.matcher(stripBbcode(description)).find();
  }

  /**
   * The map folders announced in the description, in order of occurrence, without duplicates;
   * a Map Folder line without a value adds nothing.
   */
  static List<String> mapFolders(String description) {
    var folders = new ArrayList<String>();
    var matcher = MAP_FOLDER.matcher(stripBbcode(description));
    while (matcher.find()) {
      var folder = matcher.group(1).strip();
      if (!folder.isEmpty() && !folders.contains(folder)) {
        folders.add(folder);
      }
    }
    return List.copyOf(folders);
  }
}
