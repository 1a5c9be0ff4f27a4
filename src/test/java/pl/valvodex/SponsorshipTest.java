/*
 * A vouch takes two steps: a request that names an online Immigrant, then a confirm. Only the
 * confirm changes stored state: the ward's status, the sponsor's active_vouch_count, a whitelist
 * row and an active sv_relationships row. The tests check each of those along with the chat,
 * titles and boss bars. They count ticks or sleep to pin down the timed effects, which are request
 * expiry, the grace period and cooldowns. The admin revoke is checked to undo every part of a
 * confirm.
 */
package pl.valvodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** /vouch, /unvouch, /svadmin revoke and the commands' cooldowns. */
class SponsorshipTest extends ServerTest {

    @Test
    void confirmedVouchMakesTheWardAWhitelistedResident() throws Exception {
        start();
        // sponsorship() returns the output of its own steps, so the line listing whom Alice
        // sponsors is already in it.
        String out = sponsorship();
        assertTrue(out.contains("[Alice] chat:   ⚠ You are sponsoring: Bob"), out);
        // With the default limit of two, from config.yml, one sponsorship shows Slots 1/2.
        assertTrue(out.contains("[Alice] chat: ✔ You sponsored Bob. Slots: 1/2"), out);
        assertTrue(out.contains("[Bob] chat: ✔ Alice sponsored you! You are now a Resident!"), out);
        // Carol, who has no part in it, sees the [SV] broadcast of the new pair.
        assertTrue(out.contains("[Carol] chat: [SV] Alice → Bob"), out);
        assertTrue(out.contains("[Bob] title: ✦ RESIDENT! ✦"), out);
        assertTrue(out.contains("[Bob] boss bar hidden: ⚡ STATUS: IMMIGRANT"), out);
        assertEquals("RESIDENT", player("Bob", "status"));
        assertEquals("1", player("Alice", "active_vouch_count"));
        // The whitelist row names the sponsor as adder, and the active relationship row holds the
        // sponsor's uuid.
        assertEquals("Alice", query("SELECT added_by FROM sv_whitelist WHERE uuid=?", player("Bob", "uuid")));
        assertEquals(player("Alice", "uuid"), query("SELECT sponsor_uuid FROM sv_relationships WHERE active=1"));
    }

    @Test
    void everyCheckOfAVouchRequestAnswers() throws Exception {
        // Lowering the limit to 1 means Alice's single sponsorship already fills it.
        config("max-active-vouches: 2", "max-active-vouches: 1");
        start();
        sponsorship();
        // Carol is an operator too, yet she is still refused as an Immigrant.
        run("join Dave", "join Erin", "op Bob", "op Carol", "op Dave", "op Erin", "svadmin addseed Dave");
        // Each request fails a different check: Carol's status, Alice's limit and Bob's playtime,
        // then Dave's unknown name, Dave himself, a target who is not an Immigrant and a confirm
        // with nothing pending.
        String out = run("Carol: /vouch Erin", "Alice: /vouch Erin", "Bob: /vouch Erin", "Dave: /vouch Zed",
                "Dave: /vouch Dave", "Dave: /vouch Bob", "Dave: /vouch confirm");
        assertTrue(out.contains("[Carol] chat: Immigrants cannot sponsor players."), out);
        assertTrue(out.contains("[Alice] chat: You already have 1/1 active sponsorships. You reached the limit."), out);
        // Bob has played no time, so all 24 required hours are missing.
        assertTrue(out.contains("[Bob] chat: Not enough playtime. Missing: 24h 0m (required 24h)."), out);
        assertTrue(out.contains("[Dave] chat: Player 'Zed' is not online."), out);
        assertTrue(out.contains("[Dave] chat: You cannot sponsor yourself."), out);
        assertTrue(out.contains("[Dave] chat: Bob is not an Immigrant."), out);
        assertTrue(out.contains("[Dave] chat: No pending sponsorship request. Use /vouch <player>."), out);

        // Setting Bob back to Immigrant does not free him while his relationship stays active.
        // Erin quitting before the confirm cancels her request and changes neither record.
        out = run("svadmin setstatus Bob IMMIGRANT", "Dave: /vouch Bob", "Dave: /vouch Erin", "quit Erin", "Dave: /vouch confirm");
        assertTrue(out.contains("[Dave] chat: Bob already has a sponsor."), out);
        assertTrue(out.contains("[Dave] chat: Player left the server."), out);
        assertEquals("IMMIGRANT", player("Erin", "status"));
        assertEquals("0", player("Dave", "active_vouch_count"));
    }

    @Test
    void aRequestExpiresAfter600Ticks() {
        start();
        run("join Alice", "join Bob", "op Alice", "svadmin addseed Alice", "Alice: /vouch Bob");
        // After 599 ticks the request is still open; the 600th tick expires it, so the later
        // confirm finds nothing pending.
        assertFalse(run("tick 599").contains("expired"));
        assertTrue(run("tick 1").contains("[Alice] chat: Sponsorship request for Bob expired."));
        assertTrue(run("Alice: /vouch confirm").contains("No pending sponsorship request."));
    }

    @Test
    void unvouchPointsToTheAdminRevoke() {
        start();
        // Bob has no sponsorship and Alice never joined, yet the command still answers only with
        // the refusal.
        String out = run("join Bob", "Bob: /unvouch Alice");
        assertTrue(out.contains("[Bob] chat: ⛔ Players cannot revoke sponsorships."), out);
        assertTrue(out.contains("[Bob] chat: Only an administrator can do that: /svadmin revoke <player>"), out);
    }

    @Test
    void adminRevokeDemotesKicksAndGivesAGracePeriod() throws Exception {
        start();
        sponsorship();
        // The console is refused because the revoke runs only for players.
        assertTrue(run("svadmin revoke Bob").contains("[console] Only a player can use this command."));

        String out = run("Alice: /svadmin revoke Bob", "lp user Bob info");
        // Bob is kicked and dropped back to the immigrant LuckPerms group. He is taken off the
        // whitelist, and his place in Alice's slots is freed.
        assertTrue(out.contains("[Bob] kicked: ━━━━━━━━━━━━━━━━━━━━━━━━━ |  Your sponsorship has been |  revoked by an administrator."), out);
        assertTrue(out.contains("[Alice] chat: ✔ Revoked sponsorship: Alice → Bob. Player kicked."), out);
        assertTrue(out.contains("[LuckPerms] Bob: groups immigrant; permissions (none)"), out);
        assertEquals("IMMIGRANT", player("Bob", "status"));
        assertEquals("0", player("Alice", "active_vouch_count"));
        assertNull(query("SELECT 1 FROM sv_whitelist WHERE uuid=?", player("Bob", "uuid")));
        // The grace is a day minus the few milliseconds since it was set. Divided by 3,600,000 it
        // floors to 23: for example, 86,399,990 / 3,600,000 is 23.99, kept as 23.
        long hoursLeft = (Long.parseLong(query("SELECT expires_at FROM sv_grace_periods")) - System.currentTimeMillis()) / 3_600_000L;
        assertEquals(23, hoursLeft);

        // On rejoin Bob's boss bar counts down the grace. A second revoke finds no active
        // sponsorship, and Alice can sponsor Bob again in the slot the revoke freed.
        out = run("join Bob", "Alice: /svadmin revoke Bob", "Alice: /vouch Bob", "Alice: /vouch confirm");
        assertTrue(out.contains("[Bob] boss bar shown: ⏳ Find a Sponsor! Time left: 23h 59min"), out);
        assertTrue(out.contains("[Alice] chat: Bob has no active sponsorship."), out);
        assertTrue(out.contains("[Alice] chat: ✔ You sponsored Bob. Slots: 1/2"), out);
        assertEquals("RESIDENT", player("Bob", "status"));
    }

    @Test
    void commandsHaveCooldownsThatAdminsSkip() {
        start();
        run("join Alice", "join Bob", "op Alice");
        // Bob's second /svstatus has to wait, but the wait does not hold back his /trusttree right
        // after it. Alice, an operator, is never held.
        String out = run("Bob: /svstatus", "Bob: /svstatus", "Bob: /trusttree", "Alice: /svstatus", "Alice: /svstatus");
        assertTrue(out.contains("[Bob] chat: ⏳ Please wait "), out);
        assertTrue(out.contains("[Bob] chat: ══ Trust Tree: Bob ══"), out);
        assertFalse(out.contains("[Alice] chat: ⏳"), out);
        // 1.1 seconds is enough for the /svstatus cooldown to run out.
        run("sleep 1.1");
        assertTrue(run("Bob: /svstatus").contains("[Bob] chat: ══ Profile: Bob ══"));
    }
}
