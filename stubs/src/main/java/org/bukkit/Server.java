// Stand-in for the Minecraft server: loads the plug-ins in plugins/, then reads console lines (see README).
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    final Map<String, Player> players = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final Path dir;
    private final CommandSender console = new CommandSender() {
        public boolean hasPermission(String permission) {
            return true;
        }

        public void sendMessage(String message) {
            System.out.println(ChatColor.stripColor(message));
        }
    };

    public Server(Path dir) {
        this.dir = dir;
        Bukkit.server = this;
        Configurator.setRootLevel(Level.INFO);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(Path.of("."));
        for (Path jar : Files.newDirectoryStream(Path.of("plugins"), "*.jar")) {
            server.load(jar);
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            try {
                server.dispatch(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // A plug-in jar or classes folder, described by its plugin.yml
    public void load(Path source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toUri().toURL()}, getClass().getClassLoader());
        Map<String, Object> yml = new Yaml().load(loader.findResource("plugin.yml").openStream());
        String name = (String) yml.get("name");
        ((Map<String, Map<String, String>>) yml.get("commands")).forEach((command, properties) ->
                commands.put(command, new PluginCommand(command, properties.get("usage"))));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, dir.resolve("plugins").resolve(name), loader);
        plugin.onEnable();
    }

    // login <name> <ip>, <online player> /<command> [args], or a console command
    public void dispatch(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("login") && words.length == 3) {
            login(words[1], words[2]);
        } else if (players.containsKey(words[0]) && words.length > 1 && words[1].startsWith("/")) {
            command(players.get(words[0]), words[1].substring(1), Arrays.copyOfRange(words, 2, words.length));
        } else {
            command(console, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private void login(String name, String ip) throws Exception {
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, InetAddress.getByName(ip));
        // Listeners run synchronously on the dispatching thread here, whereas Bukkit fires this
        // event on a separate login thread; a non-null kick message alone decides refusal.
        pluginManager.callEvent(event);
        String reason = event.getKickMessage();
        if (reason == null) {
            players.put(name, new Player(name));
            System.out.println(name + " joined the game");
        } else {
            LogManager.getRootLogger().info("Disconnecting com.mojang.authlib.GameProfile@" + name + " (/" + ip + "): " + reason);
            System.out.println("[" + name + " disconnected] " + ChatColor.stripColor(reason));
        }
    }

    private void command(CommandSender sender, String label, String[] args) {
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command.");
        } else {
            command.execute(sender, label, args);
        }
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }
}
