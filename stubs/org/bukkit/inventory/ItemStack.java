// Stand-in for the Paper API, which no registry serves: only the members that ValvoDex or the stand-in server call.
package org.bukkit.inventory;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {
    private final Material type;
    private Meta meta = new Meta();

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() { return type; }

    /** A copy: changes reach the item only through setItemMeta. */
    public ItemMeta getItemMeta() { return meta.copy(); }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = ((Meta) meta).copy();
        return true;
    }

    /** Every item's meta; a player head's is also its SkullMeta. */
    private static final class Meta implements SkullMeta {
        private Component name;
        private List<? extends Component> lore;
        private OfflinePlayer owner;

        Meta copy() {
            Meta copy = new Meta();
            copy.name = name; copy.lore = lore; copy.owner = owner;
            return copy;
        }

        @Override public Component displayName() { return name; }

        @Override public void displayName(Component name) { this.name = name; }

        @Override public void lore(List<? extends Component> lore) { this.lore = lore; }

        @Override public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }
    }
}
