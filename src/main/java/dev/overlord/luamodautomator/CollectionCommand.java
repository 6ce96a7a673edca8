/*
 * Answers the collection chat command for users with the ManipulateMods capability. With no
 * argument it returns the mod's report, with check in any case it starts a drift check, and any
 * other argument gets a usage message. The mod instance is fetched on every call rather than kept.
 */
package dev.overlord.luamodautomator;

import dev.overlord.zomboidforge.api.annotations.RegisterCommand;

import zombie.characters.Capability;
import zombie.characters.Role;
import zombie.commands.CommandArgs;
import zombie.commands.CommandBase;
import zombie.commands.CommandHelp;
import zombie.commands.CommandName;
import zombie.commands.RequiredCapability;
import zombie.core.raknet.UdpConnection;

/**
 * Answers {@code /collection} and its single argument {@code check}, which starts a drift
 * check. The help text is English and not translated.
 */
@RegisterCommand
@CommandName(name = "collection")
@CommandArgs(optional = "(\\S+)")
@CommandHelp(
    helpText =
        "collection [check]: shows where the mod list comes from and the last drift check; '"
            + "check' starts a drift check",
    shouldTranslated = false)
@RequiredCapability(requiredCapability = Capability.ManipulateMods)
public class CollectionCommand extends CommandBase {

  public CollectionCommand(
      String username, Role role, String command, UdpConnection connection) {
    super(username, role, command, connection);
  }

  @Override
  protected String Command() {
    var mod = LuaModAutomatorMod.instance();
    var argument = getCommandArg(0);
    // A null instance means the mod is not loaded. This is checked before the argument, so every
    // form of the command gets the same answer then.
    if (mod == null) {
      return "LuaModAutomator is not loaded.";
    }
    if (argument == null) {
      return mod.report();
    }
    if (argument.equalsIgnoreCase("check")) {
      return mod.startCheck();
    }
    return "Unknown argument '" + argument + "'. Usage: /collection [check]";
  }
}
