/*
 * Stand-in for Zomboid Forge's @Min: the least value of a numeric config.toml key, checked when
 * Mod.Config binds the file.
 */
package dev.overlord.zomboidforge.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.RECORD_COMPONENT)
public @interface Min {
    long value();
}
