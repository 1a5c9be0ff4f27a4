/*
 * Reads the state of the simulated LuckPerms, PlaceholderAPI, BlueMap and CoreProtect after
 * ValvoDex acts on them. It covers placeholders parsed for a player, permission groups as status
 * changes, map markers for joined players, and the block history shown to an admin.
 */
package pl.valvodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** What LuckPerms, PlaceholderAPI, BlueMap and CoreProtect hold after ValvoDex has used them. */
class IntegrationTest extends ServerTest {

    @Test
    void everyPlaceholderAnswersFromTheDatabase() throws Exception {
        start();
        sponsorship();
        // 135 minutes of play show as 2 whole hours and as 2h 15m. Bob quits before the warning,
        // so the values are read while he is offline.
        played("Bob", 135);
        run("quit Bob", "svwarn Bob spam");
        String out = run("papi parse Bob %sv_status%|%sv_status_raw%|%sv_status_color%|%sv_sponsor%|%sv_wards%|"
                + "%sv_playtime_hours%|%sv_playtime_full%|%sv_warns%|%sv_is_immigrant%|%sv_is_resident%|%sv_is_citizen%|%sv_nope%",
                "papi parse Alice %SV_SPONSOR% %sv_wards%", "papi parse Nobody %sv_status%");
        // &a is the Resident colour code, the sponsor is Alice, and warns counts the one warning.
        // The unknown %sv_nope% is left exactly as typed.
        assertTrue(out.contains("[console] [PlaceholderAPI] Resident|RESIDENT|&a|Alice|0|2|2h 15m|1|false|true|false|%sv_nope%\n"), out);
        // Placeholder names match case-insensitively: %SV_SPONSOR% resolves to "none" for Alice,
        // who has no sponsor.
        assertTrue(out.contains("[console] [PlaceholderAPI] none 1\n"), out);
        // A player unknown to the database yields "?".
        assertTrue(out.contains("[console] [PlaceholderAPI] ?\n"), out);
    }

    @Test
    void luckPermsGroupsFollowTheStatus() {
        start();
        String out = run("join Alice", "join Bob", "svadmin addseed Alice", "lp user Alice info");
        // A seed stays in the default group and gains sv.seed and sv.vouch.
        assertTrue(out.contains("[LuckPerms] Alice: groups default; permissions sv.seed, sv.vouch"), out);
        out = run("op Alice", "Alice: /vouch Bob", "Alice: /vouch confirm", "lp user Bob info");
        // Once vouched for, Bob gains sv.vouch but not sv.seed.
        assertTrue(out.contains("[LuckPerms] Bob: groups default; permissions sv.vouch"), out);
        out = run("Alice: /svadmin revoke Bob", "lp user Bob info");
        // Revoking moves Bob to the immigrant group and removes his permissions.
        assertTrue(out.contains("[LuckPerms] Bob: groups immigrant; permissions (none)"), out);
    }

    @Test
    void blueMapMarksImmigrantsAndOnlyWhenSetResidents() throws Exception {
        start();
        // The marker set exists only after a few ticks, once a map has been found.
        String out = run("tick 5", "join Carol", "bluemap markers");
        assertTrue(out.contains("[SV] BlueMap integration active! Maps found: 1"), out);
        // Marker ids are sv_player_ followed by the uuid, and the label carries the warning sign
        // and the status.
        String marker = "sv_player_" + player("Carol", "uuid") + " \"⚠ Carol [IMMIGRANT]\" at 0.5, 64.0, 0.5";
        assertTrue(out.contains("[console] [BlueMap]   sv_players \"ValvoDex – Statuses\": 1 marker(s)\n[console] [BlueMap]     " + marker), out);
        // Quitting removes the player's marker.
        assertTrue(run("quit Carol", "bluemap markers").contains("sv_players \"ValvoDex – Statuses\": 0 marker(s)"));
        run("join Alice", "join Bob", "op Alice", "svadmin addseed Alice", "Alice: /vouch Bob", "Alice: /vouch confirm");
        // Residents get no marker while show-residents is off.
        assertFalse(run("bluemap markers").contains("Bob"));
        stop();

        // With show-residents on, a restart marks Bob with the ✔ label.
        config("show-residents: false", "show-residents: true");
        start();
        run("tick 5", "join Bob");
        assertTrue(run("bluemap markers").contains("\"✔ Bob [RESIDENT]\" at 0.5, 64.0, 0.5"));
    }

    @Test
    void coreProtectHistoryShowsTheNewest12Actions() {
        start();
        sponsorship();
        // Bob places 13 stones at x 0 through 12 and then breaks the one at x 0. Carol's dirt
        // break must not show up in his history.
        for (int x = 0; x < 13; x++) run("place Bob " + x + " 64 0 STONE");
        run("break Bob 0 64 0 STONE", "break Carol 5 5 5 DIRT", "Alice: /svadmin info Bob");
        String out = run("tick 1");
        // The newest action, the break, is listed first and carries a /tp click, followed by the
        // latest place at x 12.
        assertTrue(out.contains("[Alice] chat: ━━ [CP] History: Bob (last 7d) ━━\n[Alice] chat: 0s -stone @ 0,64,0 [world] [click: /tp 0 64 0]\n"
                + "[Alice] chat: 0s +stone @ 12,64,0 [world]"), out);
        // Of Bob's 14 actions only 12 are printed, and the footer reports the 2 left over and
        // links to a full lookup.
        assertEquals(12, out.split("@ ").length - 1, out);
        assertTrue(out.contains("[Alice] chat: ... +2 more -> click [click: /co lookup u:Bob t:7d]"), out);
        assertFalse(out.contains("dirt"), out);
    }
}
