/*
 * Holds what was resolved for one Workshop id: either a found entry with fields derived from its
 * description, or a not-found placeholder that keeps lists aligned with their ids.
 */
package dev.overlord.luamodautomator;

import java.util.List;

/**
 * What Steam reported for one Workshop id, or the fact that it reported nothing.
 *
 * @param modIds Mod ids parsed from the description; empty when none found.
 * @param map Whether the description marks the item as a map.
 * @param mapFolders Map folders parsed from the description.
 */
record WorkshopItem(
		String id,
		boolean found,
		String title,
		List<String> tags,
		long timeUpdated,
		List<String> modIds,
		boolean map,
		List<String> mapFolders) {

	/**
	 * Keeps only the id; found is false and every other field is empty or zero.
	 */
	static WorkshopItem missing(final String id) {
		return new WorkshopItem(id, false, "", List.of(), 0L, List.of(), false, List.of());
	}

	/**
	 * The description is not stored, only what DescriptionParser extracts from it; tags are copied
	 * into an unmodifiable list.
	 */
	static WorkshopItem of(final String id, final String title, final String description,
			final List<String> tags, final long timeUpdated) {
		return new WorkshopItem(id, true, title.strip(), List.copyOf(tags), timeUpdated,
				DescriptionParser.modIds(description), DescriptionParser.isMap(description),
				DescriptionParser.mapFolders(description));
	}
}
