/*
 * Stand-in for the game server's chat and console command base: it keeps the typed command and
 * reads its arguments through the subclass's @CommandArgs pattern; arguments that the pattern
 * refuses get the subclass's @CommandHelp text.
 */
package zombie.commands;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zombie.characters.Role;
import zombie.core.raknet.UdpConnection;

public abstract class CommandBase {
    /** The typed line without its slash, for example "collection check". */
    private final String command;

    protected CommandBase(final String username, final Role role, final String command, final UdpConnection connection) {
        this.command = command;
    }

    /** Group index + 1 of the @CommandArgs pattern matched against what follows the name; null when absent. */
    protected String getCommandArg(final int index) {
        final Matcher matcher = arguments();
        return matcher.matches() && index < matcher.groupCount() ? matcher.group(index + 1) : null;
    }

    /** Runs the command for the host and returns its answer; arguments that the @CommandArgs pattern refuses get the @CommandHelp text. */
    public String Execute() {
        final Matcher matcher = arguments();
        return matcher.regionEnd() == 0 || matcher.matches() ? Command() : getClass().getAnnotation(CommandHelp.class).helpText();
    }

    /** The @CommandArgs pattern over what follows the command's name. */
    private Matcher arguments() {
        final String arguments = this.command.strip().substring(getClass().getAnnotation(CommandName.class).name().length()).strip();
        return Pattern.compile(getClass().getAnnotation(CommandArgs.class).optional()).matcher(arguments);
    }

    protected abstract String Command();
}
