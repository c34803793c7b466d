package me.flex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import com.sun.net.httpserver.HttpServer;
import geo.GeoApi;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GamedefenderTest {

    /**
     * Kick reasons as Server prints them, colour-stripped, with the newline println adds.
     */
    static final String COUNTRY = "Вход с вашей страны запрещен.\n";
    static final String BLACKLIST = "Вы в черном списке сервера.\n";

    @TempDir
    Path dir;
    HttpServer api;
    Server server;
    PrintStream console = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    // The plug-in in target/classes, its config.yml asking this machine's API
    void start(String... settings) throws Exception {
        // Port 0 picks a free port; answers come from stubs/geo.csv.
        api = GeoApi.start(0, Path.of("stubs/geo.csv"));
        // Points api-list-url at this API's /list, which replies with its /ip/ lookup address.
        String config = Files.readString(Path.of("target/classes/config.yml"))
                .replaceFirst("api-list-url: .*", "api-list-url: http://127.0.0.1:" + api.getAddress().getPort() + "/list");
        for (String setting : settings) {
            // Each "key: value" replaces the first line starting with the text before its first
            // colon; (?m) lets ^ match any line start, so "mode: blacklist" swaps the mode line.
            config = config.replaceFirst("(?m)^" + setting.split(":")[0] + ":.*", setting);
        }
        // Written before load, so a saveDefaultConfig call, which copies only a missing file,
        // keeps these settings.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/Gamedefender")).resolve("config.yml"), config);
        System.setOut(new PrintStream(out, true, "UTF-8"));
        server = new Server(dir);
        server.load(Path.of("target/classes"));
    }

    // What the server prints for one console line
    String type(String line) throws Exception {
        out.reset();
        server.dispatch(line);
        return out.toString("UTF-8");
    }

    @AfterEach
    void stop() {
        api.stop(0);
        System.setOut(console);
    }

    @Test
    void enablingRegistersTheCommandAndHidesDisconnects() throws Exception {
        start();
        // Bare command: PluginCommand prints the plugin.yml usage when the executor returns false.
        assertEquals("/gamedefender reload | whitelist <player> | blacklist <player>\n", type("gamedefender"));
        LoggerConfig root = ((Logger) LogManager.getRootLogger()).get();
        // Root filters deny a message with "Disconnecting", as in Server's refusal log line, but
        // pass "Enabled".
        assertTrue(root.isFiltered(Log4jLogEvent.newBuilder().setMessage(new SimpleMessage("Disconnecting Bob")).build()));
        assertFalse(root.isFiltered(Log4jLogEvent.newBuilder().setMessage(new SimpleMessage("Enabled")).build()));
    }

    @Test
    void apiAnswersLetInOrRefuseWithNotice() throws Exception {
        start();
        assertEquals("Alice joined the game\n", type("login Alice 192.0.2.7"));
        // Online players get an action bar notice before the kick; .* covers its variable details.
        assertTrue(type("login Bob 203.0.113.9").matches("\\[Alice action bar] ANTIBOT \\| Bob .*\n\\[Bob disconnected] " + COUNTRY));
        assertTrue(type("login Carl 198.51.100.4").endsWith("[Carl disconnected] Вход через прокси или VPN запрещен.\n"));
    }

    @Test
    void aCandidateThatNeverAnswersDoesNotHoldTheStart() throws Exception {
        // Accepts connections but never replies, so a request to it hangs.
        ServerSocket silent = new ServerSocket(0);
        // A list file naming only that socket, passed as a file URI.
        Path list = Files.writeString(dir.resolve("list"), "http://127.0.0.1:" + silent.getLocalPort() + "/");
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> start("api-list-url: " + list.toUri()));
    }

    @Test
    void blacklistModeTurnsTheCountryRuleRound() throws Exception {
        start("mode: blacklist");
        // Blacklist mode inverts the default: the address let in before is refused by country, the
        // other admitted.
        assertEquals("[Alice disconnected] " + COUNTRY, type("login Alice 192.0.2.7"));
        assertEquals("Bob joined the game\n", type("login Bob 203.0.113.9"));
    }

    @Test
    void apiDownLetsThePlayerInUntilItAnswers() throws Exception {
        start();
        int port = api.getAddress().getPort();
        api.stop(0);
        assertEquals("Bob joined the game\n", type("login Bob 203.0.113.9"));
        // Same port, so the lookup address handed out by /list reaches it again.
        api = GeoApi.start(port, Path.of("stubs/geo.csv"));
        assertTrue(type("login Bob 203.0.113.9").endsWith("[Bob disconnected] " + COUNTRY));
    }

    @Test
    void reloadReadsTheEditedConfigAndScreensOnce() throws Exception {
        start();
        type("login Bob 192.0.2.8");
        Path config = dir.resolve("plugins/Gamedefender/config.yml");
        // Edits the file on disk; the plug-in sees Alice blacklisted only after the reload.
        Files.writeString(config, Files.readString(config).replace("blacklist: \"\"", "blacklist: Alice"));
        type("gamedefender reload");
        // One notice and one kick: the login is screened once.
        assertEquals("[Bob action bar] GD | Alice | 192.0.2.7(BLACKLIST)\n[Alice disconnected] " + BLACKLIST, type("login Alice 192.0.2.7"));
    }

    @Test
    void whitelistLetsInARefusedNameAndSavesIt() throws Exception {
        start();
        assertEquals("[Bob disconnected] " + COUNTRY, type("login Bob 203.0.113.9"));
        assertEquals("Игрок Bob добавлен в whitelist.\n", type("gamedefender whitelist Bob"));
        assertEquals("Игрок Bob уже находится в whitelist.\n", type("gamedefender whitelist Bob"));
        // Saved under the top-level whitelist key of config.yml.
        assertTrue(Files.readString(dir.resolve("plugins/Gamedefender/config.yml")).matches("(?s).*\nwhitelist: .*Bob.*"));
        assertEquals("Bob joined the game\n", type("login Bob 203.0.113.9"));
    }

    @Test
    void blacklistRefusesANameLetInButNotFromAPlayer() throws Exception {
        start();
        assertEquals("Alice joined the game\n", type("login Alice 192.0.2.7"));
        // Alice is online, so this runs as her command; stub players lack every permission.
        assertEquals("[Alice chat] У вас нет прав добавлять игроков в blacklist.\n", type("Alice /gamedefender blacklist Bob"));
        assertEquals("Bob joined the game\n", type("login Bob 192.0.2.8"));
        type("gamedefender blacklist Bob");
        assertTrue(type("login Bob 192.0.2.8").endsWith("[Bob disconnected] " + BLACKLIST));
    }
}
