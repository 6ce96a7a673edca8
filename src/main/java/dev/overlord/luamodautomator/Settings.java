/*
 * Mirrors config.toml section by section, with Min limits on the numeric fields. Per-item
 * overrides are keyed by string, and each field of an override is optional, so overrides from two
 * sources can be merged with or.
 */
package dev.overlord.luamodautomator;

import dev.overlord.zomboidforge.api.annotations.Min;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The typed view of config.toml. */
record Settings(String collection, Ini ini, Steam steam, Drift drift, Order order, Map<String, Item> items) {
    record Ini(boolean write, boolean manageMap, List<String> baseMap) {}

    record Steam(@Min(1) int timeoutS) {}

    record Drift(@Min(0) int intervalMin) {}

    record Order(List<String> buckets, List<String> priority) {}

    /** Absent fields mean unset; {@link #or} fills them from another item, field by field. */
    record Item(
        Optional<List<String>> modIds,
        Optional<String> title,
        Optional<String> bucket,
        @Min(1) Optional<Integer> position,
        Optional<Boolean> exclude) {

        /**
         * All fields are unset; merging anything into it yields that thing.
         */
        static final Item NONE = new Item(Optional.empty(), Optional.empty(), Optional.empty(),
            Optional.empty(), Optional.empty());

        boolean excluded() {
            // Items are included unless exclude is set to true.
            return this.exclude.orElse(false);
        }

        /**
         * This item's fields win; other's fill only the fields this one leaves unset.
         */
        Item or(final Item other) {
            return new Item(
                this.modIds.or(other::modIds),
                this.title.or(other::title),
                this.bucket.or(other::bucket),
                this.position.or(other::position),
                this.exclude.or(other::exclude));
        }
    }
}
