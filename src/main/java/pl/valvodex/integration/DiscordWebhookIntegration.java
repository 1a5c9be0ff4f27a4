/*
 * Posts Discord webhook embeds for sponsorships, revokes, warnings, mirror punishments and citizen
 * promotions. All settings are read once in the constructor, so a config change only takes effect
 * when a new instance is created. Each notify method checks isEnabled() plus its own toggle,
 * builds a JSON body with buildEmbed and escapeJson, and hands it to sendAsync. sendAsync does the
 * HTTP POST on an async Bukkit task and only logs failures, so no caller learns whether delivery
 * worked.
 */
package pl.valvodex.integration;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.bukkit.scheduler.BukkitRunnable;

import pl.valvodex.ValvoDexPlugin;

/**
 * Integration with Discord Webhooks.
 * Sends an embed message to a Discord channel via webhook URL
 * when a significant server event occurs.
 */
public class DiscordWebhookIntegration {

    private final ValvoDexPlugin plugin;
    /**
     * Captured at construction; the webhook URL and the enabled flag are not re-read later.
     */
    private final String webhookUrl;
    private final boolean enabled;
    
    private final boolean notifyVouches;
    private final boolean notifyPunishments;
    private final boolean notifyPromotions;

    // Embed colors
    private static final int COLOR_SUCCESS = 0x55FF55; // Mint green
    private static final int COLOR_DANGER  = 0xFF5555; // Red
    private static final int COLOR_GOLD    = 0xFFD700; // Gold
    private static final int COLOR_WARN    = 0xFF9900; // Orange

    public DiscordWebhookIntegration(ValvoDexPlugin plugin) {
        this.plugin = plugin;
        this.enabled = plugin.getConfig().getBoolean("discord.enabled", false);
        this.webhookUrl = plugin.getConfig().getString("discord.webhook-url", "");
        
        this.notifyVouches = plugin.getConfig().getBoolean("discord.notify-vouches", true);
        this.notifyPunishments = plugin.getConfig().getBoolean("discord.notify-punishments", true);
        this.notifyPromotions = plugin.getConfig().getBoolean("discord.notify-promotions", true);
    }

    /**
     * A URL that does not begin with the Discord webhook prefix keeps every notification off, even
     * when discord.enabled is true.
     */
    public boolean isEnabled() {
        return enabled && webhookUrl != null && webhookUrl.startsWith("https://discord.com/api/webhooks/");
    }

    public void notifyVouch(String sponsorName, String wardName) {
        if (!isEnabled() || !notifyVouches) return;
        String payload = buildEmbed("✅ New Sponsorship", "**" + sponsorName + "** sponsored **" + wardName + "**", COLOR_SUCCESS);
        sendAsync(payload);
    }

    public void notifyRevoke(String sponsorName, String wardName) {
        if (!isEnabled() || !notifyPunishments) return; // Revokes are tied to punishments group in config
        String payload = buildEmbed("❌ Sponsorship Revoked", "**" + sponsorName + "** revoked sponsorship for **" + wardName + "**", COLOR_WARN);
        sendAsync(payload);
    }

    public void notifyWarn(String targetName, String reason, String issuedBy, int warnCount) {
        if (!isEnabled() || !notifyPunishments) return;
        // The reason is placed after a newline, and escapeJson turns that newline into \n so the
        // JSON string stays on one line.
        String payload = buildEmbed("⚠️ Warning", 
                "Player **" + targetName + "** received warning #" + warnCount + " from **" + issuedBy + "**\nReason: " + reason, 
                COLOR_WARN);
        sendAsync(payload);
    }

    public void notifyMirrorPunishment(String sponsorName, String wardName, String type) {
        if (!isEnabled() || !notifyPunishments) return;
        String payload = buildEmbed("🪞 Mirror Punishment", 
                "Sponsor **" + sponsorName + "** received **" + type + "** for ward **" + wardName + "**", 
                COLOR_DANGER);
        sendAsync(payload);
    }

    public void notifyCitizenPromotion(String playerName) {
        if (!isEnabled() || !notifyPromotions) return;
        String payload = buildEmbed("⭐ Promoted to Citizen", "**" + playerName + "** reached **Citizen** status! Congratulations!", COLOR_GOLD);
        sendAsync(payload);
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private String buildEmbed(String title, String description, int color) {
        // Simple manual JSON builder
        return String.format("""
            {
              "embeds": [{
                "title": "%s",
                "description": "%s",
                "color": %d,
                "footer": { "text": "ValvoDex • Minecraft" },
                "timestamp": "%s"
              }]
            }""", 
            escapeJson(title), 
            escapeJson(description), 
            color, 
            Instant.now().toString()
        );
    }

    /**
     * Backslashes are escaped first, so the backslashes added for quotes and newlines are not
     * doubled. Only backslash, double quote and newline are replaced.
     */
    private String escapeJson(String s) {
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n");
    }

    /**
     * Each call schedules its own async task and opens its own connection, so network I/O never
     * blocks the main server thread.
     */
    private void sendAsync(String jsonPayload) {
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    // A malformed URL throws here and ends up in the catch block below, which only
                    // logs it.
                    URL url = URI.create(webhookUrl).toURL();
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("User-Agent", "ValvoDex/1.0");
                    conn.setDoOutput(true);
                    // The 5-second connect and read limits cap how long one async worker can wait
                    // on Discord.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);

                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(jsonPayload.getBytes(StandardCharsets.UTF_8));
                    }

                    // Reading the status completes the request. Any 2xx code, such as 204, counts
                    // as success, and other codes are logged without a retry.
                    int code = conn.getResponseCode();
                    if (code < 200 || code >= 300) {
                        plugin.getLogger().warning("[SV] Discord webhook returned status code: " + code);
                    }

                    conn.disconnect();
                } catch (Exception ex) {
                    plugin.getLogger().warning("[SV] Failed to send Discord webhook: " + ex.getMessage());
                }
            }
        }.runTaskAsynchronously(plugin);
    }
}
