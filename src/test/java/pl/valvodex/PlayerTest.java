/*
 * Drives the plug-in with console lines on a new server and a new temporary data folder for each
 * test, then checks the printed output and the sv_players rows read back over SQLite. Most tests
 * call sponsorship() first, which leaves Alice a seed who has sponsored Bob into a Resident, with
 * Carol still an Immigrant. played() moves a session start back, so a later quit or promotion
 * check counts that many minutes.
 */
package pl.valvodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Joining, leaving, the login gate and what an Immigrant may not do. */
class PlayerTest extends ServerTest {

    @Test
    void joinGreetsByStatusAndQuitSavesAndClears() throws Exception {
        start();
        String out = run("join Alice");
        // A first join stores the player as an Immigrant and greets them with a title and a status
        // boss bar.
        assertTrue(out.contains("[Alice] title: IMMIGRANT / Ask someone for /vouch Alice"), out);
        assertTrue(out.contains("[Alice] boss bar shown: ⚡ STATUS: IMMIGRANT"), out);
        assertEquals("IMMIGRANT", player("Alice", "status"));
        // The action bar reminder is checked only after a tick has run.
        assertTrue(run("tick 1").contains("[Alice] action bar: ⚠ IMMIGRANT ⚠ | Ask someone: /vouch Alice"));

        // The two minutes moved off the session start are added on quit, so playtime_minutes reads
        // "2".
        played("Alice", 2);
        String lastSeen = player("Alice", "last_seen");
        out = run("quit Alice");
        assertTrue(out.contains("[Alice] boss bar hidden: ⚡ STATUS: IMMIGRANT"), out);
        assertEquals("2", player("Alice", "playtime_minutes"));

        // The seed flag is added while Alice is offline. On her next join she is greeted as a
        // Resident and no status boss bar is shown.
        run("svadmin addseed Alice");
        // Sleeping two milliseconds lets the clock move on, so the new last_seen can be strictly
        // greater than the saved one.
        Thread.sleep(2);
        out = run("join Alice", "tick 20");
        assertFalse(out.contains("boss bar"), out);
        assertTrue(out.contains("[Alice] title: RESIDENT / Welcome back!"), out);
        assertTrue(Long.parseLong(player("Alice", "last_seen")) > Long.parseLong(lastSeen));
    }

    @Test
    void expiredGraceRefusesOnlyPlayersWhoAreNotWhitelisted() throws Exception {
        start();
        sponsorship();
        // Quitting first makes both pass the login check again when they rejoin.
        run("quit Bob", "quit Carol");
        // Each row expires one millisecond in the past, so both grace periods are already over.
        // query sends the INSERT through executeUpdate because the text does not start with
        // SELECT.
        for (String name : new String[]{"Bob", "Carol"})
            query("INSERT INTO sv_grace_periods (uuid, expires_at) VALUES (?, ?)", player(name, "uuid"), System.currentTimeMillis() - 1);

        // Carol, still an Immigrant, is refused. Bob is whitelisted by his sponsorship and gets in
        // despite the same expired row. Dave has no grace row at all and joins.
        String out = run("join Carol", "join Bob", "join Dave");
        assertTrue(out.contains("[Server] Carol was refused: Your time to find a sponsor has run out. Contact server staff."), out);
        assertTrue(out.contains("[Server] Bob joined the game"), out);
        assertTrue(out.contains("[Server] Dave joined the game"), out);
    }

    @Test
    void immigrantsCannotBuildUseOrAttack() {
        start();
        sponsorship();
        // Coordinates are x y z, and the block used at 2 64 2 is reported as a CHEST.
        String out = run("break Carol 1 64 1 STONE", "place Carol 1 65 1 DIRT", "use Carol 2 64 2", "attack Carol Bob");
        for (String action : new String[]{"break STONE at 1 64 1", "place DIRT at 1 65 1", "use CHEST at 2 64 2", "attack Bob"})
            assertTrue(out.contains("[Server] Carol " + action + ": cancelled"), out);
        // Carol gets one chat line for the block actions and a separate one for the attack.
        assertTrue(out.contains("[Carol] chat: ⛔ Immigrants cannot build or interact until someone sponsors them (/vouch)."), out);
        assertTrue(out.contains("[Carol] chat: ⛔ Immigrants cannot attack players until someone sponsors them (/vouch)."), out);

        // Bob, a Resident, does the same actions, and they all go through with no chat to him.
        out = run("break Bob 1 64 1 STONE", "place Bob 1 65 1 DIRT", "use Bob 2 64 2", "attack Bob Carol");
        for (String action : new String[]{"break STONE at 1 64 1", "place DIRT at 1 65 1", "use CHEST at 2 64 2", "attack Carol"})
            assertTrue(out.contains("[Server] Bob " + action + ": done"), out);
        assertFalse(out.contains("[Bob] chat"), out);
    }

    @Test
    void playtimeMakesAResidentWithoutWarningsACitizen() throws Exception {
        // One citizen hour sets the bar at 60 minutes, so Bob's 61 pass and Carol's 30 do not.
        config("citizen-hours: 50", "citizen-hours: 1");
        start();
        sponsorship();
        // Dave is made a Resident seed and then warned. He matches Bob's playtime and differs from
        // him only by that warning.
        run("join Dave", "svadmin addseed Dave", "svwarn Dave spam");
        played("Bob", 61);
        played("Dave", 61);
        played("Carol", 30);

        // Nothing is promoted during the first 5999 ticks; the check is seen to act on tick 6000.
        String out = run("tick 5999");
        assertFalse(out.contains("Citizen"), out);
        run("tick 1");
        // Bob's status is already written on that tick, while his title, the console line and his
        // LuckPerms group are checked one tick later.
        assertEquals("CITIZEN", player("Bob", "status"));
        out = run("tick 1", "lp user Bob info");
        assertTrue(out.contains("[Bob] title: ✦ CITIZEN ✦ / You are now independent from your Sponsor!"), out);
        assertTrue(out.contains("[console] [SV] ⭐ Bob became a Citizen!"), out);
        assertTrue(out.contains("[LuckPerms] Bob: groups citizen;"), out);
        assertFalse(out.contains("Dave became"), out);
        assertEquals("RESIDENT", player("Dave", "status"));
        // The check also stores the minutes of the players it passes over: 61 for Dave and 30 for
        // Carol.
        assertEquals("61", player("Dave", "playtime_minutes"));
        assertEquals("IMMIGRANT", player("Carol", "status"));
        assertEquals("30", player("Carol", "playtime_minutes"));
    }
}
