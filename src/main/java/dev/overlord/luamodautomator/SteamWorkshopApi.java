/*
 * Turns the Workshop collection setting into resolved Workshop items using two Steam Web API
 * calls. collectionId pulls out the id. collection then fetches the children, drops nested
 * collections with a warning and passes the remaining ids to items, which fetches details in
 * batches and returns one entry per id, in input order. Every request goes through post, which
 * form-encodes the fields, sends them and unwraps the response object; network, status and parse
 * failures all become SteamException. The JSON helpers at the end turn absent or malformed fields
 * into empty arrays, empty strings or zero. The shared HttpClient stays usable until close.
 */
package dev.overlord.luamodautomator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Steam resolution over Steam's Web API: one POST returns a public Workshop
 * collection's child list, and batched details POSTs return each item's title,
 * description and tags.
 */
final class SteamWorkshopApi implements AutoCloseable {

	/** The Steam interface the Workshop methods live on. */
	static final URI BASE = URI.create("https://api.steampowered.com/ISteamRemoteStorage/");
	/** Maximum number of {@code publishedfileids} sent in one details call. */
	private static final int BATCH = 100;
	/** The Web API's "not found" result code, distinct from an HTTP error. */
	private static final int NOT_FOUND = 9;
	/** {@code filetype} 2 marks a nested collection rather than a direct mod. It is
	 * omitted from the install list, and that omission is reported as a warning. */
	private static final int COLLECTION = 2;

	/**
	 * Finds an id query parameter of two or more digits after ? or & anywhere in the text, so a
	 * query like ?id=123456&searchtext= yields 123456.
	 */
	private static final Pattern ID_PARAMETER = Pattern.compile("[?&]id=(\\d{2,})");
	/** A bare Workshop id of at least two digits. */
	private static final Pattern BARE_ID = Pattern.compile("\\d{2,}");

	/**
	 * One client is shared by every post; its connect timeout is the same duration each request
	 * later applies as its overall timeout.
	 */
	private final HttpClient client;
	/**
	 * Method paths such as GetCollectionDetails/v1/ are resolved against this URI, so it must end
	 * in a slash for its last segment to survive resolution, as BASE does.
	 */
	private final URI base;
	private final Duration timeout;
	private final String userAgent;

	SteamWorkshopApi(final URI base, final Duration timeout, final String userAgent) {
		this.client = HttpClient.newBuilder()
				.connectTimeout(timeout)
				.followRedirects(HttpClient.Redirect.NORMAL)
				.build();
		this.base = base;
		this.timeout = timeout;
		this.userAgent = userAgent;
	}

	/**
	 * Extracts the Workshop id from either a collection id or a Workshop URL.
	 *
	 * @param setting the raw Workshop Collection ID field
	 * @return the bare id, or empty when the value is neither a plausible id nor a
	 *         Workshop URL carrying one
	 */
	static Optional<String> collectionId(final String setting) {
		// The value is stripped first, so a pasted " 2345 " still gives 2345. The URL form is
		// tried before the bare form; a lone "7" or a URL without a qualifying id fails both tests
		// and gives empty.
		final var value = setting.strip();
		final var matcher = ID_PARAMETER.matcher(value);
		if (matcher.find()) {
			return Optional.of(matcher.group(1));
		}
		return BARE_ID.matcher(value).matches() ? Optional.of(value) : Optional.empty();
	}

	/**
	 * Resolves the collection's direct mod items, skipping nested collections and
	 * adding a warning for each one skipped.
	 *
	 * @param collectionId    the Workshop id extracted from the setting
	 * @param warnings        receives a warning per nested collection
	 */
	List<WorkshopItem> collection(final String collectionId, final List<String> warnings)
			throws SteamException {
		final var ids = new ArrayList<String>();
		// The children arrive sorted by sortorder, so the returned items keep the collection's
		// order.
		for (final var child : children(collectionId)) {
			final var id = string(child, "publishedfileid");
			// A child with no filetype reads as 0 and is therefore treated as a direct mod.
			if (integer(child, "filetype") == COLLECTION) {
				warnings.add("'" + id + "' is a collection inside the collection; "
						+ "its items are not included.");
				continue;
			}
			// A child with no publishedfileid yields an empty string and is dropped silently
			// instead of becoming a missing item.
			if (!id.isEmpty()) {
				ids.add(id);
			}
		}
		return items(ids);
	}

	/** The collection's children, sorted by their {@code sortorder}. */
	private List<JsonObject> children(final String collectionId) throws SteamException {
		// A LinkedHashMap keeps the form fields in insertion order in the encoded body.
		final Map<String, String> form = new LinkedHashMap<>();
		form.put("collectioncount", "1");
		form.put("publishedfileids[0]", collectionId);
		final var response = post("GetCollectionDetails/v1/", form);

		// array gives an empty array for an absent key, so a malformed response ends in the
		// no-details exception instead of a NullPointerException.
		final var details = array(response, "collectiondetails");
		if (details.isEmpty() || !details.get(0).isJsonObject()) {
			throw new SteamException(
					"Steam returned no details for collection '" + collectionId + "'.");
		}
		final var collection = details.get(0).getAsJsonObject();
		// A missing result field reads as 0, so it gets the generic non-1 message and not the
		// not-found one.
		final var result = integer(collection, "result");
		if (result == NOT_FOUND) {
			throw new SteamException("Steam has no public collection '" + collectionId
					+ "': check the id, or set the collection's visibility to Public.");
		}
		if (result != 1) {
			throw new SteamException(
					"Steam returned result " + result + " for collection '" + collectionId + "'.");
		}

		final var children = array(collection, "children");
		if (children.isEmpty()) {
			throw new SteamException("'" + collectionId
					+ "' has no items; it may be a single Workshop item rather than a collection.");
		}
		final var sorted = new ArrayList<JsonObject>();
		// Entries that are not JSON objects are skipped, not reported.
		for (final var child : children) {
			if (child.isJsonObject()) {
				sorted.add(child.getAsJsonObject());
			}
		}
		// Children without a sortorder read as 0 and sort first. List.sort is stable, so ties keep
		// Steam's order.
		sorted.sort(Comparator.comparingInt(item -> integer(item, "sortorder")));
		return sorted;
	}

	/** Resolves items in the order given, marking any missing id rather than
	 * dropping it so the result stays one-for-one with the ids. Chunked to respect
	 * the per-call maximum. */
	List<WorkshopItem> items(final List<String> ids) throws SteamException {
		// Entries are keyed by the id Steam echoes back, so the lookup below does not depend on
		// response order, and duplicate input ids share one entry.
		final Map<String, JsonObject> byId = new HashMap<>();
		// With 250 ids this posts chunks 0–99, 100–199 and 200–249, each with itemcount set to
		// that chunk's size. An empty list makes no request and returns an empty list.
		for (var start = 0; start < ids.size(); start += BATCH) {
			final var chunk = ids.subList(start, Math.min(start + BATCH, ids.size()));
			final Map<String, String> form = new LinkedHashMap<>();
			form.put("itemcount", String.valueOf(chunk.size()));
			for (var i = 0; i < chunk.size(); i++) {
				// Indices restart at 0 in every chunk because each chunk is a separate request.
				form.put("publishedfileids[" + i + "]", chunk.get(i));
			}
			for (final var entry : array(post("GetPublishedFileDetails/v1/", form),
					"publishedfiledetails")) {
				if (entry.isJsonObject()) {
					byId.put(string(entry.getAsJsonObject(), "publishedfileid"),
							entry.getAsJsonObject());
				}
			}
		}

		final var items = new ArrayList<WorkshopItem>(ids.size());
		for (final var id : ids) {
			final var entry = byId.get(id);
			// An id Steam did not echo, or one whose result is not 1, becomes a missing
			// placeholder in the same position.
			if (entry == null || integer(entry, "result") != 1) {
				items.add(WorkshopItem.missing(id));
				continue;
			}
			final List<String> tags = new ArrayList<>();
			for (final var tag : array(entry, "tags")) {
				if (tag.isJsonObject()) {
					// A tag object with no tag field adds an empty string.
					tags.add(string(tag.getAsJsonObject(), "tag"));
				}
			}
			// A time_updated that is absent or non-numeric is stored as 0.
			items.add(WorkshopItem.of(id, string(entry, "title"), string(entry, "description"),
				tags, number(entry, "time_updated")));
		}
		return items;
	}

	/** POSTs a form-encoded body and returns Steam's {@code response} object. Any
	 * HTTP failure, refusal, or malformed body becomes a {@link SteamException}. */
	private JsonObject post(final String method, final Map<String, String> form)
			throws SteamException {
		// Keys are encoded too, so publishedfileids[0] goes out as publishedfileids%5B0%5D.
		final var body = form.entrySet().stream()
				.map(entry -> URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)
						+ "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
		final var request = HttpRequest.newBuilder(base.resolve(method))
				.timeout(timeout)
				.header("User-Agent", userAgent)
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body))
				.build();
		final HttpResponse<String> response;
		try {
			response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (final IOException e) {
			throw new SteamException("Cannot reach the Steam Web API ('" + method + "'): "
					+ reason(e) + ".", e);
		} catch (final InterruptedException e) {
			// Restores the interrupt flag, so code further up can still see the interruption after
			// it is wrapped.
			Thread.currentThread().interrupt();
			throw new SteamException(
					"Interrupted while waiting for the Steam Web API ('" + method + "').", e);
		}
		// Only 200 is accepted; any other status, including other 2xx codes, fails without reading
		// the body.
		if (response.statusCode() != 200) {
			throw new SteamException("The Steam Web API ('" + method + "') returned HTTP "
					+ response.statusCode() + ".");
		}
		try {
			final var root = JsonParser.parseString(response.body());
			// A root that is not an object, or one without a response object, is raised as
			// JsonParseException so that it gets the same unreadable-response message.
			final var inner = root.isJsonObject() ? root.getAsJsonObject().get("response") : null;
			if (inner == null || !inner.isJsonObject()) {
				throw new JsonParseException("no 'response' object");
			}
			return inner.getAsJsonObject();
		} catch (final JsonParseException | IllegalStateException e) {
			throw new SteamException("The Steam Web API ('" + method + "') returned an "
					+ "unreadable response: " + e.getMessage() + ".", e);
		}
	}

	@Override
	public void close() {
		// Shuts down the shared client and tries to abort any requests still in flight, so post
		// must not be called after this.
		client.shutdownNow();
	}

	/**
	 * Falls back to the class's simple name so that an exception without a message still yields
	 * readable text.
	 */
	private static String reason(final Exception e) {
		return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
	}

	private static JsonArray array(final JsonObject object, final String key) {
		final var value = object.get(key);
		// Returns a fresh empty array for an absent or non-array value, so callers can iterate
		// without null checks.
		return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
	}

	private static String string(final JsonObject object, final String key) {
		final var value = primitive(object, key);
		// JSON null is not a primitive, so it also reads as an empty string.
		return value == null ? "" : value.getAsString();
	}

	private static long number(final JsonObject object, final String key) {
		final var value = primitive(object, key);
		try {
			// getAsLong accepts a number or a numeric string; a non-numeric string such as "abc"
			// falls back to 0.
			return value == null ? 0L : value.getAsLong();
		} catch (final NumberFormatException e) {
			return 0L;
		}
	}

	private static int integer(final JsonObject object, final String key) {
		// The cast narrows without a check, so an out-of-range long wraps; in this file it is used
		// only for result, filetype and sortorder.
		return (int) number(object, key);
	}

	private static @Nullable JsonElement primitive(final JsonObject object, final String key) {
		final var value = object.get(key);
		// Objects, arrays and JSON null all give null here.
		return value != null && value.isJsonPrimitive() ? value : null;
	}
}
