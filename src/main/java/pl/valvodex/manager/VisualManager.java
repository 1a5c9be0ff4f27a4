/*
 * Shows each player feedback for their trust status and for moderation events, using titles,
 * sounds, action bars, boss bars and particles. Per-player state lives in three concurrent maps
 * keyed by UUID: the immigrant boss bar, the grace-period boss bar and the running heart-particle
 * task. Repeating tasks run every 20 ticks and cancel themselves when the player goes offline,
 * when the grace time runs out, or when the player data no longer reports IMMIGRANT. The cleanup
 * methods hide both bars and cancel the tracked particle task for one player or for all online
 * players.
 */
package pl.valvodex.manager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

import pl.valvodex.ValvoDexPlugin;
import pl.valvodex.model.PlayerData;
import pl.valvodex.model.PlayerStatus;

/**
 * Holds no per-player state outside the three maps below, so every add has a matching
 * remove-and-hide method.
 */
public class VisualManager {

    // Kolory
    private static final TextColor C_ACCENT  = TextColor.color(0xFFD700);
    private static final TextColor C_SUCCESS = TextColor.color(0x55FF55);
    private static final TextColor C_DANGER  = TextColor.color(0xFF5555);
    private static final TextColor C_MUTED   = TextColor.color(0xAAAAAA);
    private static final TextColor C_WARN    = TextColor.color(0xFF9900);

    private final ValvoDexPlugin plugin;
    /**
     * One grace countdown bar per player UUID, filled by startGracePeriodBar and emptied by
     * removeGraceBar.
     */
    private final Map<UUID, BossBar> graceBossBars = new ConcurrentHashMap<>();
    /**
     * Static immigrant boss bars, shown by addImmigrantBar and removed by clearImmigrantBar when
     * the player is vouched for, leaves IMMIGRANT status or is cleaned up.
     */
    private final Map<UUID, BossBar> immigrantBars = new ConcurrentHashMap<>();
    /**
     * At most one heart-particle task per player: spawnHeartParticles cancels the previous one
     * before storing a new one.
     */
    private final Map<UUID, BukkitTask> particleTasks = new ConcurrentHashMap<>();

    public VisualManager(ValvoDexPlugin plugin) {
        this.plugin = plugin;
    }

    // ═══════════════════════════════════════════════════════════
    //  WELCOME SCREEN
    // ═══════════════════════════════════════════════════════════

    public void showWelcomeScreen(Player player, PlayerStatus status) {
        // Each case handles one status; a status outside these three does nothing, and a null
        // status throws on the switch.
        switch (status) {
            case IMMIGRANT -> showImmigrantWelcome(player);
            case RESIDENT  -> showResidentWelcome(player);
            case CITIZEN   -> showCitizenWelcome(player);
        }
    }

    private void showImmigrantWelcome(Player player) {
        // Shown right away rather than delayed, with a 500 ms fade-in, 3.5 s stay and 1 s
        // fade-out.
        Title title = Title.title(
                Component.text("IMMIGRANT").color(C_DANGER).decorate(TextDecoration.BOLD),
                Component.text("Ask someone for /vouch " + player.getName()).color(C_MUTED),
                Title.Times.times(
                        java.time.Duration.ofMillis(500),
                        java.time.Duration.ofMillis(3500),
                        java.time.Duration.ofMillis(1000)
                )
        );
        player.showTitle(title);
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);

        // Ciągły ActionBar z przypomnieniem
        addImmigrantBar(player);
        // Pairs the static boss bar with a repeating action bar; both end together when the
        // repeating task sees the status change.
        startImmigrantActionBar(player);
    }

    private void showResidentWelcome(Player player) {
        // Delayed 20 ticks, one second at the normal tick rate, before the title and sound are
        // sent.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            Title title = Title.title(
                    Component.text("RESIDENT").color(C_SUCCESS).decorate(TextDecoration.BOLD),
                    Component.text("Welcome back!").color(C_MUTED),
                    Title.Times.times(
                            java.time.Duration.ofMillis(300),
                            java.time.Duration.ofMillis(2000),
                            java.time.Duration.ofMillis(800)
                    )
            );
            player.showTitle(title);
            player.playSound(player.getLocation(), Sound.UI_TOAST_IN, 1.0f, 1.2f);
        }, 20L);
    }

    private void showCitizenWelcome(Player player) {
        // Same one-second delay and timings as the resident welcome, with a higher-pitched toast
        // sound.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            Title title = Title.title(
                    Component.text("\u2726 CITIZEN \u2726").color(C_ACCENT).decorate(TextDecoration.BOLD),
                    Component.text("Welcome, trusted member!").color(C_MUTED),
                    Title.Times.times(
                            java.time.Duration.ofMillis(300),
                            java.time.Duration.ofMillis(2000),
                            java.time.Duration.ofMillis(800)
                    )
            );
            player.showTitle(title);
            player.playSound(player.getLocation(), Sound.UI_TOAST_IN, 1.0f, 1.5f);
        }, 20L);
    }

    // ═══════════════════════════════════════════════════════════
    //  PERSISTENT ACTION BAR DLA IMMIGRANT
    // ═══════════════════════════════════════════════════════════

    public void startImmigrantActionBar(Player player) {
        // Starts at once and repeats every 20 ticks. The task is not kept in any map, so it stops
        // only through its own checks below.
        plugin.getServer().getScheduler().runTaskTimer(plugin, (task) -> {
            if (!player.isOnline()) {
                task.cancel();
                return;
            }
            PlayerData data = plugin.getPlayerManager().getPlayerData(player);
            // Data that is missing or reports another status ends the reminder and also hides the
            // immigrant boss bar.
            if (data == null || data.getStatus() != PlayerStatus.IMMIGRANT) {
                task.cancel();
                clearImmigrantBar(player);
                return;
            }
            // Pulsujący efekt — zmieniaj kolor co sekundę
            long tick = plugin.getServer().getCurrentTick();
            // The colour flips with each 20-tick block of the server tick: ticks 0–19 give 0
            // (danger red), ticks 20–39 give 1 (warning orange).
            TextColor pulse = (tick / 20) % 2 == 0 ? C_DANGER : C_WARN;

            player.sendActionBar(
                    Component.text("\u26a0 IMMIGRANT \u26a0 ").color(pulse).decorate(TextDecoration.BOLD)
                            .append(Component.text("| Ask someone: /vouch " + player.getName())
                                    .color(C_MUTED).decoration(TextDecoration.BOLD, false))
            );
        }, 0L, 20L);
    }

    // ═══════════════════════════════════════════════════════════
    //  BOSSBAR — IMMIGRANT STATUS (ciągły)
    // ═══════════════════════════════════════════════════════════

    private void addImmigrantBar(Player player) {
        // Progress 1.0 keeps the bar full; it is never updated, so it acts as a fixed banner split
        // into six notches.
        BossBar bar = BossBar.bossBar(
                Component.text("\u26a1 STATUS: IMMIGRANT  |  No build/interact permissions  |  /vouch <name>")
                        .color(C_DANGER),
                1.0f, BossBar.Color.RED, BossBar.Overlay.NOTCHED_6
        );
        // Stored by UUID so clearImmigrantBar can find the same bar instance to hide.
        immigrantBars.put(player.getUniqueId(), bar);
        player.showBossBar(bar);
    }

    public void clearImmigrantBar(Player player) {
        // Removing first makes the call idempotent: a second call finds nothing and hides nothing.
        BossBar bar = immigrantBars.remove(player.getUniqueId());
        if (bar != null) player.hideBossBar(bar);
    }

    // ═══════════════════════════════════════════════════════════
    //  BOSSBAR — GRACE PERIOD (odliczanie)
    // ═══════════════════════════════════════════════════════════

    public void startGracePeriodBar(Player player, long expiresAt) {
        // The remaining time at call time becomes the 100% mark, so the bar always starts full.
        // With expiresAt two hours ahead, totalMs is 7,200,000; after 30 minutes remaining is
        // 5,400,000 and progress is 0.75.
        long totalMs = expiresAt - System.currentTimeMillis();
        // An already expired deadline creates no bar and no timer; this also keeps totalMs
        // positive for the division below.
        if (totalMs <= 0) return;

        BossBar bar = BossBar.bossBar(
                buildGraceBarTitle(totalMs),
                1.0f, BossBar.Color.YELLOW, BossBar.Overlay.NOTCHED_20
        );
        graceBossBars.put(player.getUniqueId(), bar);
        player.showBossBar(bar);

        // Updates every 20 ticks from the wall clock rather than from the tick count, so server
        // lag does not skew the countdown.
        plugin.getServer().getScheduler().runTaskTimer(plugin, (task) -> {
            if (!player.isOnline()) { task.cancel(); return; }
            long remaining = expiresAt - System.currentTimeMillis();
            // Expiry cancels the timer and hides the bar through removeGraceBar.
            if (remaining <= 0) {
                task.cancel();
                removeGraceBar(player);
                return;
            }
            // Clamped to 0..1, the range a boss bar accepts.
            float progress = Math.max(0f, Math.min(1f, (float) remaining / totalMs));

            // Zmień kolor gdy mniej niż 1 godzina
            BossBar.Color color = remaining < 3_600_000L ? BossBar.Color.RED : BossBar.Color.YELLOW;

            // The name, progress and colour all change on the same bar object that was shown, so
            // no re-show is needed.
            bar.name(buildGraceBarTitle(remaining));
            bar.progress(progress);
            bar.color(color);
        }, 0L, 20L);
    }

    /**
     * Hours and minutes are truncated, not rounded: 5,430,000 ms gives 1 hour and a 1,830,000 ms
     * remainder, which is 30 minutes, shown as "1h 30min". Anything under a minute shows "0h
     * 0min".
     */
    private Component buildGraceBarTitle(long remainingMs) {
        long hours = remainingMs / 3_600_000L;
        long mins  = (remainingMs % 3_600_000L) / 60_000L;
        // Switches to danger red under one hour, matching the bar colour switch in the timer.
        TextColor color = remainingMs < 3_600_000L ? C_DANGER : C_ACCENT;
        return Component.text("\u23f3 Find a Sponsor! Time left: ").color(color)
                .append(Component.text(hours + "h " + mins + "min")
                        .color(NamedTextColor.WHITE).decorate(TextDecoration.BOLD));
    }

    /**
     * Works like clearImmigrantBar: remove, then hide only if a bar existed.
     */
    public void removeGraceBar(Player player) {
        BossBar bar = graceBossBars.remove(player.getUniqueId());
        if (bar != null) player.hideBossBar(bar);
    }

    // ═══════════════════════════════════════════════════════════
    //  VOUCH EFFECTS
    // ═══════════════════════════════════════════════════════════

    public void playVouchEffect(Player sponsor, Player ward) {
        // Dźwięk i ActionBar u sponsora
        sponsor.playSound(sponsor.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.5f);
        sponsor.sendActionBar(
                Component.text("\u2714 You vouched for ").color(C_SUCCESS)
                        .append(Component.text(ward.getName()).color(NamedTextColor.WHITE).decorate(TextDecoration.BOLD))
        );

        // Title u ward — wielki moment!
        Title wardTitle = Title.title(
                Component.text("\u2726 RESIDENT! \u2726").color(C_SUCCESS).decorate(TextDecoration.BOLD),
                Component.text("You can now build and explore freely").color(C_MUTED),
                Title.Times.times(
                        java.time.Duration.ofMillis(300),
                        java.time.Duration.ofMillis(4000),
                        java.time.Duration.ofMillis(1000)
                )
        );
        // Stays on screen about 5.3 seconds in total (300 ms in, 4 s stay, 1 s out).
        ward.showTitle(wardTitle);
        ward.playSound(ward.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.2f);

        // Spawn particle efekty serca
        spawnHeartParticles(ward);

        // Wyczyść bary statusowe
        clearImmigrantBar(ward);
        // Clears both status bars at once. The immigrant action-bar task stops on its next run
        // only once the player data no longer reports IMMIGRANT.
        removeGraceBar(ward);
    }

    /**
     * A graceHours of zero or less switches the subtitle to the staff-contact text; 24 gives "You
     * have 24h to find a new Sponsor!".
     */
    public void playUnvouchEffect(Player ward, long graceHours) {
        Title title = Title.title(
                Component.text("SPONSORSHIP REVOKED").color(C_DANGER).decorate(TextDecoration.BOLD),
                Component.text(graceHours > 0
                        ? "You have " + graceHours + "h to find a new Sponsor!"
                        : "Contact server staff.").color(C_WARN),
                Title.Times.times(
                        java.time.Duration.ofMillis(200),
                        java.time.Duration.ofMillis(4500),
                        java.time.Duration.ofMillis(1000)
                )
        );
        ward.showTitle(title);
        ward.playSound(ward.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.5f, 0.7f);
        spawnSmokeParticles(ward);
    }

    public void playCitizenPromotion(Player player) {
        Title title = Title.title(
                Component.text("\u2726 CITIZEN \u2726").color(C_ACCENT).decorate(TextDecoration.BOLD),
                Component.text("You are now independent from your Sponsor!").color(C_SUCCESS),
                Title.Times.times(
                        java.time.Duration.ofMillis(500),
                        java.time.Duration.ofMillis(5000),
                        java.time.Duration.ofMillis(1500)
                )
        );
        player.showTitle(title);
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 0.8f);
        // The spiral starts 10 ticks after the title and sound, not alongside them.
        plugin.getServer().getScheduler().runTaskLater(plugin, () ->
                spawnCelebrationSpiral(player), 10L);
    }

    public void playWarnEffect(Player target, int warnCount, int maxWarns) {
        // A maxWarns of zero or less means no cap is shown: warnCount 2 with maxWarns 3 gives
        // "Warnings: 2/3", with maxWarns 0 it gives "Total warnings: 2".
        String subtitle = maxWarns > 0
                ? "Warnings: " + warnCount + "/" + maxWarns
                : "Total warnings: " + warnCount;
        Title title = Title.title(
                Component.text("\u26a0 WARNING").color(C_DANGER).decorate(TextDecoration.BOLD),
                Component.text(subtitle).color(C_WARN),
                Title.Times.times(
                        java.time.Duration.ofMillis(200),
                        java.time.Duration.ofMillis(3500),
                        java.time.Duration.ofMillis(1000)
                )
        );
        target.showTitle(title);
        target.playSound(target.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 0.8f);
    }

    public void playMirrorWarnEffect(Player sponsor, String wardName) {
        sponsor.sendActionBar(
                Component.text("\u26a0 Mirror punishment for ").color(C_DANGER)
                        .append(Component.text(wardName).color(NamedTextColor.WHITE).decorate(TextDecoration.BOLD))
                        .append(Component.text(" \u2013 check chat!").color(C_DANGER))
        );
        sponsor.playSound(sponsor.getLocation(), Sound.BLOCK_BELL_USE, 1.0f, 0.6f);
    }

    /**
     * Sound only, at low volume, with no title or action bar.
     */
    public void playBlockedFeedback(Player player) {
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.4f, 0.5f);
    }

    // ═══════════════════════════════════════════════════════════
    //  PARTICLE EFFECTS
    // ═══════════════════════════════════════════════════════════

    private void spawnHeartParticles(Player player) {
        // Serduszka wokół gracza co 2 ticki przez 3 sekundy
        UUID uuid = player.getUniqueId();
        // Cancels the earlier task first, so overlapping calls never leave two heart tasks for one
        // player.
        cancelParticleTask(uuid);

        // The base point is fixed when the call is made, so the hearts stay where the player stood
        // even if they move.
        Location base = player.getLocation().add(0, 1, 0);
        BukkitRunnable heartRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                if (!player.isOnline()) {
                    cancel();
                    particleTasks.remove(uuid);
                    return;
                }
                player.getWorld().spawnParticle(
                        Particle.HEART,
                        base.clone().add((Math.random() - 0.5) * 2, Math.random() * 1.5, (Math.random() - 0.5) * 2),
                        1, 0, 0, 0, 0
                );
            }
        };
        // Runs every 2 ticks from now, giving about 30 hearts before the cancel below.
        BukkitTask task = heartRunnable.runTaskTimer(plugin, 0L, 2L);
        particleTasks.put(uuid, task);
        // Stops the heart task after 60 ticks, three seconds, through the same map lookup used
        // elsewhere.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> cancelParticleTask(uuid), 60L);
    }

    private void spawnSmokeParticles(Player player) {
        Location loc = player.getLocation().add(0, 1, 0);
        // Schedules 40 one-shot tasks at delays 0 to 39 ticks, one smoke particle per tick for
        // about two seconds.
        for (int i = 0; i < 40; i++) {
            final int fi = i;
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // Each tick checks on its own, so logging out mid-effect just skips the remaining
                // particles.
                if (!player.isOnline()) return;
                player.getWorld().spawnParticle(
                        Particle.LARGE_SMOKE,
                        loc.clone().add((Math.random() - 0.5) * 2, Math.random() * 2, (Math.random() - 0.5) * 2),
                        1, 0, 0.05, 0, 0.02
                );
            }, fi);
        }
    }

    private void spawnCelebrationSpiral(Player player) {
        // Spiral złotych iskier wokół gracza
        Location loc = player.getLocation().add(0, 0.5, 0);
        // 72 points at 0.25 rad steps make 18 rad, about 2.9 turns. The radius grows from 0.3 to
        // 3.14 blocks and the height from 0 to about 2.49.
        for (int i = 0; i < 72; i++) {
            final double angle = i * 0.25;
            final double radius = 0.3 + i * 0.04;
            final double x = Math.cos(angle) * radius;
            final double z = Math.sin(angle) * radius;
            final double y = i * 0.035;

            // The integer delay i / 3 groups three points per tick, so the spiral builds over
            // ticks 0 to 23.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline()) return;
                // Each point spawns three gold dust particles of size 1.8, in the same RGB value
                // as the accent colour.
                player.getWorld().spawnParticle(
                        Particle.DUST,
                        loc.clone().add(x, y, z),
                        3,
                        new Particle.DustOptions(Color.fromRGB(255, 215, 0), 1.8f)
                );
            }, i / 3L);
        }
    }

    /**
     * Removes the entry and cancels it only if still active, so it is safe to call whether or not
     * a task exists.
     */
    private void cancelParticleTask(UUID uuid) {
        BukkitTask old = particleTasks.remove(uuid);
        if (old != null && !old.isCancelled()) old.cancel();
    }

    // ═══════════════════════════════════════════════════════════
    //  CLEANUP
    // ═══════════════════════════════════════════════════════════

    public void cleanup(Player player) {
        // Hides both bars and cancels the heart task; the action-bar and grace timers are not
        // tracked here and end through their own offline checks.
        clearImmigrantBar(player);
        removeGraceBar(player);
        cancelParticleTask(player.getUniqueId());
    }

    public void cleanupAll() {
        // Only online players are passed to cleanup.
        for (Player p : plugin.getServer().getOnlinePlayers()) cleanup(p);
    }
}
