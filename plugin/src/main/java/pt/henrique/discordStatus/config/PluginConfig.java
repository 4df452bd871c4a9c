/*
 * Reads config.yml into fields on construction and on each load, falling back to built-in defaults
 * for missing keys, and keeps the Discord status message ID in a separate data.yml. load writes
 * the default config if none exists, rereads it from disk, rebuilds the template map and then
 * reads data.yml. saveStatusMessageId updates both the field and that file. isConfigured and
 * hasChannel are the checks DiscordStatus makes before starting the bot.
 */
package pt.henrique.discordStatus.config;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import pt.henrique.discordStatus.DiscordStatus;

public class PluginConfig {

    private final DiscordStatus plugin;

    private String botToken;
    private String guildId;
    private String channelId;
    private String serverIp;

    private boolean lifecycleMessages;
    private boolean statusEmbed;
    private boolean showTps;

    private int presenceInterval;
    private int embedInterval;
    private int maintenancePollInterval;

    private String statusMessageMode;
    /**
     * Loaded from data.yml, not config.yml; a load only replaces it when data.yml exists.
     */
    private String statusMessageId;

    private int lifecycleCleanupMinutes;

    private String presenceTemplate;

    private String embedTitle;
    private String embedColor;
    private String embedFooter;
    private String embedThumbnailUrl;

    /**
     * Keyed by the child names under templates. getTemplates returns this same map, so callers see
     * it cleared and refilled on each load.
     */
    private final Map<String, TemplateConfig> templates = new HashMap<>();

    private String language;

    private File dataFile;

    public PluginConfig(DiscordStatus plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        // saveDefaultConfig only writes the bundled config.yml when none exists, and reloadConfig
        // then rereads the file so edits made since startup take effect.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();

        FileConfiguration cfg = plugin.getConfig();

        botToken = cfg.getString("bot.token", "YOUR_BOT_TOKEN_HERE");
        guildId = cfg.getString("bot.guildId", "");
        channelId = cfg.getString("bot.channelId", "");
        serverIp = cfg.getString("server.ip", "play.example.com");

        lifecycleMessages = cfg.getBoolean("features.lifecycleMessages", true);
        statusEmbed = cfg.getBoolean("features.statusEmbed", true);
        showTps = cfg.getBoolean("features.showTps", true);

        presenceInterval = cfg.getInt("intervals.presence", 30);
        embedInterval = cfg.getInt("intervals.embed", 30);
        maintenancePollInterval = cfg.getInt("intervals.maintenancePoll", 3);

        statusMessageMode = cfg.getString("statusMessage.mode", "EDIT_EXISTING");

        lifecycleCleanupMinutes = cfg.getInt("lifecycle.cleanupMinutes", 0);

        presenceTemplate = cfg.getString("presence.template", "with {online}/{max} players");

        embedTitle = cfg.getString("embed.title", "Server Status");
        embedColor = cfg.getString("embed.color", "#00FF00");
        embedFooter = cfg.getString("embed.footer", "Last updated");
        embedThumbnailUrl = cfg.getString("embed.thumbnailUrl", "");

        // Cleared first so templates removed from the file disappear on reload. Entries under
        // templates that are not sections are skipped, and missing fields default to empty text
        // and #000000.
        templates.clear();
        ConfigurationSection tmplSection = cfg.getConfigurationSection("templates");
        if (tmplSection != null) {
            for (String key : tmplSection.getKeys(false)) {
                ConfigurationSection ts = tmplSection.getConfigurationSection(key);
                if (ts != null) {
                    templates.put(key, new TemplateConfig(
                            ts.getString("title", ""),
                            ts.getString("description", ""),
                            ts.getString("color", "#000000")
                    ));
                }
            }
        }

        language = cfg.getString("language", "pt_PT");

        loadData();
    }

    /**
     * If data.yml is absent, statusMessageId keeps whatever value it already held.
     */
    private void loadData() {
        dataFile = new File(plugin.getDataFolder(), "data.yml");
        if (dataFile.exists()) {
            YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
            statusMessageId = data.getString("statusMessageId", null);
        }
    }

    public void saveStatusMessageId(String messageId) {
        statusMessageId = messageId;
        try {
            if (dataFile == null) dataFile = new File(plugin.getDataFolder(), "data.yml");
            // A fresh YamlConfiguration is saved, so the file ends up holding only this key, and a
            // null ID removes the key so it reads back as null. The field is set before the write,
            // so it stays updated even when saving fails and only a warning is logged.
            YamlConfiguration data = new YamlConfiguration();
            data.set("statusMessageId", messageId);
            data.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to save status message ID", e);
        }
    }

    /**
     * A missing bot.token takes the placeholder default, so both an absent key and an untouched
     * template count as unconfigured.
     */
    public boolean isConfigured() {
        return botToken != null && !botToken.isEmpty() && !"YOUR_BOT_TOKEN_HERE".equals(botToken);
    }

    /**
     * Checks only channelId; guildId is not consulted here.
     */
    public boolean hasChannel() {
        return channelId != null && !channelId.isEmpty();
    }

    public String getBotToken() { return botToken; }
    public String getGuildId() { return guildId; }
    public String getChannelId() { return channelId; }
    public String getServerIp() { return serverIp; }

    public boolean isLifecycleMessages() { return lifecycleMessages; }
    public boolean isStatusEmbed() { return statusEmbed; }
    public boolean isShowTps() { return showTps; }

    public int getPresenceInterval() { return presenceInterval; }
    public int getEmbedInterval() { return embedInterval; }
    public int getMaintenancePollInterval() { return maintenancePollInterval; }

    public String getStatusMessageMode() { return statusMessageMode; }
    public String getStatusMessageId() { return statusMessageId; }

    public int getLifecycleCleanupMinutes() { return lifecycleCleanupMinutes; }

    public String getPresenceTemplate() { return presenceTemplate; }

    public String getEmbedTitle() { return embedTitle; }
    public String getEmbedColor() { return embedColor; }
    public String getEmbedFooter() { return embedFooter; }
    public String getEmbedThumbnailUrl() { return embedThumbnailUrl; }

    public Map<String, TemplateConfig> getTemplates() { return templates; }

    public String getLanguage() { return language; }

    public record TemplateConfig(String title, String description, String color) {}
}
