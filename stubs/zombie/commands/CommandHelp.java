/*
 * Stand-in for the game server's command annotation: the command's help text.
 */
package zombie.commands;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CommandHelp {
    String helpText();
    boolean shouldTranslated();
}
