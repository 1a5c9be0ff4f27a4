/*
 * Covers start-up and shutdown on the simulated server: database creation, command executors, the
 * integration summary, the integrity check that rewrites vouch counts, reloading rate limits and
 * detection of a Discord webhook. The integration summary first appears on the hundredth tick,
 * which the tests reach with tick calls before reading it.
 */
package pl.valvodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class EnableTest extends ServerTest {

    @Test
    void enablesWithItsIntegrationsAndSavesOnDisable() throws Exception {
        start();
        // After 99 ticks the database and the integrity check have run, but no integration summary
        // has been printed yet.
        String out = run("tick 99");
        assertTrue(out.contains("[SV-DB] SQLite ready"), out);
        assertTrue(out.contains("[SV] Integrity check: database is consistent ✔"), out);
        assertFalse(out.contains("Active integrations"), out);
        assertTrue(Files.exists(folder.resolve("data.db")));
        for (String command : new String[]{"vouch", "unvouch", "svmenu", "svstatus", "trusttree", "svwarn", "svadmin"})
            assertNotNull(Bukkit.getServer().getPluginCommand(command).getExecutor(), command);

        // The next tick prints the summary. Every integration shows ✔ except Discord, whose
        // webhook is disabled in the config used here.
        out = run("tick 1");
        for (String integration : new String[]{"LuckPerms", "PlaceholderAPI", "BlueMap", "CMI", "CoreProtect"})
            assertTrue(out.matches("(?s).*  " + integration + ": +✔.*"), out);
        assertTrue(out.contains("Discord:         ✗"), out);

        run("join Alice");
        played("Alice", 3);
        // Stopping the plugin saves the three minutes Alice played, even though she never quit.
        assertTrue(stop().contains("ValvoDex disabled. Data saved."));
        assertEquals("3", player("Alice", "playtime_minutes"));
    }

    @Test
    void runsWithoutAnyIntegration() {
        // start() is given all five plugin names here, and each of them is then reported as ✗.
        start("LuckPerms", "PlaceholderAPI", "BlueMap", "CoreProtect", "CMI");
        String out = run("tick 100", "join Alice", "op Alice", "Alice: /svmenu");
        for (String integration : new String[]{"LuckPerms", "PlaceholderAPI", "BlueMap", "CMI", "CoreProtect"})
            assertTrue(out.matches("(?s).*  " + integration + ": +✗.*"), out);
        // The admin backup slot still shows, but the CoreProtect history slot is left out.
        assertTrue(out.contains("Backup Now [ADMIN]"), out);
        assertFalse(out.contains("Block History [CP]"), out);
    }

    @Test
    void integrityCheckRewritesWrongVouchCounts() throws Exception {
        start();
        sponsorship();
        // Alice really has one ward, so a stored count of 5 is wrong.
        query("UPDATE sv_players SET active_vouch_count=5 WHERE name='Alice'");
        stop();

        start();
        // The check at start-up finds that one record and rewrites it.
        assertTrue(run().contains("[SV] Integrity check: fixed 1 records."));
        assertEquals("1", player("Alice", "active_vouch_count"));

        query("UPDATE sv_players SET active_vouch_count=2 WHERE name='Bob'");
        // svadmin integrity runs the same check on demand. Its report appears after a tick and
        // names Bob's uuid with the old and new counts.
        String out = run("svadmin integrity", "tick 1");
        assertTrue(out.contains("Fix: " + player("Bob", "uuid") + " vouch_count 2→0"), out);
        assertTrue(out.contains("✔ Validation completed. Fixed: 1 records."), out);
        assertEquals("0", player("Bob", "active_vouch_count"));
    }

    @Test
    void reloadRereadsTheRateLimits() throws Exception {
        // A 600,000 ms menu cooldown makes the second /svmenu be refused.
        config("menu-ms: 500", "menu-ms: 600000");
        start();
        assertTrue(run("join Bob", "Bob: /svmenu", "Bob: /svmenu").contains("[Bob] chat: ⏳ Please wait"));

        // Setting the cooldown to 0 in the file takes effect only after svadmin reload, after
        // which the menu opens again at once.
        config("menu-ms: 600000", "menu-ms: 0");
        assertTrue(run("svadmin reload").contains("✔ Config, language and rate limits reloaded."));
        assertTrue(run("Bob: /svmenu").contains("[Bob] inventory opened: ✦ ValvoDex » Bob"));
    }

    @Test
    void discordWebhookIsOnWithADiscordUrl() throws Exception {
        // A webhook URL with enabled set to true is enough for Discord to show ✔ in the summary.
        config("enabled: false\n  webhook-url: \"\"", "enabled: true\n  webhook-url: \"https://discord.com/api/webhooks/1/token\"");
        start();
        assertTrue(run("tick 100").contains("Discord:         ✔"));
    }
}
