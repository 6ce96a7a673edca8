/*
 * Tests SteamWorkshopApi against a loopback HTTP server. One handler serves every request: it
 * records the URL-decoded body, then replies with the current status and the body that the answer
 * function gives. Tests swap answer and status to script Steam's replies, then check parsing of
 * collection ids, collection order and nested collections, batching of item requests, and failure
 * messages.
 */
package dev.overlord.luamodautomator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SteamWorkshopApiTest {

	/**
	 * Captures each id of the form fields publishedfileids[n]=id.
	 */
	private static final Pattern ID = Pattern.compile("publishedfileids\\[\\d+\\]=(\\d+)");

	/** The decoded request bodies, in order. */
	private final List<String> requests = new ArrayList<>();
	/**
	 * volatile because the server's handler thread reads status and answer while the test thread
	 * assigns them.
	 */
	private volatile int status = 200;
	/** The response body for a decoded request body. */
	private volatile Function<String, String> answer = body -> "";
	private HttpServer server;
	private SteamWorkshopApi api;

	@BeforeEach
	void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Decoding restores the literal brackets that the ID pattern expects.
			final var body = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8), StandardCharsets.UTF_8);
			requests.add(body);
			final var bytes = answer.apply(body).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		api = new SteamWorkshopApi(URI.create("http://127.0.0.1:" + server.getAddress().getPort()
				+ "/"), Duration.ofSeconds(5), "test");
	}

	@AfterEach
	void stop() {
		api.close();
		server.stop(0);
	}

	/** Details of every requested id but 13, which Steam leaves out, and 14, which it does not know. */
	private static String details(final String body) {
		// Steam's reply is imitated by leaving out 13, giving 14 result 9, and giving every other
		// id result 1 with title T<id>, description "Mod ID: m<id>" and the Framework tag.
		return "{\"response\":{\"publishedfiledetails\":[" + ID.matcher(body).results()
				.map(match -> match.group(1)).filter(id -> !id.equals("13"))
				.map(id -> id.equals("14") ? "{\"publishedfileid\":\"14\",\"result\":9}"
						: "{\"publishedfileid\":\"" + id + "\",\"result\":1,\"title\":\"T" + id
								+ "\",\"description\":\"Mod ID: m" + id + "\",\"tags\":[{\"tag\":\"Framework\"}]}")
				.collect(Collectors.joining(",")) + "]}}";
	}

	@Test
	void collectionIdFromAnIdOrAUrl() {
		// Surrounding spaces are trimmed and a URL yields its id parameter; "7" and free text
		// yield nothing.
		assertEquals(Optional.of("2345"), SteamWorkshopApi.collectionId(" 2345 "));
		assertEquals(Optional.of("123456"), SteamWorkshopApi.collectionId(
				"https://steamcommunity.com/sharedfiles/filedetails/?id=123456&searchtext="));
		assertEquals(Optional.empty(), SteamWorkshopApi.collectionId("7"));
		assertEquals(Optional.empty(), SteamWorkshopApi.collectionId("my collection"));
	}

	@Test
	void collectionFollowsSortorderSkipsNestedCollectionsAndKeepsMissingItems() throws SteamException {
		// Both calls reach one handler, told apart by "collectioncount". Sorted by sortorder, the
		// children are 12, 20, 13 and 14; 20 has filetype 2, so it is skipped with a warning.
		answer = body -> body.contains("collectioncount") ? "{\"response\":{\"collectiondetails\":["
				+ "{\"result\":1,\"children\":["
				+ "{\"publishedfileid\":\"14\",\"sortorder\":4},"
				+ "{\"publishedfileid\":\"12\",\"sortorder\":1},"
				+ "{\"publishedfileid\":\"20\",\"sortorder\":2,\"filetype\":2},"
				+ "{\"publishedfileid\":\"13\",\"sortorder\":3}]}]}}" : details(body);
		final var warnings = new ArrayList<String>();
		final var items = api.collection("10", warnings);

		assertEquals(List.of("12", "13", "14"), items.stream().map(WorkshopItem::id).toList());
		// 13, which the reply leaves out, and 14, with result 9, both stay in place as items that
		// were not found.
		assertEquals(List.of(true, false, false), items.stream().map(WorkshopItem::found).toList());
		assertEquals(List.of("m12"), items.get(0).modIds());
		assertEquals(List.of("'20' is a collection inside the collection; its items are not included."),
				warnings);
	}

	@Test
	void itemsAreFetchedInBatchesOf100() throws SteamException {
		answer = SteamWorkshopApiTest::details;
		// 250 ids from 100 to 349 must come back in request order across three requests of 100,
		// 100 and 50.
		final var ids = IntStream.range(100, 350).mapToObj(String::valueOf).toList();
		final var items = api.items(ids);

		assertEquals(ids, items.stream().map(WorkshopItem::id).toList());
		assertTrue(items.stream().allMatch(WorkshopItem::found));
		// Each decoded body starts with its itemcount field, cut at the first '&'.
		assertEquals(List.of("itemcount=100", "itemcount=100", "itemcount=50"),
				requests.stream().map(body -> body.substring(0, body.indexOf('&'))).toList());
	}

	@Test
	void failuresBecomeSteamExceptions() {
		// Each reply body is paired with a piece of the expected message: result 9, result 1
		// without children, another result, and a body that is not JSON.
		final Map<String, String> bodies = Map.of(
				"{\"response\":{\"collectiondetails\":[{\"result\":9}]}}",
				"Steam has no public collection '10'",
				"{\"response\":{\"collectiondetails\":[{\"result\":1}]}}",
				"'10' has no items; it may be a single Workshop item",
				"{\"response\":{\"collectiondetails\":[{\"result\":2}]}}",
				"Steam returned result 2 for collection '10'.",
				"<html>busy</html>",
				"('GetCollectionDetails/v1/') returned an unreadable response");
		bodies.forEach((body, message) -> {
			answer = request -> body;
			final var exception = assertThrows(SteamException.class, () -> api.collection("10", new ArrayList<>()));
			assertTrue(exception.getMessage().contains(message), exception.getMessage());
		});

		// Set after the loop, so the 503 alone decides the failure whatever body answer still
		// gives.
		status = 503;
		assertEquals("The Steam Web API ('GetCollectionDetails/v1/') returned HTTP 503.",
				assertThrows(SteamException.class, () -> api.collection("10", new ArrayList<>())).getMessage());
	}
}
