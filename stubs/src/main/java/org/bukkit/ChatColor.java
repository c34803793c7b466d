// Stand-in for the Bukkit API: legacy colour codes.
package org.bukkit;

public enum ChatColor {
    GREEN('a'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }

    public static String stripColor(String text) {
        return text.replaceAll("\u00A7.", "");
    }
}
