/*
 * Turns a Steam collection into the game server's Mods=, WorkshopItems= and Map= values at load,
 * and keeps checking it afterwards. At load it reads the running values, binds config.toml and
 * resolves the collection, retrying Steam once. It caches the result and applies it to the server
 * options. If Steam fails it falls back to the last cached resolution, or else leaves the .ini
 * values as they are. After the server starts it records the installed item versions. Unless
 * interval_min is 0, it schedules drift checks on the mod thread; each one re-resolves the
 * collection, compares it with the running values and reports Workshop items that are newer on
 * Steam. settings, api, collectionId and cache are set together, and only once the configuration
 * has proved usable. Every later method treats a null settings as "nothing to do". The /collection
 * commands reach this object through the static accessor and read its two status strings, startup
 * and lastCheck.
 */
package dev.overlord.luamodautomator;

import dev.overlord.zomboidforge.api.Mod;
import dev.overlord.zomboidforge.api.storage.StorageException;
import dev.overlord.zomboidforge.api.storage.Table;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

/** A Zomboid Forge mod that keeps a dedicated server's Workshop mod list in sync with a Steam collection. */
public final class LuaModAutomatorMod extends Mod {
    /**
     * Sentinel text for lastCheck; report() compares against it with equals to tell that no check
     * has run yet.
     */
    private static final String NO_CHECK = "No drift check yet.";
    /**
     * Always formats in UTC whatever the host's zone is, with a literal UTC suffix.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC);

    /** Pause before the one retry of the first resolution attempt; see {@link #resolveAtStartup}. */
    private static final Duration RETRY_DELAY = Duration.ofSeconds(2);

    /**
     * Volatile so that the assignment in onLoad is visible to code reading the instance on other
     * threads.
     */
    private static volatile @Nullable LuaModAutomatorMod instance;

    /** The live instance, for the {@code /collection} commands; {@code null} before it loads. */
    static @Nullable LuaModAutomatorMod instance() {
        return instance;
    }

    /**
     * The baseline for updatedItems when the installed version of an item is unknown.
     */
    private final Instant startedAt = Instant.now();
    /**
     * Allows at most one check to be queued or running at a time. startCheck or scheduledCheck
     * sets it, and it is cleared in check's finally block, or in startCheck when the executor
     * rejects the task.
     */
    private final AtomicBoolean checkQueued = new AtomicBoolean();

    /** Workshop ID to the version the server downloaded. */
    private volatile Map<String, Long> installed = Map.of();

    /**
     * Stays null when onLoad returns early; every entry point then does nothing beyond reporting
     * startup.
     */
    private @Nullable Settings settings;
    private @Nullable String collectionId;
    private @Nullable SteamWorkshopApi api;
    /**
     * Null when the storage table could not be opened; store then does nothing and cached returns
     * empty.
     */
    private @Nullable Table<CachedResolution> cache;

    /** The values the server runs with, for drift comparison. */
    private ServerValues running = new ServerValues("", "", "");

    /**
     * Written by onLoad only; report and startCheck return it to the commands.
     */
    private volatile String startup = "LuaModAutomator is idle.";
    /**
     * Rewritten by every drift check, whether it succeeds or fails.
     */
    private volatile String lastCheck = NO_CHECK;

    /**
     * Grows for the life of the process; each distinct warning text is logged only once.
     */
    private final Set<String> loggedWarnings = new HashSet<>();
    /**
     * Workshop ID to the Steam update time last logged for it, so that one update is warned about
     * only once.
     */
    private final Map<String, Long> reportedUpdates = new HashMap<>();
    /**
     * The last drift description, or "" when the collection matched; it suppresses repeated
     * warnings and triggers the "matches again" message.
     */
    private String lastDrift = "";
    /**
     * The message of the last failed check, so an identical failure is not logged again.
     */
    private String lastFailure = "";

    @Override
    public void onLoad() {
        // Set first, so the commands work even when one of the early returns below fires.
        instance = this;
        // Read before any early return, so running always holds the .ini values the server starts
        // with, whichever path follows.
        this.running = ServerOptionsAdapter.read();

        final Settings settings;
        try {
            // An invalid config.toml surfaces here as an IllegalStateException.
            settings = config().bind(Settings.class);
        } catch (final IllegalStateException e) {
            log(System.Logger.Level.ERROR, e.getMessage() + " The server keeps Mods=, WorkshopItems=, and Map= of its .ini.");
            this.startup = "config.toml is invalid (see the log); the mod list is the one of the .ini.";
            return;
        }
        if (settings.collection().isBlank()) {
            log(System.Logger.Level.INFO, "No collection is set ('collection' in config.toml); the mod list is the one of the .ini.");
            this.startup = "No collection is set; the mod list is the one of the .ini.";
            return;
        }
        // Extracts the collection id from the configured value; an empty result means the value
        // holds none.
        final Optional<String> collectionId = SteamWorkshopApi.collectionId(settings.collection());
        if (collectionId.isEmpty()) {
            log(System.Logger.Level.ERROR, "'collection' (\"" + settings.collection() + "\") holds no collection id; the server keeps Mods=, WorkshopItems=, and Map= of its .ini.");
            this.startup = "'collection' holds no collection id; the mod list is the one of the .ini.";
            return;
        }
        this.settings = settings;
        this.collectionId = collectionId.get();
        // The timeout comes from config.toml in seconds, and the mod's version goes into the user
        // agent. The system property luamodautomator.steam.base points the client at another Web API.
        this.api = new SteamWorkshopApi(URI.create(System.getProperty("luamodautomator.steam.base", SteamWorkshopApi.BASE.toString())), Duration.ofSeconds(settings.steam().timeoutS()), "LuaModAutomator/" + version());
        this.cache = openCache();

        // Captured before resolving, so the cached resolvedAt and the startup text show when
        // resolution began.
        final Instant now = Instant.now();
        try {
            // store runs before apply, so a RuntimeException thrown by apply is caught below and
            // fallBack finds the entry that was just cached.
            final Resolution resolution = resolveAtStartup();
            final ServerValues values = resolution.values(settings.ini().baseMap());
            logWarnings(resolution.warnings());
            store(now, values, resolution.modList());
            apply(values);
            resolution.modList().forEach(line -> log(System.Logger.Level.INFO, line));
            this.startup = "Collection " + this.collectionId + ": resolved live from Steam at " + TIME.format(now)
                + "; " + counts(values) + ", " + resolution.excluded().size() + " excluded, " + count(resolution.warnings().size(), "warning") + " (see the log).";
        } catch (final SteamException | ConfigurationException e) {
            log(System.Logger.Level.WARNING, "Cannot resolve collection '" + this.collectionId + "': " + reason(e) + ".");
            fallBack(reason(e));
        } catch (final RuntimeException e) {
            logger().log(System.Logger.Level.ERROR, "Cannot resolve collection '" + this.collectionId + "'.", e);
            fallBack(e.toString());
        }
        // Reached on both the success path and the fallback path; the early returns above log
        // their own messages.
        log(System.Logger.Level.INFO, this.startup);
    }

    @Override
    public void onServerStarted() {
        // A null settings means onLoad gave up, so there are no versions to read and no checks to
        // schedule.
        if (this.settings == null) {
            return;
        }
        try {
            // The versions the server downloaded, so later checks can spot updates released after it.
            this.installed = WorkshopAdapter.installedVersions(this.running.workshopIds());
        } catch (final RuntimeException e) {
            logger().log(System.Logger.Level.WARNING, "Cannot read the versions of the installed Workshop items; updates count from the server's start.", e);
        }
        // 0 disables scheduled checks; '/collection check' still runs a check on demand.
        if (this.settings.drift().intervalMin() == 0) {
            return;
        }
        final Duration interval = Duration.ofMinutes(this.settings.drift().intervalMin());
        // The first check runs one interval after start, and each later one runs one interval
        // after the previous check finished.
        this.modThread().scheduleWithFixedDelay(this::scheduledCheck, interval, interval);
    }

    @Override
    public void onStopping() {
        // api is null when onLoad returned before creating it.
        if (this.api != null) {
            this.api.close();
        }
    }

    /** The startup line and the last drift check, for {@code /collection}. */
    String report() {
        // Reads both fields once, so the test and the returned text use the same values.
        final Settings settings = this.settings;
        final String check = this.lastCheck;
        if (settings == null) {
            return this.startup;
        }
        final String disabled = "Drift checks are off ('interval_min' in [drift]); '/collection check' runs one.";
        // The "checks are off" notice shows only until a manual check has run; after that, its
        // result is shown instead.
        return this.startup + "\n" + ((settings.drift().intervalMin() == 0 && check.equals(NO_CHECK)) ? disabled : check);
    }

    /** Queues a drift check on the mod thread and says so; {@code /collection check} waits for no result. */
    String startCheck() {
        if (this.settings == null) {
            return "Nothing to check. " + this.startup;
        }
        // Fails while another check is queued or running, whether scheduled or manual.
        if (!this.checkQueued.compareAndSet(false, true)) {
            return "A drift check is already running.";
        }
        try {
            this.modThread().execute(this::check);
        } catch (final RejectedExecutionException e) {
            // check will never run to clear the flag, so it is cleared here; otherwise every later
            // check would be refused.
            this.checkQueued.set(false);
            return "The server is stopping.";
        }
        return "Drift check started; the result goes to the log and to the next /collection.";
    }

    // Applying a resolution, live or cached

    private void fallBack(final String reason) {
        // An empty result means either that nothing was stored or that the cache could not be
        // read.
        final Optional<CachedResolution> cached = cached();
        if (cached.isEmpty()) {
            log(System.Logger.Level.WARNING, "No cached resolution of collection '" + this.collectionId + "'; the server keeps Mods=, WorkshopItems=, and Map= of its .ini.");
            this.startup = "Collection " + this.collectionId + ": Steam failed (" + reason + ") and nothing is cached; the mod list is the one of the .ini.";
            return;
        }
        final ServerValues values = cached.get().values();
        // The time of the cached resolution, not the current time, so the log shows how old the
        // values are.
        final String time = TIME.format(cached.get().resolvedAt());
        log(System.Logger.Level.WARNING, "Using the cached resolution of collection '" + this.collectionId + "' from " + time + ".");
        apply(values);
        cached.get().modListLines().forEach(line -> log(System.Logger.Level.INFO, line));
        this.startup = "Collection " + this.collectionId + ": from the cache of " + time + ", since Steam failed (" + reason + "); " + counts(values) + ".";
    }

    private void apply(final ServerValues values) {
        // Only reached after onLoad has set settings.
        final Settings settings = Objects.requireNonNull(this.settings);
        // Map= is written only when manageMap is on; otherwise the .ini's value stays.
        ServerOptionsAdapter.apply(values, settings.ini().manageMap());
        // Re-read from the options instead of taken from values, so drift checks compare against
        // what the server actually holds, including a Map= that was not managed.
        this.running = ServerOptionsAdapter.read();
        // With write off, the values change this run only and the .ini file keeps its old lists.
        if (!settings.ini().write()) {
            return;
        }
        boolean saved;
        try {
            saved = ServerOptionsAdapter.save();
        } catch (final RuntimeException e) {
            logger().log(System.Logger.Level.WARNING, "Cannot save the server's .ini.", e);
            saved = false;
        }
        if (saved) {
            log(System.Logger.Level.INFO, "Saved Mods=, WorkshopItems=" + (settings.ini().manageMap() ? ", and Map=" : "") + " into Server/" + ServerOptionsAdapter.serverName() + ".ini.");
        } else {
            log(System.Logger.Level.WARNING, "Cannot save the server's .ini (Server/" + ServerOptionsAdapter.serverName() + ".ini); the values apply to this run only.");
        }
    }

    // Drift checks, on the mod thread.

    private void scheduledCheck() {
        // Skipped silently while a manual check holds the flag; the next scheduled run tries
        // again.
        if (this.checkQueued.compareAndSet(false, true)) {
            check();
        }
    }

    private void check() {
        // Both callers run only after onServerStarted or startCheck has found settings set.
        final Settings settings = Objects.requireNonNull(this.settings);
        final Instant now = Instant.now();
        final String time = TIME.format(now);
        try {
            final Resolution resolution = resolve();
            final ServerValues current = resolution.values(settings.ini().baseMap());
            final DriftReport drift = DriftReport.between(this.running, current, settings.ini().manageMap());
            // Titles include excluded items, so the description can name items that were dropped
            // from the list.
            final String difference = drift.describe(titles(resolution));

            logWarnings(resolution.warnings());
            // A successful check refreshes the cache, so a later startup fallback uses the newest
            // resolution.
            store(now, current, resolution.modList());
            // Warns only when the difference text changes, and reports a match only on the change
            // from differing to matching.
            if (!drift.isEmpty() && !difference.equals(this.lastDrift)) {
                log(System.Logger.Level.WARNING, "The collection differs from the running mod list: " + difference + ". Restart the server to apply it.");
            } else if (drift.isEmpty() && !this.lastDrift.isEmpty()) {
                log(System.Logger.Level.INFO, "The collection matches the running mod list again.");
            }
            this.lastDrift = drift.isEmpty() ? "" : difference;
            // Cleared so that the next failure is logged even if its message equals an earlier
            // one.
            this.lastFailure = "";

            final List<String> updated = updatedItems(resolution);
            this.lastCheck = "Last drift check " + time + ": " + (drift.isEmpty() ? "the collection matches the running mod list." : "the collection differs: " + difference + "; restart the server to apply it.")
                + (updated.isEmpty() ? "" : "\nNewer on Steam than on the server: " + String.join(", ", updated) + "; restart the server to load the updates.");
        } catch (final SteamException | ConfigurationException e) {
            // A repeated failure message is not logged again, but lastCheck still records the new
            // time.
            if (!Objects.equals(e.getMessage(), this.lastFailure)) {
                log(System.Logger.Level.WARNING, "Drift check failed: " + e.getMessage());
            }
            this.lastFailure = Objects.requireNonNullElse(e.getMessage(), "");
            this.lastCheck = "Last drift check " + time + " failed: " + e.getMessage();
        } catch (final RuntimeException e) {
            logger().log(System.Logger.Level.ERROR, "Drift check failed.", e);
            this.lastCheck = "Last drift check " + time + " failed: " + e;
        } finally {
            // Runs on every path, including runtime failures, so later checks are never blocked.
            this.checkQueued.set(false);
        }
    }

    /** Items Steam shows newer than the version the server downloaded; those only a restart loads. */
    private List<String> updatedItems(final Resolution resolution) {
        // Only items in the running WorkshopItems= count. An item missing from installed is
        // compared with the server's start. For example, with a start at epoch second 1000, an
        // update at 1200 is reported and one at 900 is not.
        final Set<String> running = new HashSet<>(this.running.workshopIds());
        final Map<String, Long> installed = this.installed;
        final List<String> updated = new ArrayList<>();
        for (final Resolution.Item item : resolution.items()) {
            if (running.contains(item.id()) && item.timeUpdated() > installed.getOrDefault(item.id(), this.startedAt.getEpochSecond())) {
                final String name = "'" + item.title() + "' (" + item.id() + ")";
                updated.add(name);
                // put returns the previously logged time; the warning repeats only when Steam
                // shows a different update time than the one last logged for this item.
                if (!Objects.equals(this.reportedUpdates.put(item.id(), item.timeUpdated()), item.timeUpdated())) {
                    log(System.Logger.Level.WARNING, name + " was updated on Steam at " + TIME.format(Instant.ofEpochSecond(item.timeUpdated())) + ", after the version the server downloaded. Restart the server to load the update; clients with the new version may not be able to join until then.");
                }
            }
        }
        return updated;
    }

    // Resolution machinery

    /** Resolves at startup, retrying once after a short pause if Steam fails. */
    private Resolution resolveAtStartup() throws SteamException, ConfigurationException {
        // Only SteamException is retried; a ConfigurationException, or a second Steam failure,
        // goes to the caller.
        try {
            return resolve();
        } catch (final SteamException e) {
            log(System.Logger.Level.WARNING, "Cannot resolve collection '" + this.collectionId + "': " + reason(e) + "; retrying in " + RETRY_DELAY.toSeconds() + " seconds.");
            try {
                Thread.sleep(RETRY_DELAY);
            } catch (final InterruptedException interrupted) {
                // Restores the interrupt flag and gives up with the first Steam failure instead of
                // retrying.
                Thread.currentThread().interrupt();
                throw e;
            }
            return resolve();
        }
    }

    private Resolution resolve() throws SteamException, ConfigurationException {
        final Settings settings = Objects.requireNonNull(this.settings);
        final SteamWorkshopApi api = Objects.requireNonNull(this.api);
        final List<String> warnings = new ArrayList<>();
        // The API appends its own warnings to the list it is given.
        final List<WorkshopItem> items = api.collection(Objects.requireNonNull(this.collectionId), warnings);
        final Resolution resolution = CollectionResolver.resolve(items, settings.order(), settings.items());
        // Without Steam warnings, the resolver's result is returned as is; otherwise the Steam
        // warnings come before the resolver's.
        if (warnings.isEmpty()) {
            return resolution;
        }
        warnings.addAll(resolution.warnings());
        return new Resolution(resolution.items(), resolution.excluded(), List.copyOf(warnings));
    }

    /** Logs every warning once; later checks skip the ones already logged. */
    private void logWarnings(final List<String> warnings) {
        for (final String warning : warnings) {
            // add returns false for a warning that was already logged, which skips it.
            if (this.loggedWarnings.add(warning)) {
                log(System.Logger.Level.WARNING, warning);
            }
        }
    }

    // Cache machinery; any storage trouble degrades to running without the cache.

    private @Nullable Table<CachedResolution> openCache() {
        try {
            // One table, keyed by collection id, holding the last resolution of each collection.
            return storage().table(CachedResolution.TABLE, CachedResolution.class);
        } catch (final StorageException e) {
            logger().log(System.Logger.Level.WARNING, "Cannot open the cache table '" + CachedResolution.TABLE + "'; resolutions are not cached.", e);
            return null;
        }
    }

    private Optional<CachedResolution> cached() {
        final Table<CachedResolution> cache = this.cache;
        if (cache == null) {
            return Optional.empty();
        }
        try {
            return cache.get(Objects.requireNonNull(this.collectionId));
        } catch (final StorageException e) {
            logger().log(System.Logger.Level.WARNING, "Cannot read the cached resolution of collection '" + this.collectionId + "'.", e);
            return Optional.empty();
        }
    }

    private void store(final Instant resolvedAt, final ServerValues values, final List<String> modList) {
        final Table<CachedResolution> cache = this.cache;
        if (cache == null) {
            return;
        }
        try {
            cache.set(Objects.requireNonNull(this.collectionId), CachedResolution.of(resolvedAt, values, modList));
        } catch (final StorageException e) {
            logger().log(System.Logger.Level.WARNING, "Cannot cache the resolution of collection '" + this.collectionId + "'.", e);
        }
    }

    // Helpers

    private void log(final System.Logger.Level level, final String message) {
        logger().log(level, message);
    }

    private static String reason(final Exception e) {
        // Falls back to the exception's class name when there is no message, and drops one
        // trailing period so the text fits inside a sentence: "Timed out." becomes "Timed out".
        final String reason = Objects.requireNonNullElse(e.getMessage(), e.getClass().getSimpleName());
        return reason.endsWith(".") ? reason.substring(0, reason.length() - 1) : reason;
    }

    private static String counts(final ServerValues values) {
        return count(values.workshopIds().size(), "Workshop item") + ", " + count(values.modIds().size(), "Mod ID") + ", Map=" + values.map();
    }

    private static String count(final int count, final String noun) {
        // Adds an "s" unless the count is 1: "1 warning", "0 warnings", "3 warnings".
        return count + " " + noun + (count == 1 ? "" : "s");
    }

    /** Every known item's title by Workshop ID, excluded ones included, for the drift report. */
    private static Map<String, String> titles(final Resolution resolution) {
        // Excluded items are put after the others, so if an id appears in both lists, the excluded
        // item's title wins.
        final Map<String, String> titles = new HashMap<>();
        for (final Resolution.Item item : resolution.items()) {
            titles.put(item.id(), item.title());
        }
        for (final Resolution.Item item : resolution.excluded()) {
            titles.put(item.id(), item.title());
        }
        return titles;
    }
}
