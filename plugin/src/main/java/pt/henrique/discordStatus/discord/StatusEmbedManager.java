/*
 * Builds and posts the plugin's Discord embeds: a status embed kept in one channel message,
 * replies to /status, and lifecycle announcements that can delete themselves later. getChannel
 * resolves the configured channel through the bot's session, and both send paths return quietly
 * when it is absent. statusMessageId holds the current status message. initialize seeds it, each
 * successful post replaces it, and the new id is saved back to config. Text from config and
 * language files is clamped to Discord embed limits, and colors fall back to green when they
 * cannot be parsed.
 */
package pt.henrique.discordStatus.discord;

import java.awt.Color;
import java.time.Instant;
import java.util.Map;
import java.util.logging.Level;

import pt.henrique.discordStatus.DiscordStatus;
import pt.henrique.discordStatus.config.PluginConfig;
import pt.henrique.discordStatus.i18n.LangManager;
import pt.henrique.discordStatus.libs.jda.jda.api.EmbedBuilder;
import pt.henrique.discordStatus.libs.jda.jda.api.entities.MessageEmbed;
import pt.henrique.discordStatus.libs.jda.jda.api.entities.channel.concrete.TextChannel;
import pt.henrique.discordStatus.libs.jda.jda.api.interactions.commands.SlashCommandInteraction;

public class StatusEmbedManager {

    private final DiscordStatus plugin;
    /**
     * Volatile because send callbacks on the library's threads write it while scheduler threads
     * read it.
     */
    private volatile String statusMessageId;

    public StatusEmbedManager(DiscordStatus plugin) {
        this.plugin = plugin;
    }

    /**
     * A stored id lets the next update edit that message; null makes the first update post a new
     * one.
     */
    public void initialize(String storedMessageId) {
        this.statusMessageId = storedMessageId;
    }

    // ---- Lifecycle Messages ----

    public void sendLifecycleMessage(LifecycleState state, String reason) {
        // Does nothing when lifecycle messages are off, no channel resolves or no embed is built;
        // reason fills the {reason} placeholder.
        PluginConfig config = plugin.getPluginConfig();
        if (!config.isLifecycleMessages()) return;

        TextChannel channel = getChannel();
        if (channel == null) return;

        MessageEmbed embed = buildLifecycleEmbed(state, reason);
        if (embed == null) return;

        try {
            // After a successful send, a delete is scheduled once the cleanup minutes have passed,
            // converted to ticks. For example, 10 minutes gives 10 * 60 * 20 = 12000 ticks. A
            // value of zero or less keeps the message.
            channel.sendMessageEmbeds(embed).queue(message -> {
                int cleanup = config.getLifecycleCleanupMinutes();
                if (cleanup > 0) {
                    plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                        try {
                            message.delete().queue();
                        } catch (Exception ignored) {}
                    }, cleanup * 60L * 20L);
                }
            }, error -> {
                plugin.getLogger().log(Level.WARNING, "Failed to send lifecycle message", error);
            });
        } catch (Exception e) {
            // Catches errors thrown at once by sendMessageEmbeds, such as missing permissions, as
            // opposed to the async failures handled above.
            plugin.getLogger().log(Level.WARNING, "Failed to send lifecycle message", e);
        }
    }

    // ---- Status Embed ----

    public void updateStatusEmbed() {
        PluginConfig config = plugin.getPluginConfig();
        // Runs on the embed timer; does nothing when the status embed is off or no channel
        // resolves.
        if (!config.isStatusEmbed()) return;

        TextChannel channel = getChannel();
        if (channel == null) return;

        MessageEmbed embed = buildStatusEmbed();
        String mode = config.getStatusMessageMode();

        // DELETE_AND_REPOST removes the old message and posts a fresh one every time. Any other
        // mode value edits the stored message in place.
        if ("DELETE_AND_REPOST".equals(mode)) {
            // Delete old message
            if (statusMessageId != null) {
                try {
                    // Success and failure of the delete are both ignored, so a message already
                    // gone does not block the repost. The delete is queued, not awaited, so the
                    // new message may appear before the old one is removed.
                    channel.deleteMessageById(statusMessageId).queue(s -> {}, e -> {});
                } catch (Exception ignored) {}
            }
            // Send new message
            sendNewStatusMessage(channel, embed);
        } else {
            // Edit existing or create new
            if (statusMessageId != null) {
                // Any edit failure is treated as a missing message: a new one is posted and its id
                // replaces the stored one.
                channel.editMessageEmbedsById(statusMessageId, embed).queue(success -> {}, error -> {
                    plugin.getLogger().info("Status message not found, creating new one.");
                    sendNewStatusMessage(channel, embed);
                });
            } else {
                sendNewStatusMessage(channel, embed);
            }
        }
    }

    /**
     * Replies publicly with the current embed. If building it throws, the reply is a short
     * ephemeral notice instead. Reply failures are ignored.
     */
    public void sendStatusToInteraction(SlashCommandInteraction interaction) {
        try {
            MessageEmbed embed = buildStatusEmbed();
            interaction.replyEmbeds(embed).setEphemeral(false).queue(s -> {}, e -> {});
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to build status embed for /status", e);
            interaction.reply("Status is temporarily unavailable.")
                    .setEphemeral(true)
                    .queue(s -> {}, err -> {});
        }
    }

    /**
     * The id is stored and saved only after Discord confirms the send, so a failed post leaves the
     * previous id in place.
     */
    private void sendNewStatusMessage(TextChannel channel, MessageEmbed embed) {
        channel.sendMessageEmbeds(embed).queue(message -> {
            statusMessageId = message.getId();
            plugin.getPluginConfig().saveStatusMessageId(statusMessageId);
        }, error -> {
            plugin.getLogger().log(Level.WARNING, "Failed to send status embed", error);
        });
    }

    // ---- Embed Builders ----

    public MessageEmbed buildStatusEmbed() {
        // Reads live numbers from the status collector and the maintenance provider, then fills
        // placeholders in the configured title and footer and adds fields. Maintenance overrides
        // the configured color and adds maintenance and reason fields.
        PluginConfig config = plugin.getPluginConfig();
        LangManager lang = plugin.getLangManager();

        int online = plugin.getStatusCollector().getOnlinePlayers();
        int max = plugin.getStatusCollector().getMaxPlayers();
        double tps = plugin.getStatusCollector().getTps();
        String version = plugin.getStatusCollector().getVersion();
        boolean maintenance = plugin.getMaintenanceProvider().isMaintenanceEnabled();
        String reason = plugin.getMaintenanceProvider().getMaintenanceReason();
        String ip = config.getServerIp();

        // statusText is used twice: as the status field value and as a placeholder value for the
        // title and footer.
        String statusText = maintenance ?
                lang.getRaw("discord.embed.value-maintenance") :
                lang.getRaw("discord.embed.value-online");

        // Build placeholders for embed
        String title = config.getEmbedTitle();
        String colorHex = config.getEmbedColor();
        String footer = config.getEmbedFooter();

        // Placeholders are replaced only in the title and footer; field values are built directly.
        Map<String, String> ph = LangManager.serverPlaceholders(ip, version, online, max, tps, reason, statusText);
        for (Map.Entry<String, String> entry : ph.entrySet()) {
            title = title.replace("{" + entry.getKey() + "}", entry.getValue());
            footer = footer.replace("{" + entry.getKey() + "}", entry.getValue());
        }

        EmbedBuilder eb = new EmbedBuilder();
        eb.setTitle(clamp(title, EMBED_TITLE_LIMIT));
        eb.setColor(parseColor(maintenance ? "#FF8C00" : colorHex));
        eb.setTimestamp(Instant.now());
        eb.setFooter(clamp(footer, EMBED_FOOTER_LIMIT));

        String thumbnail = config.getEmbedThumbnailUrl();
        if (thumbnail != null && !thumbnail.isEmpty()) {
            eb.setThumbnail(thumbnail);
        }

        // Fields
        eb.addField(lang.getRaw("discord.embed.field-status"), statusText, true);
        eb.addField(lang.getRaw("discord.embed.field-players"), online + "/" + max, true);
        if (config.isShowTps()) {
            // TPS is rounded to one decimal in the JVM default locale, so 19.96 shows as 20.0 with
            // a dot or a comma.
            eb.addField(lang.getRaw("discord.embed.field-tps"), String.format("%.1f", tps), true);
        }
        eb.addField(lang.getRaw("discord.embed.field-version"), version, true);
        eb.addField(lang.getRaw("discord.embed.field-ip"), "`" + ip + "`", true);

        if (maintenance) {
            eb.addField(lang.getRaw("discord.embed.field-maintenance"), "\u2714", true);
            // A null or empty reason shows the language file's no-reason text.
            String reasonText = (reason != null && !reason.isEmpty()) ?
                    reason : lang.getRaw("discord.embed.value-no-reason");
            eb.addField(
                    clamp(lang.getRaw("discord.embed.field-reason"), EMBED_FIELD_NAME_LIMIT),
                    clamp(reasonText, EMBED_FIELD_VALUE_LIMIT),
                    false
            );
        }

        return eb.build();
    }

    /**
     * Uses the config template for the state's key when one exists. Otherwise it takes the title,
     * description and color from the language file under discord.lifecycle plus the key.
     */
    private MessageEmbed buildLifecycleEmbed(LifecycleState state, String reason) {
        PluginConfig config = plugin.getPluginConfig();
        LangManager lang = plugin.getLangManager();

        // The switch must cover every constant, so a new state needs a key here.
        String key = switch (state) {
            case STARTING -> "starting";
            case READY -> "ready";
            case STOPPING -> "stopping";
            case MAINTENANCE_ON -> "maintenance-on";
            case MAINTENANCE_OFF -> "maintenance-off";
        };

        // Check for template override
        PluginConfig.TemplateConfig template = config.getTemplates().get(key);

        String titleRaw;
        String descRaw;
        String colorHex;
        if (template != null) {
            titleRaw = template.title();
            descRaw = template.description();
            colorHex = template.color();
        } else {
            titleRaw = lang.getRaw("discord.lifecycle." + key + ".title");
            descRaw = lang.getRaw("discord.lifecycle." + key + ".description");
            colorHex = lang.getRaw("discord.lifecycle." + key + ".color");
        }

        // Apply reason
        if (reason != null) {
            // Only the description gets {reason} and {server_ip}; the title is used as written. A
            // null reason shows the no-reason text.
            descRaw = descRaw.replace("{reason}", reason);
        } else {
            descRaw = descRaw.replace("{reason}", lang.getRaw("discord.embed.value-no-reason"));
        }
        descRaw = descRaw.replace("{server_ip}", config.getServerIp());

        EmbedBuilder eb = new EmbedBuilder();
        eb.setTitle(clamp(titleRaw, EMBED_TITLE_LIMIT));
        eb.setDescription(clamp(descRaw, EMBED_DESCRIPTION_LIMIT));
        eb.setColor(parseColor(colorHex));
        eb.setTimestamp(Instant.now());

        return eb.build();
    }

    // ---- Helpers ----

    private Color parseColor(String hex) {
        // Accepts hex with or without '#', so "#3498DB" becomes 0x3498DB. Null, empty or non-hex
        // input gives green, as does a value too large for an int.
        try {
            if (hex == null || hex.isEmpty()) return Color.GREEN;
            hex = hex.replace("#", "");
            return new Color(Integer.parseInt(hex, 16));
        } catch (NumberFormatException e) {
            return Color.GREEN;
        }
    }

    /**
     * Discord embed size limits, in characters, enforced through clamp.
     */
    private static final int EMBED_TITLE_LIMIT = 256;
    private static final int EMBED_DESCRIPTION_LIMIT = 4096;
    private static final int EMBED_FIELD_NAME_LIMIT = 256;
    private static final int EMBED_FIELD_VALUE_LIMIT = 1024;
    private static final int EMBED_FOOTER_LIMIT = 2048;

    /**
     * Cuts text longer than max to max - 1 characters plus an ellipsis, so the total is exactly
     * max. A 300-character title becomes 255 characters plus the ellipsis. Null becomes empty.
     */
    private static String clamp(String value, int max) {
        if (value == null) return "";
        if (value.length() <= max) return value;
        if (max <= 1) return value.substring(0, max);
        return value.substring(0, max - 1) + "\u2026";
    }

    /**
     * Returns null when the bot session is absent, no channel id is configured, or the id does not
     * match a text channel this session can see. Only the last case logs a warning.
     */
    private TextChannel getChannel() {
        BotManager botManager = plugin.getBotManager();
        if (botManager == null || botManager.getJda() == null) return null;

        String channelId = plugin.getPluginConfig().getChannelId();
        if (channelId == null || channelId.isEmpty()) return null;

        TextChannel channel = botManager.getJda().getTextChannelById(channelId);
        if (channel == null) {
            plugin.getLogger().warning("Could not find Discord channel with ID: " + channelId);
        }
        return channel;
    }

    public String getStatusMessageId() {
        return statusMessageId;
    }
}
