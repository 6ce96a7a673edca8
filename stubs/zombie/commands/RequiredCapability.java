/*
 * Stand-in for the game server's command annotation: the capability a user needs for the command.
 */
package zombie.commands;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import zombie.characters.Capability;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequiredCapability {
    Capability requiredCapability();
}
