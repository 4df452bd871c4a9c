package pt.henrique.discordStatus.i18n;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

import pt.henrique.discordStatus.DiscordStatus;

/**
 * Texts of plugins/DiscordStatus/lang/<language>.yml, saved there from the bundled file when
 * missing; a language with neither falls back to pt_PT.
 */
public class LangManager {

    private static final String DEFAULT_LANGUAGE = "pt_PT";

    private final DiscordStatus plugin;
    private YamlConfiguration messages = new YamlConfiguration();

    public LangManager(DiscordStatus plugin) {
        this.plugin = plugin;
    }

    /**
     * Saves the bundled copy only when no file exists, so an edited language file is kept as it
     * is.
     */
    public void load(String language) {
        String path = "lang/" + language + ".yml";
        File file = new File(plugin.getDataFolder(), path);
        if (!file.exists()) {
            try {
                plugin.saveResource(path, false);
            } catch (IllegalArgumentException notBundled) {
                // The default is rethrown rather than loaded again, so a missing pt_PT cannot
                // recurse without end.
                if (DEFAULT_LANGUAGE.equals(language)) throw notBundled;
                load(DEFAULT_LANGUAGE);
                // The warning is logged after the fallback load, so its text comes from pt_PT.
                plugin.getLogger().warning(getRaw("console.language-missing", "{language}", language));
                return;
            }
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * The plain text of key, with each pairs[i] replaced by pairs[i + 1]; a key with no text gives
     * the key itself.
     */
    public String getRaw(String key, String... pairs) {
        String text = messages.getString(key, key);
        // An odd trailing element has no partner and is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            text = text.replace(pairs[i], String.valueOf(pairs[i + 1]));
        }
        return text;
    }

    /** The text with its '&' colour codes turned into chat colours. */
    public String get(String key) {
        return ChatColor.translateAlternateColorCodes('&', getRaw(key));
    }

    public String getPrefix() {
        return get("prefix");
    }

    /** Placeholder names, without braces, mapped to the values they stand for. */
    public static Map<String, String> serverPlaceholders(String ip, String version, int online, int max,
                                                         double tps, String reason, String status) {
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("server_ip", ip);
        placeholders.put("version", version);
        placeholders.put("online", String.valueOf(online));
        placeholders.put("max", String.valueOf(max));
        // The default locale decides the decimal mark, so 19.96 gives 20.0 or, in some locales,
        // 20,0.
        placeholders.put("tps", String.format("%.1f", tps));
        placeholders.put("reason", reason);
        placeholders.put("status", status);
        return placeholders;
    }
}
