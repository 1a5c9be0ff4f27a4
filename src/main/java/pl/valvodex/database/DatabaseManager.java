package pl.valvodex.database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPOutputStream;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.model.PlayerData;
import pl.valvodex.model.PlayerStatus;
import pl.valvodex.model.Relationship;

/**
 * DatabaseManager — SQLite storage.
 *
 *  - WAL mode, foreign keys ON
 *  - Atomic transactions for vouch/revoke
 *  - active_vouch_count stored per player
 *  - is_seed flag per player
 *  - Rolling SQLite backup (gzip, keep N days)
 *  - Integrity check that repairs active_vouch_count
 */
public class DatabaseManager {

    /**
     * Supplies the data folder, the config read by createBackup and the logger used for every
     * error report.
     */
    private final ValvoDexPlugin plugin;
    /**
     * Null until initialize succeeds, and set back to null when it fails; only createBackup and
     * close check for null, so the other methods rely on a successful initialize.
     */
    private Connection connection;

    public DatabaseManager(ValvoDexPlugin plugin) {
        this.plugin = plugin;
    }

    // ─────────────────────────────────────────────
    //  LIFECYCLE
    // ─────────────────────────────────────────────

    public synchronized boolean initialize() {
        try {
            // The data folder must exist before SQLite can create data.db inside it; the mkdirs
            // result is not checked.
            plugin.getDataFolder().mkdirs();
            File dbFile = new File(plugin.getDataFolder(), "data.db");
            // The SQLite driver creates data.db here if it does not yet exist.
            connection = DriverManager.getConnection(
                    "jdbc:sqlite:" + dbFile.getAbsolutePath());

            // WAL mode gives better concurrent read performance
            try (Statement st = connection.createStatement()) {
                st.execute("PRAGMA journal_mode=WAL");
                st.execute("PRAGMA foreign_keys=ON");
                st.execute("PRAGMA synchronous=NORMAL"); // balance safety vs speed
            }

            // createTables runs before runMigrations: on a fresh file the tables already contain
            // the newer columns, so the ALTER statements fail and are ignored.
            createTables();
            runMigrations();
            plugin.getLogger().info("[SV-DB] SQLite ready: " + dbFile.getPath());
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("[SV-DB] Init error: " + e.getMessage());
            // Clearing the field makes a later createBackup skip instead of using a
            // half-initialised connection.
            connection = null;
            return false;
        }
    }

    /**
     * IF NOT EXISTS makes this a no-op on restarts; it never changes an existing table, which is
     * why columns added later go through runMigrations.
     */
    private void createTables() throws SQLException {
        try (Statement st = connection.createStatement()) {

            // status holds a PlayerStatus constant name, read back with valueOf in mapPlayer;
            // is_seed holds 0 or 1.
            st.execute("""
                CREATE TABLE IF NOT EXISTS sv_players (
                    uuid               TEXT PRIMARY KEY,
                    name               TEXT NOT NULL,
                    status             TEXT NOT NULL DEFAULT 'IMMIGRANT',
                    playtime_minutes   INTEGER NOT NULL DEFAULT 0,
                    join_date          INTEGER NOT NULL,
                    last_seen          INTEGER NOT NULL,
                    warn_count         INTEGER NOT NULL DEFAULT 0,
                    active_vouch_count INTEGER NOT NULL DEFAULT 0,
                    is_seed            INTEGER NOT NULL DEFAULT 0
                )""");

            // ward_uuid is UNIQUE, so a ward has at most one row, active or revoked, which is why
            // createRelationshipAtomic deletes a revoked row before inserting.
            st.execute("""
                CREATE TABLE IF NOT EXISTS sv_relationships (
                    id           INTEGER PRIMARY KEY AUTOINCREMENT,
                    sponsor_uuid TEXT NOT NULL,
                    ward_uuid    TEXT NOT NULL UNIQUE,
                    created_at   INTEGER NOT NULL,
                    active       INTEGER NOT NULL DEFAULT 1
                )""");

            // Append-only log written by addPunishment; reason and issued_by may be null.
            st.execute("""
                CREATE TABLE IF NOT EXISTS sv_punishments (
                    id        INTEGER PRIMARY KEY AUTOINCREMENT,
                    uuid      TEXT NOT NULL,
                    type      TEXT NOT NULL,
                    reason    TEXT,
                    issued_at INTEGER NOT NULL,
                    issued_by TEXT
                )""");

            st.execute("""
                CREATE TABLE IF NOT EXISTS sv_whitelist (
                    uuid     TEXT PRIMARY KEY,
                    added_by TEXT NOT NULL,
                    added_at INTEGER NOT NULL
                )""");

            // expires_at is compared with System.currentTimeMillis in getAllExpiredGracePeriods,
            // so it is in epoch milliseconds.
            st.execute("""
                CREATE TABLE IF NOT EXISTS sv_grace_periods (
                    uuid       TEXT PRIMARY KEY,
                    expires_at INTEGER NOT NULL
                )""");
        }
    }

    /**
     * Handles column additions for older databases.
     */
    private void runMigrations() {
        try (Statement st = connection.createStatement()) {
            List<String> stmts = List.of(
                    "ALTER TABLE sv_players ADD COLUMN active_vouch_count INTEGER NOT NULL DEFAULT 0",
                    "ALTER TABLE sv_players ADD COLUMN is_seed INTEGER NOT NULL DEFAULT 0"
            );
            for (String sql : stmts) {
                // SQLite rejects ADD COLUMN for a column that already exists, so each failure is
                // swallowed and the loop moves on to the next statement; any other failure is
                // swallowed the same way.
                try { st.execute(sql); }
                catch (SQLException ignored) { /* column already exists */ }
            }
        } catch (SQLException e) {
            // Reached only when the Statement itself cannot be created.
            plugin.getLogger().warning("[SV-DB] Migration: " + e.getMessage());
        }
    }

    public synchronized void close() {
        try {
            // Does nothing when initialize failed or close was already called.
            if (connection != null && !connection.isClosed()) connection.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("[SV-DB] close: " + e.getMessage());
        }
    }

    // ─────────────────────────────────────────────
    //  BACKUP (SQLite only)
    // ─────────────────────────────────────────────

    public synchronized void createBackup() {
        // Covers a failed or missing initialize.
        if (connection == null) {
            plugin.getLogger().warning("[SV-DB] Backup skipped: no active database connection.");
            return;
        }

        File backupDir = new File(plugin.getDataFolder(), "backups");
        backupDir.mkdirs();

        // With the default of 7, the cutoff is now minus 7 × 86,400,000 = 604,800,000 ms.
        int keepDays = plugin.getConfig().getInt("backup.keep-days", 7);
        long cutoff = System.currentTimeMillis() - (long) keepDays * 86_400_000L;
        // Only .db.gz files are pruned, judged by file modification time; listFiles returns null
        // if the folder cannot be read, and delete results are ignored.
        File[] old = backupDir.listFiles(f ->
                f.getName().endsWith(".db.gz") && f.lastModified() < cutoff);
        if (old != null) for (File f : old) f.delete();

        // Timestamps resolve to the minute, so two backups in the same minute share a name and the
        // second overwrites the first.
        String ts = new SimpleDateFormat("yyyy-MM-dd_HH-mm").format(new Date());
        // The backup copies the database file from disk rather than reading through the
        // connection.
        File srcDb = new File(plugin.getDataFolder(), "data.db");
        File dstGz = new File(backupDir, "data_" + ts + ".db.gz");

        // WAL checkpoint before copy to ensure consistent backup
        try (Statement st = connection.createStatement()) {
            // TRUNCATE moves committed WAL contents into data.db and empties the WAL, so the
            // copied file alone holds those changes; if it fails the copy still goes ahead.
            st.execute("PRAGMA wal_checkpoint(TRUNCATE)");
        } catch (SQLException e) {
            plugin.getLogger().warning("[SV-DB] WAL checkpoint before backup failed: " + e.getMessage());
        }

        // Closing the GZIPOutputStream writes the gzip trailer; try-with-resources does this even
        // when the loop throws.
        try (InputStream in = new FileInputStream(srcDb);
             OutputStream out = new GZIPOutputStream(new FileOutputStream(dstGz))) {
            byte[] buf = new byte[8_192];
            int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            plugin.getLogger().info("[SV-DB] Backup: " + dstGz.getName());
        } catch (IOException e) {
            plugin.getLogger().severe("[SV-DB] Backup error: " + e.getMessage());
        }
    }

    // ─────────────────────────────────────────────
    //  INTEGRITY CHECK
    // ─────────────────────────────────────────────

    /** Rebuilds active_vouch_count for all players from actual relationship rows. */
    public synchronized int runIntegrityCheck() {
        // Returns the number of player rows corrected; it stays 0 when everything matches and also
        // when the first query fails.
        int fixed = 0;
        try {
            // Holds the true count of active relationships per sponsor, built in one grouped
            // query.
            Map<String, Integer> realCounts = new HashMap<>();
            try (Statement st = connection.createStatement();
                 ResultSet rs = st.executeQuery(
                         "SELECT sponsor_uuid, COUNT(*) as cnt FROM sv_relationships WHERE active=1 GROUP BY sponsor_uuid")) {
                while (rs.next()) realCounts.put(rs.getString("sponsor_uuid"), rs.getInt("cnt"));
            }

            try (Statement st = connection.createStatement();
                 ResultSet rs = st.executeQuery("SELECT uuid, active_vouch_count FROM sv_players")) {
                while (rs.next()) {
                    String uuid   = rs.getString("uuid");
                    int    stored = rs.getInt("active_vouch_count");
                    // Players with no active rows are absent from the map and count as 0; for
                    // example a stored 3 with two active rows is rewritten to 2.
                    int    real   = realCounts.getOrDefault(uuid, 0);
                    if (stored != real) {
                        // Runs outside any transaction, so each correction commits on its own and
                        // an error part way leaves earlier fixes in place.
                        try (PreparedStatement ps = connection.prepareStatement(
                                "UPDATE sv_players SET active_vouch_count=? WHERE uuid=?")) {
                            ps.setInt(1, real); ps.setString(2, uuid); ps.executeUpdate();
                        }
                        plugin.getLogger().warning("[SV-DB] Fix: " + uuid + " vouch_count " + stored + "→" + real);
                        fixed++;
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("[SV-DB] integrityCheck: " + e.getMessage());
        }
        return fixed;
    }

    // ─────────────────────────────────────────────
    //  PLAYER DATA
    // ─────────────────────────────────────────────

    public synchronized void savePlayer(PlayerData data) {
        // join_date is left out of the update list, so an existing row keeps its first join date
        // while every other column is overwritten.
        String sql = """
            INSERT INTO sv_players (uuid,name,status,playtime_minutes,join_date,last_seen,
                                    warn_count,active_vouch_count,is_seed)
            VALUES (?,?,?,?,?,?,?,?,?)
            ON CONFLICT(uuid) DO UPDATE SET
              name=excluded.name, status=excluded.status,
              playtime_minutes=excluded.playtime_minutes,
              last_seen=excluded.last_seen, warn_count=excluded.warn_count,
              active_vouch_count=excluded.active_vouch_count, is_seed=excluded.is_seed
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, data.getUuid());
            ps.setString(2, data.getName());
            // Stores the enum constant name, which mapPlayer turns back with PlayerStatus.valueOf.
            ps.setString(3, data.getStatus().name());
            ps.setLong  (4, data.getPlaytimeMinutes());
            ps.setLong  (5, data.getJoinDate());
            ps.setLong  (6, data.getLastSeen());
            ps.setInt   (7, data.getWarnCount());
            ps.setInt   (8, data.getActiveVouchCount());
            // The boolean is stored as 0 or 1 to match the is_seed = 1 tests in the seed queries.
            ps.setInt   (9, data.isSeed() ? 1 : 0);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("[SV-DB] savePlayer: " + e.getMessage());
        }
    }

    /**
     * Returns empty both when no row matches and when the query fails; the two cases are only told
     * apart by the log.
     */
    public synchronized Optional<PlayerData> getPlayer(String uuid) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT * FROM sv_players WHERE uuid=?")) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Optional.of(mapPlayer(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("[SV-DB] getPlayer: " + e.getMessage());
        }
        return Optional.empty();
    }

    public synchronized Optional<PlayerData> getPlayerByName(String name) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT * FROM sv_players WHERE LOWER(name)=LOWER(?)")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Optional.of(mapPlayer(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("[SV-DB] getPlayerByName: " + e.getMessage());
        }
        return Optional.empty();
    }

    /** Returns all players who are marked as seeds. */
    public synchronized List<PlayerData> getAllSeeds() {
        List<PlayerData> list = new ArrayList<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM sv_players WHERE is_seed=1")) {
            while (rs.next()) list.add(mapPlayer(rs));
        } catch (SQLException e) {
            plugin.getLogger().severe("[SV-DB] getAllSeeds: " + e.getMessage());
        }
        return list;
    }

    /** Counts current seeds in DB (live count, not from cache). */
    public synchronized int countSeeds() {
        // An error returns 0, the same as having no seeds.
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM sv_players WHERE is_seed=1")) {
            if (rs.next()) return rs.getInt(1);
        } catch (SQLException e) {
            plugin.getLogger().severe("[SV-DB] countSeeds: " + e.getMessage());
        }
        return 0;
    }

    /**
     * valueOf throws IllegalArgumentException for a status text that is not a PlayerStatus
     * constant; it is not a SQLException, so it passes out of the calling method's catch.
     */
    private PlayerData mapPlayer(ResultSet rs) throws SQLException {
        return new PlayerData(
                rs.getString("uuid"),
                rs.getString("name"),
                PlayerStatus.valueOf(rs.getString("status")),
                rs.getLong("playtime_minutes"),
                rs.getLong("join_date"),
                rs.getLong("last_seen"),
                rs.getInt("warn_count"),
                rs.getInt("active_vouch_count"),
                rs.getInt("is_seed") == 1
        );
    }

    // ─────────────────────────────────────────────
    //  RELATIONSHIPS — ATOMIC TRANSACTIONS
    // ─────────────────────────────────────────────

    /**
     * Atomically: INSERT relationship + increment sponsor's active_vouch_count + promote ward to RESIDENT.
     * Returns false if any step fails (full rollback).
     */
    public synchronized boolean createRelationshipAtomic(String sponsorUuid, String wardUuid) {
        try {
            // Turning auto-commit off opens one transaction for the four statements, ended by
            // commit or rollback below.
            connection.setAutoCommit(false);

            // ward_uuid is UNIQUE, so the ward's revoked row makes way for its new sponsorship.
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM sv_relationships WHERE ward_uuid=? AND active=0")) {
                // Clears only the ward's revoked row; an active row stays, and then the insert
                // fails on the UNIQUE column and everything rolls back.
                ps.setString(1, wardUuid);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO sv_relationships (sponsor_uuid,ward_uuid,created_at) VALUES (?,?,?)")) {
                ps.setString(1, sponsorUuid);
                ps.setString(2, wardUuid);
                // active is not bound and takes its default of 1.
                ps.setLong  (3, System.currentTimeMillis());
                ps.executeUpdate();
            }
            // If the sponsor has no sv_players row this updates nothing and raises no error, so
            // the transaction still commits.
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE sv_players SET active_vouch_count = active_vouch_count + 1 WHERE uuid=?")) {
                ps.setString(1, sponsorUuid);
                ps.executeUpdate();
            }
            // The ward becomes RESIDENT whatever its previous status.
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE sv_players SET status='RESIDENT' WHERE uuid=?")) {
                ps.setString(1, wardUuid);
                ps.executeUpdate();
            }

            connection.commit();
            return true;
        } catch (SQLException e) {
            // Rollback also restores any revoked row deleted above, so a failed vouch leaves the
            // tables as they were.
            try { connection.rollback(); } catch (SQLException ignored) {}
            plugin.getLogger().severe("[SV-DB] createRelationshipAtomic rollback: " + e.getMessage());
            return false;
        } finally {
            // Runs on success and failure, so later single-statement methods go back to committing
            // immediately.
            try { connection.setAutoCommit(true); } catch (SQLException ignored) {}
        }
    }

    /**
     * Atomically: deactivate relationship + decrement sponsor's active_vouch_count + demote a RESIDENT ward to IMMIGRANT.
     * Returns sponsor UUID if successful, empty if the ward has no active sponsor or any step fails.
     */
    public synchronized Optional<String> revokeRelationshipAtomic(String wardUuid) {
        try {
            // Find sponsor first
            Optional<String> sponsorOpt = getActiveSponsor(wardUuid);
            // No active sponsor means nothing is changed; the finally block still resets
            // auto-commit, which is already on.
            if (sponsorOpt.isEmpty()) return Optional.empty();
            String sponsorUuid = sponsorOpt.get();

            connection.setAutoCommit(false);

            // The row is kept with active=0 instead of being deleted, so createRelationshipAtomic
            // later clears it for a new sponsor.
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE sv_relationships SET active=0 WHERE ward_uuid=? AND active=1")) {
                ps.setString(1, wardUuid);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE sv_players SET active_vouch_count = MAX(0, active_vouch_count - 1) WHERE uuid=?")) {
                ps.setString(1, sponsorUuid);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE sv_players SET status='IMMIGRANT' WHERE uuid=? AND status='RESIDENT'")) {
                ps.setString(1, wardUuid);
                ps.executeUpdate();
            }

            connection.commit();
            return Optional.of(sponsorUuid);
        } catch (SQLException e) {
            try { connection.rollback(); } catch (SQLException ignored) {}
            plugin.getLogger().severe("[SV-DB] revokeRelationshipAtomic rollback: " + e.getMessage());
            return Optional.empty();
        } finally {
            try { connection.setAutoCommit(true); } catch (SQLException ignored) {}
        }
    }

    public synchronized Optional<String> getActiveSponsor(String wardUuid) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT sponsor_uuid FROM sv_relationships WHERE ward_uuid=? AND active=1 LIMIT 1")) {
            ps.setString(1, wardUuid);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Optional.of(rs.getString("sponsor_uuid"));
            }
        } catch (SQLException e) {
            // An error returns empty, the same as a ward with no sponsor.
            plugin.getLogger().severe("[SV-DB] getActiveSponsor: " + e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Returns an empty list when the sponsor has no active wards or the query fails.
     */
    public synchronized List<String> getActiveWards(String sponsorUuid) {
        List<String> list = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT ward_uuid FROM sv_relationships WHERE sponsor_uuid=? AND active=1")) {
            ps.setString(1, sponsorUuid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(rs.getString("ward_uuid"));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("[SV-DB] getActiveWards: " + e.getMessage());
        }
        return list;
    }

    public synchronized List<Relationship> getAllActiveRelationships() {
        List<Relationship> list = new ArrayList<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM sv_relationships WHERE active=1")) {
            // Each Relationship is built with active set to true, matching the filter, and 0L as
            // its final argument.
            while (rs.next())
                list.add(new Relationship(rs.getInt("id"),
                        rs.getString("sponsor_uuid"), rs.getString("ward_uuid"),
                        rs.getLong("created_at"), true, 0L));
        } catch (SQLException e) {
            plugin.getLogger().severe("[SV-DB] getAllActiveRel: " + e.getMessage());
        }
        return list;
    }

    // ─────────────────────────────────────────────
    //  WHITELIST
    // ─────────────────────────────────────────────

    public synchronized boolean isWhitelisted(String uuid) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT 1 FROM sv_whitelist WHERE uuid=?")) {
            ps.setString(1, uuid);
            // Any row for the uuid counts as whitelisted; a query error returns false without
            // logging.
            return ps.executeQuery().next();
        } catch (SQLException e) { return false; }
    }

    public synchronized void addToWhitelist(String uuid, String addedBy) {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO sv_whitelist (uuid,added_by,added_at) VALUES (?,?,?) ON CONFLICT(uuid) DO NOTHING")) {
            ps.setString(1, uuid); ps.setString(2, addedBy); ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) { plugin.getLogger().severe("[SV-DB] addWhitelist: " + e.getMessage()); }
    }

    public synchronized void removeFromWhitelist(String uuid) {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM sv_whitelist WHERE uuid=?")) {
            ps.setString(1, uuid); ps.executeUpdate();
        } catch (SQLException e) { plugin.getLogger().severe("[SV-DB] removeWhitelist: " + e.getMessage()); }
    }

    // ─────────────────────────────────────────────
    //  GRACE PERIODS
    // ─────────────────────────────────────────────

    public synchronized Optional<Long> getGracePeriod(String uuid) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT expires_at FROM sv_grace_periods WHERE uuid=?")) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Optional.of(rs.getLong("expires_at"));
            }
        } catch (SQLException e) { plugin.getLogger().severe("[SV-DB] getGracePeriod: " + e.getMessage()); }
        return Optional.empty();
    }

    public synchronized void setGracePeriod(String uuid, long expiresAt) {
        // An upsert: a second call for the same uuid replaces the expiry instead of failing on the
        // primary key.
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO sv_grace_periods (uuid,expires_at) VALUES (?,?) " +
                        "ON CONFLICT(uuid) DO UPDATE SET expires_at=excluded.expires_at")) {
            ps.setString(1, uuid); ps.setLong(2, expiresAt); ps.executeUpdate();
        } catch (SQLException e) { plugin.getLogger().severe("[SV-DB] setGracePeriod: " + e.getMessage()); }
    }

    public synchronized void removeGracePeriod(String uuid) {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM sv_grace_periods WHERE uuid=?")) {
            ps.setString(1, uuid); ps.executeUpdate();
        } catch (SQLException e) { plugin.getLogger().severe("[SV-DB] removeGracePeriod: " + e.getMessage()); }
    }

    public synchronized Map<String, Long> getAllExpiredGracePeriods() {
        Map<String, Long> result = new HashMap<>();
        // The <= comparison counts an expiry equal to the current millisecond as expired; the rows
        // are only read here and remain until removeGracePeriod deletes them.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT uuid,expires_at FROM sv_grace_periods WHERE expires_at<=?")) {
            ps.setLong(1, System.currentTimeMillis());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.put(rs.getString("uuid"), rs.getLong("expires_at"));
            }
        } catch (SQLException e) { plugin.getLogger().severe("[SV-DB] getExpiredGrace: " + e.getMessage()); }
        return result;
    }

    // ─────────────────────────────────────────────
    //  PUNISHMENTS
    // ─────────────────────────────────────────────

    public synchronized void addPunishment(String uuid, String type, String reason, String issuedBy) {
        // issued_at is taken from the system clock at insert time rather than passed in by the
        // caller.
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO sv_punishments (uuid,type,reason,issued_at,issued_by) VALUES (?,?,?,?,?)")) {
            ps.setString(1, uuid); ps.setString(2, type); ps.setString(3, reason);
            ps.setLong(4, System.currentTimeMillis()); ps.setString(5, issuedBy);
            ps.executeUpdate();
        } catch (SQLException e) { plugin.getLogger().severe("[SV-DB] addPunishment: " + e.getMessage()); }
    }

}
