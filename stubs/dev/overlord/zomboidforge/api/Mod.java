/*
 * Stand-in for Zomboid Forge's mod base class, with only what the mod calls. The host gives the
 * mod its folder and thread (attach) before onLoad and shuts the thread down (detach) after
 * onStopping. config() binds config.toml of the mod's folder, storage() keeps tables there,
 * modThread() runs tasks on the mod's single thread, and logger() and version() name the mod.
 */
package dev.overlord.zomboidforge.api;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.dataformat.toml.TomlMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import dev.overlord.zomboidforge.api.annotations.Min;
import dev.overlord.zomboidforge.api.storage.StorageException;
import dev.overlord.zomboidforge.api.storage.Table;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.RecordComponent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public abstract class Mod {
    /** Keys are the snake_case of the record components; a missing key or a value of another type fails. */
    private static final ObjectMapper TOML = TomlMapper.builder()
        .addModule(new Jdk8Module())
        .propertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
        .disable(MapperFeature.ALLOW_COERCION_OF_SCALARS)
        .enable(DeserializationFeature.FAIL_ON_NULL_CREATOR_PROPERTIES, DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
        .build();

    private Path folder;
    private ScheduledExecutorService thread;

    /** The host's part: gives the mod its folder and starts its thread, before onLoad. */
    public final void attach(final Path folder) {
        this.folder = folder;
        this.thread = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, name()));
    }

    /** The host's part: shuts the mod thread down, after onStopping. */
    public final void detach() {
        this.thread.shutdownNow();
    }

    public void onLoad() {
    }

    public void onServerStarted() {
    }

    public void onStopping() {
    }

    protected final Config config() {
        return new Config();
    }

    protected final Storage storage() {
        return new Storage();
    }

    protected final ModThread modThread() {
        return new ModThread();
    }

    protected final System.Logger logger() {
        return System.getLogger(name());
    }

    /** The version the build declares in the stand-in's version.properties. */
    protected final String version() {
        final Properties properties = new Properties();
        try (InputStream in = Mod.class.getResourceAsStream("version.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (final IOException e) {
            // Falls through to "unknown".
        }
        return properties.getProperty("version", "unknown");
    }

    private String name() {
        return this.folder.getFileName().toString();
    }

    /** config.toml of the mod's folder, copied there from the mod's own on the first load. */
    public final class Config {
        public <T> T bind(final Class<T> type) {
            final Path file = folder.resolve("config.toml");
            try {
                if (Files.notExists(file)) {
                    Files.createDirectories(folder);
                    try (InputStream defaults = Mod.this.getClass().getResourceAsStream("/config.toml")) {
                        Files.copy(Objects.requireNonNull(defaults, "The mod has no config.toml."), file);
                    }
                }
                final T settings = TOML.readValue(file.toFile(), type);
                checkMin(file, "", settings);
                return settings;
            } catch (final JsonMappingException e) {
                final String key = e.getPath().stream().map(reference -> Objects.requireNonNullElse(reference.getFieldName(), String.valueOf(reference.getIndex()))).collect(Collectors.joining("."));
                throw new IllegalStateException(file + ": '" + key + "': " + e.getOriginalMessage() + ".", e);
            } catch (final IOException | ReflectiveOperationException e) {
                throw new IllegalStateException(file + " cannot be read: " + e.getMessage() + ".", e);
            }
        }

        /** Walks nested records and maps of them for values under their @Min. */
        private static void checkMin(final Path file, final String key, final Object value) throws ReflectiveOperationException {
            if (value instanceof Map<?, ?> map) {
                for (final Map.Entry<?, ?> entry : map.entrySet()) {
                    checkMin(file, key + "." + entry.getKey(), entry.getValue());
                }
            }
            if (!(value instanceof Record)) {
                return;
            }
            for (final RecordComponent component : value.getClass().getRecordComponents()) {
                final String name = (key.isEmpty() ? "" : key + ".") + new PropertyNamingStrategies.SnakeCaseStrategy().translate(component.getName());
                component.getAccessor().setAccessible(true);
                final Object field = component.getAccessor().invoke(value);
                final Min min = component.getAnnotation(Min.class);
                if (min != null && (field instanceof Optional<?> optional ? optional.orElse(null) : field) instanceof Number number && number.longValue() < min.value()) {
                    throw new IllegalStateException(file + ": '" + name + "' is " + number + ", under its minimum " + min.value() + ".");
                }
                checkMin(file, name, field);
            }
        }
    }

    /** Tables kept as files of the mod's folder, one per name. */
    public final class Storage {
        public <T> Table<T> table(final String name, final Class<T> type) throws StorageException {
            try {
                Files.createDirectories(folder);
            } catch (final IOException e) {
                throw new StorageException("Cannot create " + folder + ".", e);
            }
            return new Table<>(folder.resolve(name + ".json"), type);
        }
    }

    /** The mod's single thread. */
    public final class ModThread {
        public void execute(final Runnable task) {
            thread.execute(task);
        }

        public void scheduleWithFixedDelay(final Runnable task, final Duration initialDelay, final Duration delay) {
            thread.scheduleWithFixedDelay(task, initialDelay.toNanos(), delay.toNanos(), TimeUnit.NANOSECONDS);
        }
    }
}
