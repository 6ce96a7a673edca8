/*
 * Stand-in for Zomboid Forge's @RegisterCommand: marks a command class that the host registers
 * under its @CommandName.
 */
package dev.overlord.zomboidforge.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RegisterCommand {
}
