package pl.valvodex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import pl.valvodex.manager.PlayerManager;
import standin.StandinServer;

/** Runs ValvoDex on the stand-in server, as a server owner starts it, on a temporary data folder. */
abstract class ServerTest {
    @TempDir
    Path folder;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private StandinServer server;
    private int read;

    /** Writes config.yml with one setting changed, for the next start. */
    void config(String from, String to) throws IOException {
        Path file = folder.resolve("config.yml");
        String text;
        if (Files.exists(file)) text = Files.readString(file);
        else try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(text.contains(from), from);
        Files.writeString(file, text.replace(from, to));
    }

    void start(String... without) {
        server = new StandinServer(folder.toFile(), Set.of(without), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        server.start();
    }

    /** Runs console lines; returns all that was printed since the last call. */
    String run(String... lines) {
        for (String line : lines) server.run(line);
        String all = bytes.toString(StandardCharsets.UTF_8);
        String fresh = all.substring(read);
        read = all.length();
        return fresh;
    }

    String stop() {
        server.stop();
        server = null;
        return run();
    }

    @AfterEach
    void stopLeftRunning() {
        if (server != null) server.stop();
    }

    /** Alice, a seed and an operator, sponsors Bob; Carol is an Immigrant. */
    String sponsorship() {
        return run("join Alice", "join Bob", "join Carol", "op Alice", "svadmin addseed Alice",
                "Alice: /vouch Bob", "Alice: /vouch confirm");
    }

    /** The first column of the first row, as text. */
    String query(String sql, Object... params) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("data.db"));
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            if (!sql.startsWith("SELECT")) { ps.executeUpdate(); return null; }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    String player(String name, String column) throws SQLException {
        return query("SELECT " + column + " FROM sv_players WHERE name=?", name);
    }

    ValvoDexPlugin plugin() {
        return (ValvoDexPlugin) Bukkit.getServer().getPluginManager().getPlugin("ValvoDex");
    }

    /** Moves the start of the player's session back, as if they had played that long. */
    @SuppressWarnings("unchecked")
    void played(String name, long minutes) throws ReflectiveOperationException, SQLException {
        Field field = PlayerManager.class.getDeclaredField("sessionStart");
        field.setAccessible(true);
        ((Map<String, Long>) field.get(plugin().getPlayerManager()))
                .computeIfPresent(player(name, "uuid"), (uuid, start) -> start - minutes * 60_000L);
    }
}
