/*
 * Stand-in for Zomboid Forge's storage table: records of one type by key, kept as one JSON object
 * in a file of the mod's folder, so they survive a restart.
 */
package dev.overlord.zomboidforge.api.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;

public final class Table<T> {
    /** Instants are kept in their ISO-8601 text. */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(Instant.class, (JsonSerializer<Instant>) (instant, type, context) -> new JsonPrimitive(instant.toString()))
        .registerTypeAdapter(Instant.class, (JsonDeserializer<Instant>) (json, type, context) -> Instant.parse(json.getAsString()))
        .create();

    private final Path file;
    private final Class<T> type;

    public Table(final Path file, final Class<T> type) {
        this.file = file;
        this.type = type;
    }

    /** The record under key; empty when there is none. */
    public Optional<T> get(final String key) throws StorageException {
        final JsonObject rows = read();
        try {
            return Optional.ofNullable(rows.get(key)).map(row -> GSON.fromJson(row, this.type));
        } catch (final RuntimeException e) {
            throw new StorageException("Cannot read '" + key + "' of " + this.file + ".", e);
        }
    }

    public void set(final String key, final T value) throws StorageException {
        final JsonObject rows = read();
        rows.add(key, GSON.toJsonTree(value));
        try {
            Files.writeString(this.file, GSON.toJson(rows));
        } catch (final IOException e) {
            throw new StorageException("Cannot write " + this.file + ".", e);
        }
    }

    private JsonObject read() throws StorageException {
        try {
            return Files.exists(this.file) ? JsonParser.parseString(Files.readString(this.file)).getAsJsonObject() : new JsonObject();
        } catch (final IOException | RuntimeException e) {
            throw new StorageException("Cannot read " + this.file + ".", e);
        }
    }
}
