/*
 * Checks the /svmenu inventory as a player sees it: the slot layout with its labels, cancelled
 * clicks inside the menu, slots that close the menu or run an action, and the backup slot shown to
 * Alice but not to Bob.
 */
package pl.valvodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MenuTest extends ServerTest {

    @Test
    void menuShowsTheProfileAndItsClicksAreCancelled() {
        start();
        sponsorship();
        String out = run("Alice: /svmenu");
        // The profile row fills the even slots 0 to 8, wards start at 10, the tree sits at 13 and
        // stats at 15. History is at 20, backup at 22 and close at 26.
        for (String item : new String[]{"0 ⭐ Alice", "2 ► Status", "4 ► Sponsor", "6 ► Sponsorship Slots", "8 ► Progress",
                "10 Ward 1: Bob", "11 Empty slot 2", "13 ✦ Trust Tree", "15 Server Stats", "20 Block History [CP]",
                "22 Backup Now [ADMIN]", "26 ✖ Close"})
            assertTrue(out.contains(" | " + item), out);
        assertTrue(out.startsWith("[Alice] inventory opened: ✦ ValvoDex » Alice | "), out);

        // Clicking the tree slot closes the menu and prints the tree to chat, yet the click is
        // still cancelled.
        out = run("click Alice 13");
        assertTrue(out.contains("[Alice] inventory closed"), out);
        assertTrue(out.contains("[Alice] chat:   └─  [R] Bob (0h) [0/2] [click: /svstatus Bob]"), out);
        assertTrue(out.endsWith("[Server] Alice click slot 13: cancelled\n"), out);

        assertTrue(run("Alice: /svmenu", "click Alice 4").endsWith("[Server] Alice click slot 4: cancelled\n"));
        out = run("click Alice 26");
        assertTrue(out.startsWith("[Alice] inventory closed"), out);
        // Once the menu is closed, a second click on slot 26 is no longer inside the menu, so it
        // goes through uncancelled.
        assertEquals("[Server] Alice click slot 26: done\n", run("click Alice 26"));

        // Bob's menu has no backup slot, and clicking where it would be starts no backup.
        out = run("Bob: /svmenu");
        assertFalse(out.contains("Backup Now"), out);
        assertTrue(out.contains(" | 4 ► Sponsor | "), out);
        assertFalse(run("click Bob 22").contains("Creating backup"));
    }

    @Test
    void historyAndBackupSlotsRunTheirActions() {
        start();
        sponsorship();
        // The history click needs a tick before the CoreProtect lookup prints its lines.
        run("place Alice 1 64 1 STONE", "Alice: /svmenu", "click Alice 20");
        String out = run("tick 1");
        assertTrue(out.contains("[Alice] chat: ━━ [CP] History: Alice (last 7d) ━━\n[Alice] chat: 0s +stone @ 1,64,1 [world]"), out);

        out = run("Alice: /svmenu", "click Alice 22");
        assertTrue(out.contains("[Alice] chat: ⏳ Creating backup..."), out);
        assertTrue(out.contains("[SV-DB] Backup: data_"), out);
        assertTrue(run("tick 40").contains("[Alice] chat: ✔ Backup completed!"));
    }
}
