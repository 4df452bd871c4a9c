/*
 * Runs the plugin's lifetime. onEnable builds the config, language, status, maintenance and
 * Discord helpers, registers the listener and command, then starts the bot when a token is set.
 * startBot asks BotManager to connect; once that future completes with a connection, it sends
 * STARTING, starts maintenance polling on the main thread and starts the presence updater. READY
 * is sent once per start by whichever of onServerReady and the start callback first finds the
 * server loaded and the bot connected, using serverReady and readySent. reload stops the timers
 * and the bot, rereads config and language, and starts again; onDisable stops them.
 */
package pt.henrique.discordStatus;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

import pt.henrique.discordStatus.commands.DiscordStatusCommand;
import pt.henrique.discordStatus.config.PluginConfig;
import pt.henrique.discordStatus.discord.BotManager;
import pt.henrique.discordStatus.discord.LifecycleState;
import pt.henrique.discordStatus.discord.PresenceUpdater;
import pt.henrique.discordStatus.discord.StatusEmbedManager;
import pt.henrique.discordStatus.i18n.LangManager;
import pt.henrique.discordStatus.listeners.ServerLifecycleListener;
import pt.henrique.discordStatus.maintenance.MaintenanceStateProvider;
import pt.henrique.discordStatus.status.ServerStatusCollector;

public final class DiscordStatus extends JavaPlugin {

    private PluginConfig pluginConfig;
    private LangManager langManager;
    private BotManager botManager;
    private StatusEmbedManager embedManager;
    private PresenceUpdater presenceUpdater;
    private MaintenanceStateProvider maintenanceProvider;
    private ServerStatusCollector statusCollector;

    /**
     * Written by onServerReady and read in the bot start callback, which may run off the calling
     * thread; volatile keeps the flag visible there.
     */
    private volatile boolean serverReady = false;
    /**
     * Taken by whichever of onServerReady and the start callback sends READY first, so a server that
     * finishes loading as the bot connects gets one READY; cleared on each start.
     */
    private final AtomicBoolean readySent = new AtomicBoolean(false);
    /**
     * Stops startBot from beginning a second start while one is pending; it is cleared on every
     * early return and when the start future completes either way.
     */
    private boolean botStarting = false;

    @Override
    public void onEnable() {
        // Config must load first because the language code passed to LangManager comes from it.
        pluginConfig = new PluginConfig(this);
        langManager = new LangManager(this);
        langManager.load(pluginConfig.getLanguage());

        statusCollector = new ServerStatusCollector();
        maintenanceProvider = new MaintenanceStateProvider(this);
        botManager = new BotManager(this);
        embedManager = new StatusEmbedManager(this);
        presenceUpdater = new PresenceUpdater(this);

        // The listener and command are registered even when the plugin is unconfigured, so
        // /discordstatus reload can start the bot after config.yml is edited.
        getServer().getPluginManager().registerEvents(new ServerLifecycleListener(this), this);

        PluginCommand cmd = getCommand("discordstatus");
        if (cmd != null) {
            DiscordStatusCommand handler = new DiscordStatusCommand(this);
            cmd.setExecutor(handler);
            cmd.setTabCompleter(handler);
        }

        if (!pluginConfig.isConfigured()) {
            getLogger().warning("=================================================");
            getLogger().warning("  DiscordStatus is not configured!");
            getLogger().warning("");
            getLogger().warning("  Edit plugins/DiscordStatus/config.yml");
            getLogger().warning("  Set your bot token, guildId and channelId.");
            getLogger().warning("  Then run: /discordstatus reload");
            getLogger().warning("=================================================");
            getLogger().info(langManager.getRaw("console.enabled"));
            return;
        }

        startBot();
        getLogger().info(langManager.getRaw("console.enabled"));
    }

    @Override
    public void onDisable() {
        // Stop timers immediately
        if (maintenanceProvider != null) maintenanceProvider.stopPolling();
        if (presenceUpdater != null) presenceUpdater.stop();

        if (botManager != null) botManager.stop();

        if (langManager != null) {
            getLogger().info(langManager.getRaw("console.disabled"));
        }
    }

    /**
     * Records that the server has loaded; if the bot is not yet connected, only the flag is set
     * and the start callback sends READY later. Example: the bot connects first, so the callback
     * sees serverReady false and skips; this call then sees the connection and wins readySent.
     */
    public void onServerReady() {
        serverReady = true;
        if (botManager != null && botManager.isConnected() && readySent.compareAndSet(false, true)) {
            embedManager.sendLifecycleMessage(LifecycleState.READY, null);
            botManager.updatePresence();
            embedManager.updateStatusEmbed();
        }
    }

    public void reload() {
        if (maintenanceProvider != null) maintenanceProvider.stopPolling();
        if (presenceUpdater != null) presenceUpdater.stop();
        // Only a connected bot is shut down; a start that is still pending leaves botStarting set,
        // so the startBot call below returns at once.
        if (botManager != null && botManager.isConnected()) botManager.shutdown();

        pluginConfig.load();
        langManager.load(pluginConfig.getLanguage());

        getLogger().info(langManager.getRaw("console.reload-success"));

        if (pluginConfig.isConfigured()) {
            startBot();
        } else {
            getLogger().warning(langManager.getRaw("console.token-missing"));
        }
    }

    private void startBot() {
        if (botStarting) return;
        botStarting = true;

        String token = pluginConfig.getBotToken();
        if (token == null || token.isEmpty() || "YOUR_BOT_TOKEN_HERE".equals(token)) {
            getLogger().warning(langManager.getRaw("console.token-missing"));
            botStarting = false;
            return;
        }

        if (!pluginConfig.hasChannel()) {
            getLogger().warning(langManager.getRaw("console.channel-missing"));
            botStarting = false;
            return;
        }

        // Hands the stored status message ID to the embed manager before connecting.
        embedManager.initialize(pluginConfig.getStatusMessageId());
        readySent.set(false);

        botManager.start(token).thenRun(() -> {
            botStarting = false;
            // botStarting is already cleared at this point, so a start that ends without a
            // connection can be retried by a later reload.
            if (!botManager.isConnected()) return;

            embedManager.sendLifecycleMessage(LifecycleState.STARTING, null);

            // Maintenance setup runs on the main thread
            getServer().getScheduler().runTask(this, () -> {
                maintenanceProvider.initialize();
                maintenanceProvider.setChangeListener((enabled, reason) -> {
                    if (enabled) {
                        embedManager.sendLifecycleMessage(LifecycleState.MAINTENANCE_ON, reason);
                    } else {
                        embedManager.sendLifecycleMessage(LifecycleState.MAINTENANCE_OFF, null);
                    }
                    botManager.updatePresence();
                    embedManager.updateStatusEmbed();
                });
                // Intervals below 1 are raised to 1, so a configured 0 or -5 polls with 1.
                maintenanceProvider.startPolling(Math.max(1, pluginConfig.getMaintenancePollInterval()));
            });

            presenceUpdater.start();

            // If server already fired onServerReady before bot connected, send READY now, unless
            // onServerReady saw the connection and sent it
            if (serverReady && readySent.compareAndSet(false, true)) {
                embedManager.sendLifecycleMessage(LifecycleState.READY, null);
                botManager.updatePresence();
                embedManager.updateStatusEmbed();
            }
        }).exceptionally(ex -> {
            botStarting = false;
            getLogger().log(Level.SEVERE, "Failed to start Discord bot: " + ex.getMessage(), ex);
            return null;
        });
    }

    /**
     * These return null until onEnable has built the helpers.
     */
    public PluginConfig getPluginConfig() { return pluginConfig; }
    public LangManager getLangManager() { return langManager; }
    public BotManager getBotManager() { return botManager; }
    public StatusEmbedManager getEmbedManager() { return embedManager; }
    public PresenceUpdater getPresenceUpdater() { return presenceUpdater; }
    public MaintenanceStateProvider getMaintenanceProvider() { return maintenanceProvider; }
    public ServerStatusCollector getStatusCollector() { return statusCollector; }
}
