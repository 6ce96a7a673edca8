/*
 * Stand-in for the game's dedicated server, with the host's part and no more. It takes the
 * server's name (-servername NAME), its home folder (-home DIR, the working directory by default)
 * and -nosteam; reads Server/<name>.ini; does Zomboid Forge's part for LuaModAutomator (gives it
 * its folder, calls onLoad and onServerStarted, registers its @RegisterCommand classes); then runs
 * console lines "/NAME args" until "quit" or the end of input, and stops the mod.
 */
package zombie.network;

import dev.overlord.luamodautomator.LuaModAutomatorMod;
import dev.overlord.zomboidforge.api.Mod;
import dev.overlord.zomboidforge.api.annotations.RegisterCommand;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import zombie.characters.Role;
import zombie.commands.CommandBase;
import zombie.commands.CommandName;
import zombie.core.raknet.UdpConnection;
import zombie.core.znet.SteamUtils;
import zombie.core.znet.SteamWorkshop;

public final class GameServer {
    public static String serverName = "servertest";

    private static final Map<String, Class<?>> commands = new HashMap<>();
    private static Mod mod;

    private GameServer() {
    }

    public static void main(final String[] args) throws Exception {
        // One line per log record on the console.
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %3$s: %5$s%6$s%n");
        start(args);
        final BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null && !line.strip().equals("quit"); line = console.readLine()) {
            if (!line.isBlank()) {
                System.out.println(command(line));
            }
        }
        stop();
    }

    /** Starts the server and loads the mod. */
    public static void start(final String... args) throws Exception {
        Path home = Path.of("");
        SteamUtils.steamMode = true;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-servername" -> serverName = args[++i];
                case "-home" -> home = Path.of(args[++i]);
                case "-nosteam" -> SteamUtils.steamMode = false;
                default -> throw new IllegalArgumentException("Unknown argument '" + args[i] + "'; the server takes -servername NAME, -home DIR and -nosteam.");
            }
        }
        ServerOptions.instance = new ServerOptions(home, serverName);
        SteamWorkshop.instance = new SteamWorkshop(home);
        mod = new LuaModAutomatorMod();
        mod.attach(home.resolve("zomboidforge").resolve("LuaModAutomator"));
        mod.onLoad();
        mod.onServerStarted();
        register(mod.getClass());
    }

    /** Runs a console line "/NAME args" as the admin and returns the command's answer. */
    public static String command(final String line) throws ReflectiveOperationException {
        final String typed = line.strip().replaceFirst("^/", "");
        final Class<?> type = commands.get(typed.split("\\s+")[0]);
        if (type == null) {
            return "Unknown command '" + line.strip() + "'.";
        }
        return ((CommandBase) type.getConstructor(String.class, Role.class, String.class, UdpConnection.class).newInstance("admin", null, typed, null)).Execute();
    }

    /** Stops the mod, then its thread. */
    public static void stop() {
        mod.onStopping();
        mod.detach();
    }

    /** Registers the @RegisterCommand classes of the mod's package under their @CommandName. */
    private static void register(final Class<?> modClass) throws Exception {
        commands.clear();
        final Path source = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        final Path root = Files.isDirectory(source) ? source : FileSystems.newFileSystem(source).getPath("/");
        final List<Path> files;
        try (Stream<Path> list = Files.list(root.resolve(modClass.getPackageName().replace('.', '/')))) {
            files = list.toList();
        }
        for (final Path file : files) {
            final String name = file.getFileName().toString();
            if (name.endsWith(".class")) {
                final Class<?> type = Class.forName(modClass.getPackageName() + "." + name.substring(0, name.length() - ".class".length()));
                if (type.isAnnotationPresent(RegisterCommand.class)) {
                    commands.put(type.getAnnotation(CommandName.class).name(), type);
                }
            }
        }
    }
}
