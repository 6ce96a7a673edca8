/*
 * Runs the mod end to end inside a temporary home. Each test writes a server .ini and a JSON file
 * of Steam data, serves that file over HTTP with SteamWebApi.start, and points the mod at it
 * through the luamodautomator.steam.base property. It then writes config.toml with chosen
 * replacements, starts GameServer, and checks the rewritten .ini and the /collection replies.
 * config must run before load, because the mod reads config.toml when the server starts. load
 * stops an earlier server first, and stop undoes the Steam server, the property and any loaded
 * game server.
 */
package dev.overlord.luamodautomator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import steam.SteamWebApi;
import zombie.network.GameServer;

/** One test a job of the mod, loaded by the stand-in game server and talking to the Steam stand-in. */
class JobsTest {
    /**
     * The .ini as the mod finds it: its Mods and WorkshopItems get replaced, and its Map value
     * stays at the end of the new Map list.
     */
    private static final String INI = "PublicName=Test\nMods=\\old\nWorkshopItems=1\nMap=Muldraugh, KY\n";
    /**
     * Collection 900 holds the nested collection 950, the Framework item 1001, the map item 1002,
     * item 1003 with no Mod ID, and item 1004 in misc.
     */
    private static final String DATA = """
        {"900": {"children": ["1001", "1002", "1003", "950", "1004"]},
         "950": {"children": ["1001"]},
         "1001": {"title": "Frame", "description": "[b]Mod ID:[/b] frame", "tags": ["Framework"], "time_updated": 100},
         "1002": {"title": "Town", "description": "Mod ID: town\\nMap Folder: Town", "time_updated": 100},
         "1003": {"title": "Textures", "description": "textures only", "time_updated": 100},
         "1004": {"title": "Tweaks", "description": "Mod ID: tweaks", "time_updated": 100}}
        """;
    /** The shipped config.toml with collection 900, Map= managed and Tweaks pinned to the top. */
    private static final String[] COLLECTION = {"collection = \"\"", "collection = \"900\"", "manage_map = false", "manage_map = true", "[items]", "[items.tweaks]\nposition = 1"};

    @TempDir
    Path home;
    private HttpServer steam;
    /**
     * Set by load, so stop only stops a game server that was started.
     */
    private boolean loaded;

    @BeforeEach
    void start() throws Exception {
        Files.createDirectories(this.home.resolve("Server"));
        Files.writeString(ini(), INI);
        Files.writeString(this.home.resolve("steam.json"), DATA);
        // Port 0 takes any free port, which the next line reads back into the base URL.
        this.steam = SteamWebApi.start(0, this.home.resolve("steam.json"));
        System.setProperty("luamodautomator.steam.base", "http://127.0.0.1:" + this.steam.getAddress().getPort() + "/");
    }

    @AfterEach
    void stop() {
        this.steam.stop(0);
        System.clearProperty("luamodautomator.steam.base");
        if (this.loaded) {
            GameServer.stop();
        }
    }

    private Path ini() {
        return this.home.resolve("Server/test.ini");
    }

    /** Writes the shipped config.toml with each pair of texts replaced. */
    private void config(final String... replacements) throws Exception {
        String config;
        try (InputStream in = JobsTest.class.getResourceAsStream("/config.toml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Arguments are consumed as (old, new) pairs; an odd count fails on replacements[i + 1]
        // with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < replacements.length; i += 2) {
            // String.replace swaps every occurrence, not only the first.
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        // The mod's own folder under the home; with the file already there, the shipped defaults
        // are not copied over it.
        Files.createDirectories(this.home.resolve("zomboidforge/LuaModAutomator"));
        Files.writeString(this.home.resolve("zomboidforge/LuaModAutomator/config.toml"), config);
    }

    /** Stops the server of an earlier load, then starts it. */
    private void load() throws Exception {
        if (this.loaded) {
            GameServer.stop();
        }
        this.loaded = true;
        GameServer.start("-servername", "test", "-home", this.home.toString());
    }

    private static String command(final String line) throws Exception {
        return GameServer.command(line);
    }

    /** Polls /collection, at most five seconds, until a drift check has run. */
    private static String lastCheck() throws Exception {
        // 100 polls of 50 ms give the five seconds. The method returns a fresh reply even when the
        // line never showed up.
        for (int i = 0; i < 100 && !command("/collection").contains("Last drift check"); i++) {
            Thread.sleep(50);
        }
        return command("/collection");
    }

    @Test
    void resolvesTheCollectionAtLoad() throws Exception {
        config(COLLECTION);
        load();
        // Buckets framework, misc, map; Tweaks pinned first; Textures names no Mod ID; 950 is nested.
        assertEquals(List.of("PublicName=Test", "Mods=\\tweaks;\\frame;\\town", "WorkshopItems=1004;1001;1003;1002", "Map=Town;Muldraugh, KY"), Files.readAllLines(ini()));
        assertTrue(command("/collection").startsWith("Collection 900: resolved live from Steam at "));
    }

    @Test
    void fallsBackToTheCacheWhenSteamFails() throws Exception {
        config(COLLECTION);
        load();
        // The first load stores the resolution in resolutions.json; with Steam stopped and the
        // .ini reset, the second load must write the same lines from that file.
        final List<String> resolved = Files.readAllLines(ini());
        this.steam.stop(0);
        Files.writeString(ini(), INI);
        load();
        assertEquals(resolved, Files.readAllLines(ini()));
        assertTrue(command("/collection").contains(": from the cache of "));

        // With neither Steam nor the cache, the .ini is left exactly as written.
        Files.delete(this.home.resolve("zomboidforge/LuaModAutomator/resolutions.json"));
        Files.writeString(ini(), INI);
        load();
        assertEquals(INI, Files.readString(ini()));
        assertTrue(command("/collection").contains("and nothing is cached; the mod list is the one of the .ini."));
    }

    @Test
    void refusesABadConfiguration() throws Exception {
        // The shipped config.toml sets collection to the empty string, so nothing is resolved.
        load();
        assertEquals("No collection is set; the mod list is the one of the .ini.", command("/collection"));
        // timeout_s = 0 makes the configuration invalid, and the .ini stays untouched.
        config("collection = \"\"", "collection = \"900\"", "timeout_s = 30", "timeout_s = 0");
        load();
        assertEquals("config.toml is invalid (see the log); the mod list is the one of the .ini.", command("/collection"));
        assertEquals(INI, Files.readString(ini()));
    }

    @Test
    void driftCheckReportsAddedAndUpdatedItems() throws Exception {
        config(COLLECTION);
        // The local folder of 1001 gets a modification time of 1,000,000 ms.
        Files.createDirectories(this.home.resolve("workshop/content/1001"));
        Files.setLastModifiedTime(this.home.resolve("workshop/content/1001"), FileTime.fromMillis(1_000_000));
        load();
        // Changed after load, so only the drift check sees the new item 1005 and 1001's raised
        // time_updated.
        Files.writeString(this.home.resolve("steam.json"), DATA.replace("\"950\", \"1004\"]", "\"950\", \"1004\", \"1005\"]")
            .replace("\"tags\": [\"Framework\"], \"time_updated\": 100", "\"tags\": [\"Framework\"], \"time_updated\": 2000")
            .replace("}}", "}, \"1005\": {\"title\": \"Extra\", \"description\": \"Mod ID: extra\"}}"));
        command("/collection check");
        final String report = lastCheck();
        assertTrue(report.contains("the collection differs: 1 item added ('Extra' (1005)); 1 Mod ID added (extra); restart the server to apply it."), report);
        assertTrue(report.endsWith("Newer on Steam than on the server: 'Frame' (1001); restart the server to load the updates."), report);
    }

    @Test
    void collectionShowsTheStartupLineAndTheDriftCheckState() throws Exception {
        // interval_min = 0 turns periodic checks off; only the explicit command runs one.
        config(COLLECTION[0], COLLECTION[1], "interval_min = 60", "interval_min = 0");
        load();
        final String[] lines = command("/collection").split("\n");
        assertTrue(lines[0].startsWith("Collection 900: resolved live from Steam at "));
        assertEquals("Drift checks are off ('interval_min' in [drift]); '/collection check' runs one.", lines[1]);
    }

    @Test
    void collectionCheckRunsOneCheckAtATime() throws Exception {
        // A Steam that never answers keeps the check running for timeout_s.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("luamodautomator.steam.base", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            config(COLLECTION[0], COLLECTION[1], "timeout_s = 30", "timeout_s = 1");
            load();
            assertEquals("Drift check started; the result goes to the log and to the next /collection.", command("/collection check"));
            // The argument is matched regardless of case, and a second check is refused while the
            // first still runs.
            assertEquals("A drift check is already running.", command("/collection CHECK"));
            assertEquals("Unknown argument 'now'. Usage: /collection [check]", command("/collection now"));
            assertTrue(lastCheck().contains(" failed: Cannot reach the Steam Web API"));
        }
    }

    @Test
    void stopEndsTheChecks() throws Exception {
        config(COLLECTION);
        load();
        // Once the server is stopped, the command is still answered, but no check is started.
        GameServer.stop();
        assertEquals("The server is stopping.", command("/collection check"));
    }
}
