// Stand-in for the Paper API, which no registry serves: only the members that ValvoDex or the stand-in server call.
package org.bukkit;

public enum Sound {
    BLOCK_ANVIL_LAND, BLOCK_BELL_USE, BLOCK_NOTE_BLOCK_BASS, ENTITY_PLAYER_LEVELUP, ENTITY_VILLAGER_NO,
    UI_TOAST_CHALLENGE_COMPLETE, UI_TOAST_IN
}
