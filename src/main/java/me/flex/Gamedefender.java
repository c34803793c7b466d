/*
 * Screens joining players before login. Names on the config whitelist pass, names on the config
 * blacklist are kicked, and every other player's IP is looked up over HTTP; the text response
 * decides whether to kick for country or for proxy. onEnable loads the config, builds a fresh
 * response cache and picks the lookup base URL by timing each candidate listed in a remote text
 * file, and onPreLogin then appends the player IP to that base URL. Responses are cached per IP,
 * and the whole cache is emptied once the reset interval passes. The gamedefender command either
 * reruns onEnable or appends a name to a list, saves the config and reloads the fields.
 */
package me.flex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.apache.logging.log4j.LogManager;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Gamedefender extends JavaPlugin implements Listener {

    private String api; //ссылка на квери API
    /**
     * Message shown to players kicked because the country check in isWhitelistedCountry failed.
     */
    private String kickReasonCountry;
    /**
     * Message shown to players kicked because the third character of the lookup response is 'y'.
     */
    private String kickReasonProxy;
    private String mode; //режим работы (whitelist/blacklist)
    private String countrylist; //сами страны
    private String whitelist; //белый список
    private String blacklist; //черный список
    private String kickReasonBlacklist;
    /**
     * Raw response body keyed by the joining address string; onEnable replaces it with an empty
     * map each time, so a reload drops every cached entry.
     */
    private Map<String, String> apiResponseCache; //кеш ответов API по IP

    private long cacheResetInterval = (300 * 1000);// 5 мин - таймер сброса кеша
    /**
     * Starting at 0 makes the first isCacheResetNeeded call always clear the cache and force a
     * fresh lookup, since the current time minus 0 exceeds 300000 ms.
     */
    private long lastCacheResetTime = 0; //кешированный таймер сброса

    @Override
    public void onEnable() {
        saveDefaultConfig();
        loadConfig();
        // This must be read before the map is assigned on the next line; a reload through
        // onCommand sees a non-null map, so the listener and log filters are not added a second
        // time.
        boolean firstStart = apiResponseCache == null;
        apiResponseCache = new ConcurrentHashMap<>();
        if (firstStart) {
            getServer().getPluginManager().registerEvents(this, this);
        }
        this.getCommand("gamedefender").setExecutor(this);
        //Auto API search
        System.out.println("Starting the search for the optimal URL by ping...");
        // The location of the candidate list comes from the config, with a built-in default when
        // the key is absent.
        String urlFile = getConfig().getString("api-list-url", "https://raw.githubusercontent.com/example-user/example-repo/main/test.txt");
        String selectedApi = null;
        long minResponseTime = Long.MAX_VALUE;
        try {
            List<String> urlList = readURLsFromFile(urlFile);
            for (String url : urlList) {
                try {
                    URL apiUrl = new URL(url);
                    // Each candidate is probed with a plain GET, and only the wait for the status
                    // code is timed, so the status value itself does not matter.
                    HttpURLConnection connection = (HttpURLConnection) apiUrl.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(2000);
                    connection.setReadTimeout(2000);
                    long startTime = System.currentTimeMillis();
                    connection.getResponseCode();
                    long endTime = System.currentTimeMillis();
                    long responseTime = endTime - startTime;
                    // The strictly fastest candidate wins; on a tie the one listed earlier keeps
                    // its place, e.g. 120 ms then 120 ms keeps the first.
                    if (responseTime < minResponseTime) {
                        minResponseTime = responseTime;
                        selectedApi = url;
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    // Игнорируем ошибку подключения
                    System.err.println("Continue finding api, please wait...");
                }
            }
            System.out.println("The optimal API for the server has been selected. (" + minResponseTime + "ms)");
        } catch (IOException e) {
            e.printStackTrace();
        }
        api = selectedApi;
        if (firstStart) {
            ((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).addFilter(new LogFilter("Disconnecting"));
            ((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).addFilter(new LogFilter("com.mojang.authlib.GameProfile@"));
        }
    }

    private static List<String> readURLsFromFile(String fileUrl) throws IOException {
        List<String> urlList = new ArrayList<>();
        URL url = new URL(fileUrl);
        // The same 2000 ms connect and read limits as the probes apply here.
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(2000);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line is kept as-is, including blank ones; a blank line later fails in new
                // URL with MalformedURLException, which is an IOException, so the probe loop skips
                // it.
                urlList.add(line);
            }
        }
        return urlList;
    }

    private void loadConfig() {
        FileConfiguration fileConfiguration = getConfig();
        kickReasonCountry = fileConfiguration.getString("kick-reason-country");
        kickReasonProxy = fileConfiguration.getString("kick-reason-proxy");
        kickReasonBlacklist = fileConfiguration.getString("kick-reason-blacklist");
        mode = fileConfiguration.getString("mode");
        countrylist = fileConfiguration.getString("countries");
        blacklist = fileConfiguration.getString("blacklist");
        whitelist = fileConfiguration.getString("whitelist");
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent e) {
        String player = e.getName();
        String ip = e.getAddress().getHostAddress();
        String cacheResponse = apiResponseCache.get(ip);
        //CONFIG WL and BL
        if (containsName(whitelist, player)) {
            getLogger().log(Level.INFO, "JOIN | " + player + " | " + ip + " [CONFIG WHITELIST]");
            return;
        } else if (containsName(blacklist, player)) {
            e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, kickReasonBlacklist);
            getLogger().log(Level.INFO, "JOIN | " + player + " | " + ip + " [CONFIG BLACKLIST]");
            broadcastMessage(ChatColor.WHITE + "GD | " + ChatColor.GREEN + player + ChatColor.WHITE + " | " + ChatColor.GREEN + ip + "(BLACKLIST)");
            return;
        }
        long ping = System.currentTimeMillis();
        // This runs on every login that passes the name checks, and a reset clears the whole map,
        // so the lookup below is forced even when this IP had a cached answer.
        boolean needResetCache = isCacheResetNeeded();
        if (cacheResponse == null || needResetCache) {
            // The request URL is the selected base string with the address appended directly, with
            // no separator added.
            cacheResponse = sendRequest(api + ip);
            // A failed or empty lookup is not cached, so the next login from that IP tries again;
            // an "err" body is non-empty and is cached like any other.
            if (!cacheResponse.isEmpty()) {
                apiResponseCache.put(ip, cacheResponse);
            }
        }
        // This covers only the optional lookup, so a cache hit reports close to 0 ms.
        ping = System.currentTimeMillis() - ping;
        if (cacheResponse.equalsIgnoreCase("wh")) {
            getLogger().log(Level.INFO, "JOIN | " + player + " | " + ip + " [API WHITELIST]");
            return;
        }
        if (cacheResponse.equalsIgnoreCase("err") || cacheResponse.isEmpty()) {
            getLogger().log(Level.INFO, "FAIL | " + player + " | " + ip);
            return;
        }
        // The first two characters of the response are the country code tested against the config
        // list.
        boolean allowedCountry = isWhitelistedCountry(cacheResponse);
        if (!allowedCountry) {
            e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, kickReasonCountry);
            getLogger().log(Level.INFO, "BOT | " + player + " | " + ip + " [COUNTRY] [" + ping + "ms]");
            broadcastMessage(ChatColor.WHITE + "ANTIBOT | " + ChatColor.GREEN + player + ChatColor.WHITE + " | " + ChatColor.GREEN + ip + ChatColor.WHITE + " | " + ChatColor.GREEN + ping + ChatColor.WHITE + "ms | CACHED " + ChatColor.GREEN + apiResponseCache.size() + ChatColor.WHITE + " |");
        } else if (cacheResponse.charAt(2) == 'y') {
            e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, kickReasonProxy);
            getLogger().log(Level.INFO, "BOT | " + player + " | " + ip + " [PROXY] [" + ping + "ms]");
            broadcastMessage(ChatColor.WHITE + "ANTIBOT | " + ChatColor.GREEN + player + ChatColor.WHITE + " | " + ChatColor.GREEN + ip + ChatColor.WHITE + " | " + ChatColor.GREEN + ping + ChatColor.WHITE + "ms | CACHED " + ChatColor.GREEN + apiResponseCache.size() + ChatColor.WHITE + " |");
        }
    }

    /*
     * Обработка сообщений от API
     * */
    private String sendRequest(String apiUrl) {
        try {
            StringBuilder response = new StringBuilder();
            URL url = new URL(apiUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);

            // All lines are concatenated without separators, so a multi-line body becomes one
            // string.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }
            }
            return response.toString();
        } catch (IOException e) {
            // Connection, timeout and HTTP error failures are logged and turned into the empty
            // string that onPreLogin treats as FAIL.
            getLogger().log(Level.WARNING, e.getMessage());
        }
        return "";
    }

    /*
     * Проверка на юзание бл/бл страны
     * */
    private boolean isWhitelistedCountry(String response) {
        // Any mode other than "whitelist", ignoring case, takes the inverted branch and acts as a
        // blacklist.
        if (mode.equalsIgnoreCase("whitelist")) {
            // The raw config string is searched with contains, so "AB, CD" matches "AB" with no
            // parsing into separate codes.
            return countrylist.contains(response.substring(0, 2));
        } else {
            return !countrylist.contains(response.substring(0, 2));
        }
    }

    private static boolean containsName(String list, String name) {
        // The split accepts a comma followed by optional spaces, e.g. "Steve, Alex" gives "Steve"
        // and "Alex"; the match is exact and case-sensitive.
        for (String entry : list.split(",\\s*")) {
            if (entry.trim().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /*
     * Проверка на сброс кеша
     * */
    private synchronized boolean isCacheResetNeeded() {
        long currentTime = System.currentTimeMillis();
        // With a 300000 ms interval, a reset at time T lets entries live until the first login
        // check at or after T + 300000.
        if (currentTime - lastCacheResetTime >= cacheResetInterval) {
            apiResponseCache.clear();
            lastCacheResetTime = currentTime; // Обновление времени последнего сброса
            return true;
        }
        return false;
    }

    private void broadcastMessage(String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Messages go to each online player's action bar, so a newer broadcast replaces the
            // one on screen.
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(message));
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("gamedefender")) {
            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                if (sender.hasPermission("gamedefender.reload")) {
                    // Сообщение перед началом поиска API и перезагрузкой конфига
                    sender.sendMessage(ChatColor.GREEN + "Ищу оптимальное апи и перезагружаю конфиг...");

                    // Повторный поиск API и перезагрузка конфига
                    reloadConfig();
                    // Calling onEnable again re-reads the config fields, empties the cache and
                    // repeats the whole URL probe on the thread running the command before the
                    // second reply is sent.
                    onEnable();
                    sender.sendMessage(ChatColor.GREEN + "Конфиг перезагружен и API найдено.");
                    return true;
                } else {
                    sender.sendMessage("У вас нет прав перезагружать конфиг.");
                    return true;
                }
            } else if (args.length > 1 && args[0].equalsIgnoreCase("whitelist")) {
                if (sender.hasPermission("gamedefender.whitelist")) {
                    String playerName = args[1];
                    // The in-memory field is checked against the exact name, so "steve" is added
                    // even when "Steve" is present.
                    if (containsName(whitelist, playerName)) {
                        sender.sendMessage(ChatColor.GREEN + "Игрок " + playerName + " уже находится в whitelist.");
                        return true;
                    } else {
                        addToWhitelist(playerName);
                        sender.sendMessage(ChatColor.GREEN + "Игрок " + playerName + " добавлен в whitelist.");
                        return true;
                    }
                } else {
                    sender.sendMessage("У вас нет прав добавлять игроков в whitelist.");
                    return true;
                }
            } else if (args.length > 1 && args[0].equalsIgnoreCase("blacklist")) {
                if (sender.hasPermission("gamedefender.blacklist")) {
                    String playerName = args[1];
                    if (containsName(blacklist, playerName)) {
                        sender.sendMessage(ChatColor.GREEN + "Игрок " + playerName + " уже находится в blacklist.");
                        return true;
                    } else {
                        addToBlacklist(playerName);
                        sender.sendMessage(ChatColor.GREEN + "Игрок " + playerName + " добавлен в blacklist.");
                        return true;
                    }
                } else {
                    sender.sendMessage("У вас нет прав добавлять игроков в blacklist.");
                    return true;
                }
            }
        }
        // Returning false lets Bukkit show the command's usage text.
        return false;
    }

    //add player to WL;
    private void addToWhitelist(String playerName) {
        FileConfiguration fileConfiguration = getConfig();
        // The list is read from the config rather than the field, then rejoined with ", " so
        // containsName can split it again.
        String currentWhitelist = fileConfiguration.getString("whitelist");
        String[] players = currentWhitelist.split(",\\s*");
        ArrayList<String> whitelistArray = new ArrayList<>(java.util.Arrays.asList(players));
        whitelistArray.add(playerName);
        String newWhitelist = String.join(", ", whitelistArray);
        fileConfiguration.set("whitelist", newWhitelist);
        saveConfig();
        // Re-reading the fields makes the new name take effect at the next login without a reload.
        loadConfig();
    }

    //add player to BL;
    private void addToBlacklist(String playerName) {
        FileConfiguration fileConfiguration = getConfig();
        String currentBlacklist = fileConfiguration.getString("blacklist");
        String[] players = currentBlacklist.split(",\\s*");
        ArrayList<String> blacklistArray = new ArrayList<>(java.util.Arrays.asList(players));
        blacklistArray.add(playerName);
        String newBlacklist = String.join(", ", blacklistArray);
        fileConfiguration.set("blacklist", newBlacklist);
        saveConfig();
        // As with the whitelist, the refreshed field lets the next onPreLogin kick the added name.
        loadConfig();
    }

}
