/*
 * Stand-in for the game server's command annotation: the pattern of the command's arguments; getCommandArg reads its groups.
 */
package zombie.commands;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandArgs {
    String optional();
}
