/*
 * Binds a sponsor UUID to a ward UUID with an id, a creation time and a revocation time. Only the
 * active flag can change after construction.
 */
package pl.valvodex.model;

/**
 * Represents one sponsor→ward binding.
 */
public class Relationship {

    private final int id;
    private final String sponsorUuid;
    private final String wardUuid;
    private final long createdAt;
    /**
     * The only mutable field; revokedAt is final, so setActive changes this flag but leaves
     * revokedAt as the constructor set it.
     */
    private boolean active;
    private final long revokedAt;

    public Relationship(int id, String sponsorUuid, String wardUuid, long createdAt,
                        boolean active, long revokedAt) {
        this.id = id;
        this.sponsorUuid = sponsorUuid;
        this.wardUuid = wardUuid;
        this.createdAt = createdAt;
        this.active = active;
        this.revokedAt = revokedAt;
    }

    public int getId() {
        return id;
    }

    public String getSponsorUuid() {
        return sponsorUuid;
    }

    public String getWardUuid() {
        return wardUuid;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean isActive() {
        return active;
    }

    public long getRevokedAt() {
        return revokedAt;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
