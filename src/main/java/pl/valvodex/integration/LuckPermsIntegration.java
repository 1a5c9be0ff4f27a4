package pl.valvodex.integration;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.node.types.InheritanceNode;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.model.PlayerStatus;

/**
 * Integracja z LuckPerms.
 * Zarządza grupami graczy na podstawie ich statusu w ValvoDex.
 *
 * Domyślne grupy w LuckPerms (konfigurowalne w config.yml):
 *   - immigrant
 *   - default  (resident)
 *   - citizen
 */
public class LuckPermsIntegration {

    /**
     * Stays null until initialize() finds the LuckPerms provider; every public method checks it
     * first and does nothing while it is null.
     */
    private LuckPerms luckPerms;
    private final Logger log;

    // Nazwy grup LuckPerms (konfigurowalne)
    private final String groupImmigrant;
    private final String groupResident;
    private final String groupCitizen;

    public LuckPermsIntegration(ValvoDexPlugin plugin) {
        this.log = plugin.getLogger();
        // The resident group falls back to "default", which is the group LuckPerms gives every
        // user, so a player synced to resident goes back into that base group.
        this.groupImmigrant = plugin.getConfig().getString("luckperms.group-immigrant", "immigrant");
        this.groupResident  = plugin.getConfig().getString("luckperms.group-resident",  "default");
        this.groupCitizen   = plugin.getConfig().getString("luckperms.group-citizen",   "citizen");
    }

    /**
     * Inicjalizuje integrację z LuckPerms.
     * @return true jeśli LuckPerms jest dostępny
     */
    public boolean initialize() {
        try {
            this.luckPerms = LuckPermsProvider.get();
            log.info("[SV] LuckPerms - integration active!");
            log.info("[SV]   Groups: immigrant=" + groupImmigrant
                    + ", resident=" + groupResident
                    + ", citizen=" + groupCitizen);
            return true;
        } catch (IllegalStateException e) {
            log.warning("[SV] LuckPerms is not installed - integration disabled.");
            return false;
        }
    }

    /**
     * Synchronizuje grupę gracza do aktualnego statusu.
     * Usuwa wszystkie statusy membership i nadaje właściwy.
     * Wywoływane asynchronicznie.
     *
     * @param playerUuid UUID gracza
     * @param status     nowy status
     */
    public CompletableFuture<Void> syncStatus(UUID playerUuid, PlayerStatus status) {
        // Returns an already-completed future so callers can chain on it whether or not LuckPerms
        // is present.
        if (luckPerms == null) return CompletableFuture.completedFuture(null);

        // Loads the user through LuckPerms even if the player is offline, then does the edit on
        // another thread, so the caller must not expect the group to have changed when this method
        // returns.
        return luckPerms.getUserManager().loadUser(playerUuid).thenAcceptAsync(user -> {
            if (user == null) return;

            // Usuń wszystkie grupy statusowe
            user.data().clear(node ->
                    node instanceof InheritanceNode in &&
                    (in.getGroupName().equals(groupImmigrant)
                            || in.getGroupName().equals(groupResident)
                            || in.getGroupName().equals(groupCitizen))
            );

            // Nadaj właściwą grupę
            String group = switch (status) {
                case IMMIGRANT -> groupImmigrant;
                case RESIDENT  -> groupResident;
                case CITIZEN   -> groupCitizen;
            };

            InheritanceNode node = InheritanceNode.builder(group).build();
            user.data().add(node);
            // Without this save the changes stay on the loaded user object and are never written
            // to LuckPerms storage.
            luckPerms.getUserManager().saveUser(user);

            log.fine("[SV] LP: " + playerUuid + " → " + group);
        });
    }

    /**
     * Nadaje konkretne uprawnienie (permission node) graczowi.
     *
     * @param playerUuid UUID gracza
     * @param permission node uprawnienia
     */
    public CompletableFuture<Void> addPermission(UUID playerUuid, String permission) {
        // Same no-op as in syncStatus when LuckPerms is unavailable.
        if (luckPerms == null) return CompletableFuture.completedFuture(null);

        return luckPerms.getUserManager().loadUser(playerUuid).thenAcceptAsync(user -> {
            if (user == null) return;
            net.luckperms.api.node.Node node = net.luckperms.api.node.Node.builder(permission).build();
            user.data().add(node);
            luckPerms.getUserManager().saveUser(user);
        });
    }

    /**
     * Odbiera konkretne uprawnienie od gracza.
     *
     * @param playerUuid UUID gracza
     * @param permission node uprawnienia do usunięcia
     */
    public CompletableFuture<Void> removePermission(UUID playerUuid, String permission) {
        if (luckPerms == null) return CompletableFuture.completedFuture(null);

        return luckPerms.getUserManager().loadUser(playerUuid).thenAcceptAsync(user -> {
            if (user == null) return;
            net.luckperms.api.node.Node node = net.luckperms.api.node.Node.builder(permission).build();
            // Removal matches a node built from the same permission string, so it removes only a
            // node with that key and default settings.
            user.data().remove(node);
            luckPerms.getUserManager().saveUser(user);
        });
    }

    /**
     * Sprawdza, czy LuckPerms jest dostępny.
     */
    public boolean isAvailable() {
        return luckPerms != null;
    }
}
