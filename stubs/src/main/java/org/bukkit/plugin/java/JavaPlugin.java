// Stand-in for the Bukkit API: the base of a plug-in, set up by the stand-in Server.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public class JavaPlugin implements CommandExecutor {

    private Server server;
    private Path configFile;
    private URLClassLoader loader;
    private FileConfiguration config;

    public final void init(Server server, Path dataFolder, URLClassLoader loader) {
        this.server = server;
        this.configFile = dataFolder.resolve("config.yml");
        this.loader = loader;
    }

    public void onEnable() {
    }

    // config.yml of the plug-in's own jar or folder, unless the data folder has one
    public void saveDefaultConfig() {
        try {
            if (Files.notExists(configFile)) {
                Files.createDirectories(configFile.getParent());
                Files.copy(loader.findResource("config.yml").openStream(), configFile);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        try {
            // A missing or unreadable config.yml throws here, and the jar's config.yml is not set
            // as defaults, unlike Bukkit, which logs the error and falls back to them.
            config = new FileConfiguration(new Yaml().load(Files.readString(configFile)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveConfig() {
        try {
            Files.writeString(configFile, new Yaml().dumpAsMap(config.values));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Server getServer() {
        return server;
    }

    public PluginCommand getCommand(String name) {
        return server.getPluginCommand(name);
    }

    public Logger getLogger() {
        return Logger.getLogger(getClass().getName());
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }
}
