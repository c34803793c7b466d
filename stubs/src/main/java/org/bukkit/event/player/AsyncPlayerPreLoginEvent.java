// Stand-in for the Bukkit API: a player connecting; a kick message refuses the login.
package org.bukkit.event.player;

import java.net.InetAddress;

public class AsyncPlayerPreLoginEvent {

    public enum Result {
        KICK_OTHER
    }

    private final String name;
    private final InetAddress address;
    private String kickMessage;

    public AsyncPlayerPreLoginEvent(String name, InetAddress address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return address;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    /**
     * Result is ignored, unlike Bukkit; the message, null until set, alone marks refusal.
     */
    public void disallow(Result result, String message) {
        kickMessage = message;
    }
}
