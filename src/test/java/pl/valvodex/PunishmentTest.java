/*
 * Runs warnings and bans through player and console commands, then checks what each player sees
 * and the rows in sv_punishments and sv_players. When Bob is punished, the same punishment is
 * copied onto his sponsor, Alice. Her copy carries the reason prefixed "[MirrorPunishment] Ward
 * Bob:" and is issued by "ValvoDex". Tests that pass "CMI" to start ban with the plain ban
 * command, while the last test bans through "cmi ban". config() edits the file an earlier edit
 * left behind, so changes pile up across a restart within one test.
 */
package pl.valvodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** /svwarn and bans, each mirrored onto the ward's sponsor. */
class PunishmentTest extends ServerTest {

    @Test
    void warnIsStoredAndMirroredOntoTheSponsor() throws Exception {
        start();
        sponsorship();
        String out = run("Alice: /svwarn Bob griefing at spawn");
        // Bob's title counts his warnings out of three.
        assertTrue(out.contains("[Bob] title: ⚠ WARNING / Warnings: 1/3"), out);
        assertTrue(out.contains("[Bob] chat: ⚠ Warning from Alice: griefing at spawn"), out);
        assertTrue(out.contains("[Alice] chat: ✔ Warned Bob (warn #1)."), out);
        assertTrue(out.contains("[Alice] chat: ⚠ MIRROR PUNISHMENT - Your ward Bob received a warning -> you also receive one (warn #1)."), out);
        // Carol has no part in the warning, yet she still gets the [SV] notice of the mirror.
        assertTrue(out.contains("[Carol] chat: [SV] ⚠ Alice - mirror punishment (warn) for ward Bob"), out);
        assertEquals("griefing at spawn", query("SELECT reason FROM sv_punishments WHERE type='WARN' AND issued_by='Alice'"));
        assertEquals("[MirrorPunishment] Ward Bob: griefing at spawn",
                query("SELECT reason FROM sv_punishments WHERE uuid=? AND issued_by='ValvoDex'", player("Alice", "uuid")));

        // The warn counts are read only after both players have played and quit.
        played("Bob", 1);
        played("Alice", 1);
        run("quit Bob", "quit Alice");
        assertEquals("1", player("Bob", "warn_count"));
        assertEquals("1", player("Alice", "warn_count"));
    }

    @Test
    void warnNeedsThePermissionAndReasonAndSparesCitizensSponsors() throws Exception {
        start();
        sponsorship();
        // Carol lacks the permission, a warn with no reason gets the usage line, and an unknown
        // name is reported by name.
        String out = run("Carol: /svwarn Bob spam", "Alice: /svwarn Bob", "Alice: /svwarn Nobody spam");
        assertTrue(out.contains("[Carol] chat: You do not have permission."), out);
        assertTrue(out.contains("[Alice] chat: Usage: /svwarn <player> <reason>"), out);
        assertTrue(out.contains("[Alice] chat: Player 'Nobody' does not exist."), out);

        // Once granted sv.warn, Carol can warn, and a second warn straight after hits the
        // cooldown. Because Bob is now a Citizen, Alice gets no mirror and keeps zero warnings.
        out = run("perm Carol sv.warn", "svadmin setstatus Bob CITIZEN", "Carol: /svwarn Bob spam", "Carol: /svwarn Bob spam");
        assertTrue(out.contains("[Carol] chat: ✔ Warned Bob (warn #1)."), out);
        assertTrue(out.contains("[Carol] chat: ⏳ Please wait"), out);
        assertFalse(out.contains("MIRROR"), out);
        assertEquals("0", player("Alice", "warn_count"));
    }

    @Test
    void vanillaBanOfAWardBansItsSponsor() throws Exception {
        start("CMI");
        sponsorship();
        // A plain ban of Bob also kicks Alice, and the console bans her with the prefixed reason.
        String out = run("ban Bob griefing");
        assertTrue(out.contains("[Alice] kicked: ━━━━━━━━━━━━━━━━━━━━━━━━━ |  MIRROR PUNISHMENT |  Your ward Bob |  has been banned. |  Reason: [MirrorPunishment] Ward Bob: griefing"), out);
        assertTrue(out.contains("[console] Banned Alice: [MirrorPunishment] Ward Bob: griefing"), out);
        assertTrue(out.contains("[Bob] kicked: griefing"), out);
        // Bob's ban is recorded as issued by Server and Alice's copy as issued by ValvoDex.
        assertEquals("Server", query("SELECT issued_by FROM sv_punishments WHERE type='BAN' AND reason='griefing'"));
        assertEquals("ValvoDex", query("SELECT issued_by FROM sv_punishments WHERE type='BAN' AND uuid=?", player("Alice", "uuid")));
        // Neither uuid is left on the whitelist.
        assertNull(query("SELECT 1 FROM sv_whitelist WHERE uuid IN (?, ?)", player("Alice", "uuid"), player("Bob", "uuid")));
        assertTrue(run("join Alice").contains("[Server] Alice was refused: You are banned from this server."));
    }

    @Test
    void partialKarmaWarnsTheSponsorAndMirrorBansCanBeOff() throws Exception {
        // Sharing only half the karma turns the copied ban into a warning: Alice is not banned and
        // her warn count becomes 1.
        config("shared-karma-percent: 100.0", "shared-karma-percent: 50.0");
        start("CMI");
        sponsorship();
        String out = run("ban Bob griefing");
        assertTrue(out.contains("[Alice] chat: ⚠ MIRROR PUNISHMENT - Your ward Bob received a warning"), out);
        assertFalse(out.contains("Banned Alice"), out);
        assertEquals("1", player("Alice", "warn_count"));
        // data.db and config.yml stay in the temporary folder for the second start, so Alice keeps
        // her warning.
        stop();

        // The 50 percent karma edit stays in config.yml. With mirror bans also off, Dave's ban
        // leaves Alice's record as it was.
        config("mirror-bans: true", "mirror-bans: false");
        start("CMI");
        run("join Alice", "join Dave", "Alice: /vouch Dave", "Alice: /vouch confirm");
        assertFalse(run("ban Dave griefing").contains("MIRROR"));
        assertEquals("1", player("Alice", "warn_count"));
        // Dave's own ban is still stored, exactly once.
        assertEquals("1", query("SELECT COUNT(*) FROM sv_punishments WHERE type='BAN' AND uuid=?", player("Dave", "uuid")));
    }

    @Test
    void cmiBanOfAWardIsMirroredThroughCmi() throws Exception {
        start();
        sponsorship();
        // Bob is banned through CMI's own command here.
        String out = run("cmi ban Bob cheating");
        assertTrue(out.contains("[Bob] kicked: cheating"), out);
        // The copy goes through the same CMI command, seen in its console line, and an [SV] line
        // logs it.
        assertTrue(out.contains("[console] [CMI] Banned Alice: [MirrorPunishment] Ward Bob: cheating"), out);
        assertTrue(out.contains("[SV] CMI ban: Alice ([MirrorPunishment] Ward Bob: cheating)"), out);
        // Bob's ban is recorded with CMI as the issuer.
        assertEquals("CMI", query("SELECT issued_by FROM sv_punishments WHERE type='BAN' AND uuid=?", player("Bob", "uuid")));
        // Alice is refused with CMI's wording and the prefixed reason, so the login block comes
        // from the CMI ban.
        assertTrue(run("join Alice").contains("[Server] Alice was refused: You are banned: [MirrorPunishment] Ward Bob: cheating"));
    }
}
