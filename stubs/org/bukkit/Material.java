// Stand-in for the Paper API, which no registry serves: only the members that ValvoDex or the stand-in server call.
package org.bukkit;

/** The menu's items, and the blocks that the stand-in server's console lines name. */
public enum Material {
    AIR, BARRIER, BLACK_STAINED_GLASS_PANE, BOOK, CHEST, CLOCK, COBBLESTONE, COMPASS, DIRT, ENDER_CHEST,
    GLASS, GOLD_BLOCK, GRASS_BLOCK, GRAY_DYE, GREEN_DYE, KNOWLEDGE_BOOK, LIME_CONCRETE, LIME_DYE,
    LIME_STAINED_GLASS_PANE, OAK_LOG, OAK_PLANKS, PLAYER_HEAD, RED_STAINED_GLASS_PANE, SAND, STONE, TNT,
    YELLOW_STAINED_GLASS_PANE
}
