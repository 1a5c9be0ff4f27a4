/*
 * Keeps one player's changing record: status, playtime, warn and vouch counters, the seed flag,
 * and join and last-seen timestamps. newPlayer builds the starting state, while setters and the
 * increment and decrement methods adjust it afterwards. canVouchForSomeone and
 * remainingMinutesToVouch check that state against playtime and vouch limits supplied by the
 * caller, so the rules stay configurable outside this class.
 */
package pl.valvodex.model;

/**
 * In-memory representation of a player's data.
 */
public class PlayerData {

    private final String uuid;
    private String name;
    private PlayerStatus status;
    private long playtimeMinutes;
    /**
     * Final, so it keeps its construction value; newPlayer fills it from System.currentTimeMillis,
     * which gives epoch milliseconds.
     */
    private final long joinDate;
    private long lastSeen;
    private int warnCount;
    private int activeVouchCount;
    private boolean isSeed;

    public PlayerData(String uuid, String name, PlayerStatus status, long playtimeMinutes,
                      long joinDate, long lastSeen, int warnCount, int activeVouchCount, boolean isSeed) {
        this.uuid = uuid;
        this.name = name;
        this.status = status;
        this.playtimeMinutes = playtimeMinutes;
        this.joinDate = joinDate;
        this.lastSeen = lastSeen;
        this.warnCount = warnCount;
        this.activeVouchCount = activeVouchCount;
        this.isSeed = isSeed;
    }

    /**
     * Creates a new PlayerData for a brand new player.
     */
    public static PlayerData newPlayer(String uuid, String name) {
        long now = System.currentTimeMillis();
        // A new player starts as IMMIGRANT, not seed, with zero playtime, warnings and vouches,
        // and join date equal to last seen.
        return new PlayerData(uuid, name, PlayerStatus.IMMIGRANT, 0, now, now, 0, 0, false);
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public PlayerStatus getStatus() {
        return status;
    }

    public long getPlaytimeMinutes() {
        return playtimeMinutes;
    }

    public long getJoinDate() {
        return joinDate;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public int getWarnCount() {
        return warnCount;
    }

    public int getActiveVouchCount() {
        return activeVouchCount;
    }

    public boolean isSeed() {
        return isSeed;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(PlayerStatus status) {
        this.status = status;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setWarnCount(int warnCount) {
        this.warnCount = warnCount;
    }

    public void setActiveVouchCount(int count) {
        this.activeVouchCount = count;
    }

    public void setSeed(boolean seed) {
        this.isSeed = seed;
    }

    public void addPlaytimeMinutes(long minutes) {
        this.playtimeMinutes += minutes;
    }

    public void incrementWarnCount() {
        this.warnCount += 1;
    }

    public void incrementActiveVouchCount() {
        this.activeVouchCount += 1;
    }

    public void decrementActiveVouchCount() {
        // Clamps at zero so an extra decrement cannot go negative; a count of 0 stays 0 instead of
        // becoming -1.
        this.activeVouchCount = Math.max(this.activeVouchCount - 1, 0);
    }

    /**
     * Returns true if this player currently qualifies to vouch for someone new,
     * according to the given playtime + limit rules.
     */
    public boolean canVouchForSomeone(long minPlaytimeMinutes, int maxVouchesPerCitizen) {
        // Order matters: immigrants fail even when seeded, and the vouch limit applies to seeds
        // too; only after both checks does the seed flag bypass playtime, so a seed with 3 active
        // vouches and a limit of 3 gets false.
        if (this.status == PlayerStatus.IMMIGRANT) {
            return false;
        }
        if (this.activeVouchCount >= maxVouchesPerCitizen) {
            return false;
        }
        if (this.isSeed) {
            return true;
        }
        // Inclusive comparison: with a minimum of 600 and 600 minutes played, the result is true.
        return this.playtimeMinutes >= minPlaytimeMinutes;
    }

    /**
     * Returns how many minutes of playtime are still needed before this player
     * can sponsor someone. Seeds always return 0.
     */
    public long remainingMinutesToVouch(long minPlaytimeMinutes) {
        if (this.isSeed) {
            return 0L;
        }
        // Looks only at seed and playtime, not status or vouch limit; minimum 600 with 450 played
        // gives 150, and 700 played gives 0 rather than -100.
        return Math.max(0L, minPlaytimeMinutes - this.playtimeMinutes);
    }
}
