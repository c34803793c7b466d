// Stand-in for the Bukkit API: an online player; what the player is shown is printed.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final String name;

    public Player(String name) {
        this.name = name;
    }

    public boolean hasPermission(String permission) {
        // Always false, unlike Bukkit, where operators and granted permissions make this true.
        return false;
    }

    public void sendMessage(String message) {
        System.out.println("[" + name + " chat] " + ChatColor.stripColor(message));
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {

        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            System.out.println("[" + name + " action bar] " + ChatColor.stripColor(TextComponent.toPlainText(components)));
        }
    }
}
