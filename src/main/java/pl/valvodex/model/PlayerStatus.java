package pl.valvodex.model;

/**
 * A player's standing in the trust system. getDisplayName carries the legacy § colour of the
 * status, the same one PlaceholderAPIIntegration gives for %sv_status_color%.
 */
public enum PlayerStatus {
    IMMIGRANT("§cImmigrant"),
    RESIDENT("§aResident"),
    CITIZEN("§6Citizen");

    private final String displayName;

    PlayerStatus(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
