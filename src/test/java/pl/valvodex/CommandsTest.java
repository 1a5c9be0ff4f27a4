/*
 * Drives a simulated server through ServerTest's run() script lines and checks the printed output:
 * chat lines tagged with the player's name, console lines tagged [console], and rows read back
 * with player() and query(). Each test calls start() first. sponsorship() builds the shared
 * fixture in which Alice is a seed sponsoring Bob, and the tree, info and banchain assertions rely
 * on it.
 */
package pl.valvodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** /svstatus, /trusttree and the /svadmin subcommands, with their completions. */
class CommandsTest extends ServerTest {

    @Test
    void statusShowsTheProfile() {
        start();
        sponsorship();
        // Bob checks himself as a player, while the console looks up Alice and a name never seen.
        // This covers both output tags and the missing-player message.
        String out = run("Bob: /svstatus", "svstatus Alice", "svstatus Nobody");
        assertTrue(out.contains("[Bob] chat: ══ Profile: Bob ══"), out);
        assertTrue(out.contains("[Bob] chat:   Status: Resident"), out);
        assertTrue(out.contains("[Bob] chat:   Sponsor: Alice"), out);
        // Alice has one ward, Bob, and no sponsor because she is a seed.
        assertTrue(out.contains("[console]   Wards: 1"), out);
        assertTrue(out.contains("[console]   Sponsor: none"), out);
        assertTrue(out.contains("[console] Player 'Nobody' does not exist in the database."), out);
    }

    @Test
    void trustTreeIndentsWardsUnderTheirSponsor() {
        start();
        sponsorship();
        // Making Bob a seed lets him vouch for Carol, which gives a three-level chain.
        run("op Bob", "svadmin addseed Bob", "Bob: /vouch Carol", "Bob: /vouch confirm");
        String out = run("trusttree Alice");
        // Each level adds two spaces before └─, and [1/2] is used slots out of two. Only the root
        // line starts with ★, and only seeds carry [SEED].
        assertTrue(out.contains("[console] ══ Trust Tree: Alice ══\n[console] ★ Alice Resident (0h) [1/2] [SEED]\n"
                + "[console]   └─ Bob Resident (0h) [1/2] [SEED]\n[console]     └─ Carol Resident (0h) [0/2]\n"), out);
    }

    @Test
    void seedsAreResidentsUpToTheLimit() throws Exception {
        // Lowering the seed limit to 1 leaves room for Alice alone.
        config("seed-limit: 20", "seed-limit: 1");
        start();
        String out = run("join Alice", "join Bob", "svadmin addseed Alice", "svadmin addseed Bob", "svadmin addseed Nobody", "svadmin listseeds");
        assertTrue(out.contains("[console] ✔ Alice added as Seed (1/1)."), out);
        // Bob is refused because the limit has been reached, and Nobody because they never joined;
        // both produce this same message.
        assertTrue(out.contains("[console] Operation failed. Player must have joined before, or the limit was reached."), out);
        assertTrue(out.contains("[console] ━━ Seeds (1/1) ━━\n[console]   ★ Alice | RESIDENT | wards: 0"), out);
        assertEquals("RESIDENT", player("Alice", "status"));
        assertEquals("IMMIGRANT", player("Bob", "status"));
        // Adding a seed also writes a whitelist row for them.
        assertNotNull(query("SELECT 1 FROM sv_whitelist WHERE uuid=?", player("Alice", "uuid")));

        // Removing Alice frees the single seed slot, so Bob's second attempt succeeds.
        out = run("svadmin removeseed Alice", "svadmin addseed Bob", "svadmin removeseed Nobody");
        assertTrue(out.contains("[console] ✔ Removed Alice from seeds."), out);
        assertTrue(out.contains("[console] ✔ Bob added as Seed (1/1)."), out);
        assertTrue(out.contains("[console] Player not found."), out);
        // Removal clears the seed flag, which is stored as 0.
        assertEquals("0", player("Alice", "is_seed"));
        // A name containing a hyphen and an exclamation mark is rejected as invalid.
        assertTrue(run("svadmin addseed bad-name!").contains("Invalid player name."));
    }

    @Test
    void whitelistRowsAreAddedAndRemoved() throws Exception {
        start();
        run("join Bob");
        assertTrue(run("svadmin whitelist add Bob", "svadmin info Bob").contains("[console]   Whitelist: true"));
        // A whitelist entry made from the console records "Console" as added_by.
        assertEquals("Console", query("SELECT added_by FROM sv_whitelist"));
        assertTrue(run("svadmin whitelist remove Bob", "svadmin info Bob").contains("[console]   Whitelist: false"));
        assertTrue(run("svadmin whitelist add Nobody").contains("[console] Player does not exist."));
    }

    @Test
    void setStatusOfAnOnlinePlayerSurvivesTheirQuit() throws Exception {
        start();
        // The lowercase "citizen" is accepted, while "mayor" is not a status and prints the error.
        String out = run("join Bob", "svadmin setstatus Bob citizen", "svadmin setstatus Bob mayor");
        assertTrue(out.contains("[console] ✔ Status Bob -> Citizen"), out);
        assertTrue(out.contains("[console] Unknown status."), out);
        // Bob plays one minute and quits, so the quit-time save runs. The status read afterwards
        // must still be CITIZEN, meaning the save does not overwrite a status set while he was
        // online.
        played("Bob", 1);
        run("quit Bob");
        assertEquals("CITIZEN", player("Bob", "status"));
    }

    @Test
    void infoListsTheWholeProfile() throws Exception {
        start();
        sponsorship();
        String out = run("svadmin info Alice");
        // Each row must follow the console tag and a two-space indent. Wards Bob and Slots 1/2
        // come from the fixture.
        for (String row : new String[]{"UUID: " + player("Alice", "uuid"), "Status: RESIDENT", "Seed: true", "Whitelist: true",
                "Sponsor: none", "Wards: Bob", "Slots: 1/2", "Playtime: 0h 0m", "Warnings: 0"})
            assertTrue(out.contains("[console]   " + row), out);
        assertTrue(run("svadmin info Nobody").contains("Player does not exist."));
    }

    @Test
    void banChainIsClickableForPlayersAndPlainForTheConsole() {
        start();
        sponsorship();
        // Run by Alice as a player, each line carries a click to /svstatus. The console run below
        // must contain no click at all.
        String out = run("Alice: /svadmin banchain Alice");
        // In the player view [R] stands for Resident, while the console view spells the status
        // out.
        assertTrue(out.contains("[Alice] chat: ★  [R] Alice (0h) [1/2] [SEED] [click: /svstatus Alice]"), out);
        assertTrue(out.contains("[Alice] chat:   └─  [R] Bob (0h) [0/2] [click: /svstatus Bob]"), out);
        out = run("svadmin banchain Alice");
        assertTrue(out.contains("[console] ★ Alice Resident (0h) [1/2] [SEED]\n[console]   └─ Bob Resident (0h) [0/2]"), out);
        assertFalse(out.contains("click"), out);
    }

    @Test
    void backupWritesAGzipOfTheDatabase() throws Exception {
        start();
        run("join Alice", "op Alice");
        String out = run("Alice: /svadmin backup");
        assertTrue(out.contains("[Alice] chat: ⏳ Creating backup..."), out);
        assertTrue(out.contains("[SV-DB] Backup: data_"), out);
        // Exactly one file appears in backups, named data_ plus a timestamp and ending in .db.gz.
        File[] backups = folder.resolve("backups").toFile().listFiles();
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().matches("data_.*\\.db\\.gz"));
        // The completion message reaches Alice only once 60 ticks have run, after the backup was
        // announced.
        assertTrue(run("tick 60").contains("[Alice] chat: ✔ Backup completed!"));

        // An eight-day-old file is planted beside the new backup. The next backup deletes it, so
        // pruning removes files at least that old.
        File old = folder.resolve("backups/data_2000-01-01_00-00.db.gz").toFile();
        Files.writeString(old.toPath(), "old");
        old.setLastModified(System.currentTimeMillis() - 8 * 86_400_000L);
        run("svadmin backup");
        assertFalse(old.exists());
    }

    @Test
    void backupsAlsoRunEveryInterval() throws Exception {
        // With a one-hour interval the first backup is due at tick 72,000. After 71,999 ticks the
        // backups folder does not exist yet, and one more tick creates it.
        config("interval-hours: 24", "interval-hours: 1");
        start();
        run("tick 71999");
        assertNull(folder.resolve("backups").toFile().list());
        assertTrue(run("tick 1").contains("[SV-DB] Backup: data_"));
    }

    @Test
    void commandsCompleteAsTheirCodeSays() {
        start();
        run("join Alice", "join Bob", "op Alice");
        // Expected completions are checked in order: /vouch gives confirm then online names,
        // "/svadmin re" gives removeseed, revoke and reload, and whitelist gives add and remove.
        // setstatus gives the enum names, "/svwarn A" gives Alice, /svstatus lists everyone
        // online, and "/trusttree B" gives Bob.
        String out = run("tab Alice /vouch ", "tab Alice /vouch b", "tab console /svadmin re", "tab console /svadmin whitelist ",
                "tab console /svadmin setstatus Bob ", "tab console /svwarn A", "tab console /svstatus ", "tab console /trusttree B");
        assertTrue(out.contains("[Alice] tab: confirm, Alice, Bob\n[Alice] tab: Bob\n"), out);
        assertTrue(out.contains("[console] tab: removeseed, revoke, reload\n[console] tab: add, remove\n"), out);
        assertTrue(out.contains("[console] tab: IMMIGRANT, RESIDENT, CITIZEN\n[console] tab: Alice\n[console] tab: Alice, Bob\n[console] tab: Bob"), out);
    }
}
