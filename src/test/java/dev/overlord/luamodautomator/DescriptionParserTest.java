package dev.overlord.luamodautomator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class DescriptionParserTest {

  @Test
  void modIdsAreReadFromLabelledLinesWithoutBbcode() {
    var description = "[b]Mod ID:[/b] Foo, Bar (required)\n"
        + "Some text that says Mod ID: nothing\n"
        + "[i]mod ids[/i] = Big Mod; x; Foo\n";
    // "Big Mod" is valid as a whole and kept with its space; "Bar (required)" is not, so only
    // its valid token Bar is kept.
    assertEquals(List.of("Foo", "Bar", "Big Mod", "x"), DescriptionParser.modIds(description));
  }

  @Test
  void mapFolderLinesWithAndWithoutValue() {
    var description = "[h1]Map Folder:[/h1] Town\nMap Folder:   \nmap folder = Farm\nMap Folder: Town";
    assertTrue(DescriptionParser.isMap(description));
    assertEquals(List.of("Town", "Farm"), DescriptionParser.mapFolders(description));

    assertTrue(DescriptionParser.isMap("Map Folder:"));
    assertEquals(List.of(), DescriptionParser.mapFolders("Map Folder:"));
    assertFalse(DescriptionParser.isMap("Mod ID: town"));
  }
}
