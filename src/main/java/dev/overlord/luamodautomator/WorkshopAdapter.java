/*
 * Reads local install timestamps for Workshop ids through the game's SteamWorkshop singleton and
 * returns them as an unmodifiable map from id to timestamp.
 */
package dev.overlord.luamodautomator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zombie.core.znet.SteamUtils;
import zombie.core.znet.SteamWorkshop;

/**
 * Bridge to the game's Steam surface ({@code zombie.core.znet}).
 */
final class WorkshopAdapter {

	/**
	 * A static utility with no instances.
	 */
	private WorkshopAdapter() {
	}

	/**
	 * Installed versions of the given Workshop items, read locally from the game's
	 * Steam Workshop install timestamps.
	 *
	 * @param ids the Workshop ids to examine
	 * @return installed versions keyed by id; an id is absent when it is not
	 *         numeric or has no positive install timestamp, and the map is empty
	 *         when Steam mode is off
	 */
	static Map<String, Long> installedVersions(final List<String> ids) {
		if (!SteamUtils.isSteamModeEnabled()) {
			return Map.of();
		}
		final Map<String, Long> versions = new HashMap<>();
		for (final var id : ids) {
			final long timestamp;
			try {
				// Only parsing is guarded: a non-numeric id like "abc" is skipped, while any other
				// exception propagates.
				timestamp = SteamWorkshop.instance.GetItemInstallTimeStamp(Long.parseLong(id));
			} catch (final NumberFormatException ignored) {
				continue;
			}
			if (timestamp > 0L) {
				versions.put(id, timestamp);
			}
		}
		// Duplicate ids collapse into one key before Map.copyOf makes the result unmodifiable.
		return Map.copyOf(versions);
	}
}
