/*
 * Connects a Discord bot session for the plugin, keeps its presence in step with server state and
 * answers the /status slash command. start logs in on a background thread, waits for the session
 * to be ready, sets connected and registers the command. updatePresence and the announcement in
 * stop act only while jda is non-null and connected is true. stop posts a STOPPING lifecycle
 * message and changes status before calling shutdown, which closes the session and clears both
 * fields. Both fields are volatile because the async start thread writes them and scheduler
 * threads read them.
 */
package pt.henrique.discordStatus.discord;

import java.time.Duration;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import pt.henrique.discordStatus.DiscordStatus;
import pt.henrique.discordStatus.config.PluginConfig;
import pt.henrique.discordStatus.i18n.LangManager;
import pt.henrique.discordStatus.libs.jda.jda.api.JDA;
import pt.henrique.discordStatus.libs.jda.jda.api.JDABuilder;
import pt.henrique.discordStatus.libs.jda.jda.api.OnlineStatus;
import pt.henrique.discordStatus.libs.jda.jda.api.entities.Activity;
import pt.henrique.discordStatus.libs.jda.jda.api.entities.Message;
import pt.henrique.discordStatus.libs.jda.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import pt.henrique.discordStatus.libs.jda.jda.api.events.session.ReadyEvent;
import pt.henrique.discordStatus.libs.jda.jda.api.hooks.ListenerAdapter;
import pt.henrique.discordStatus.libs.jda.jda.api.interactions.commands.build.Commands;
import pt.henrique.discordStatus.libs.jda.jda.api.utils.messages.MessageRequest;

public class BotManager extends ListenerAdapter {

    private final DiscordStatus plugin;
    /**
     * Null until build returns in start, and null again after shutdown; callers such as the embed
     * manager check it before use.
     */
    private volatile JDA jda;
    /**
     * Set true only after awaitReady returns, so a session that is built but not yet ready counts
     * as disconnected.
     */
    private volatile boolean connected = false;

    public BotManager(DiscordStatus plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs the whole login on the common async pool so the caller is not blocked by awaitReady.
     * The returned future completes normally even when login fails, because exceptions are caught
     * and logged inside.
     */
    public CompletableFuture<Void> start(String token) {
        return CompletableFuture.runAsync(() -> {
            try {
                plugin.getLogger().info(plugin.getLangManager().getRaw("console.bot-starting"));

                // Turns off default mentions for messages sent through this library, so embeds and
                // replies do not ping users or roles unless a request allows it.
                MessageRequest.setDefaultMentions(EnumSet.noneOf(Message.MentionType.class));

                // Builds a light client with no gateway intents. Presence starts as idle with the
                // starting text until updatePresence sets the live one. Registering this object as
                // a listener routes onReady and slash command events here.
                jda = JDABuilder.createLight(token, Collections.emptyList())
                        .setStatus(OnlineStatus.IDLE)
                        .setActivity(Activity.playing(plugin.getLangManager().getRaw("discord.presence.starting")))
                        .addEventListeners(this)
                        .build();

                // Blocks this worker thread until the session is ready; a failure here lands in
                // the catch below.
                jda.awaitReady();
                connected = true;

                // Replaces the bot's global command list with just /status; queue sends the
                // request without waiting for the result.
                jda.updateCommands()
                        .addCommands(Commands.slash("status", "Show the Minecraft server status"))
                        .queue();

                plugin.getLogger().info(plugin.getLangManager().getRaw("console.bot-connected",
                        "{bot_name}", jda.getSelfUser().getName()));

            } catch (Exception e) {
                // Resets the flag in case the failure came after it was set, for example while
                // registering the command or logging the bot name.
                connected = false;
                plugin.getLogger().log(Level.SEVERE,
                        plugin.getLangManager().getRaw("console.bot-error", "{error}", e.getMessage()), e);
            }
        });
    }

    /**
     * The STOPPING announcement and the switch to do-not-disturb happen only while connected;
     * shutdown runs in every case.
     */
    public void stop() {
        if (jda != null && connected) {
            try {
                plugin.getEmbedManager().sendLifecycleMessage(LifecycleState.STOPPING, null);
                jda.getPresence().setStatus(OnlineStatus.DO_NOT_DISTURB);
                // Pauses 1.5 seconds so the queued lifecycle message and presence change have time
                // to go out before the session closes.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; shutdown still runs afterwards.
                Thread.currentThread().interrupt();
            }
        }
        shutdown();
    }

    /**
     * Gives the session up to five seconds to close cleanly, then forces it. A second call does
     * nothing because jda is then null.
     */
    public void shutdown() {
        if (jda != null) {
            try {
                jda.shutdown();
                if (!jda.awaitShutdown(Duration.ofSeconds(5))) {
                    jda.shutdownNow();
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and forces the close, since the graceful wait was
                // cut short.
                Thread.currentThread().interrupt();
                jda.shutdownNow();
            }

            connected = false;
            jda = null;
            plugin.getLogger().info(plugin.getLangManager().getRaw("console.bot-disconnected"));
        }
    }

    /**
     * Under maintenance the bot goes idle with the maintenance text. Otherwise it goes online, and
     * the configured template has each placeholder key, wrapped in braces, replaced by its value.
     * Reason and status are passed as empty strings.
     */
    public void updatePresence() {
        if (jda == null || !connected) return;

        PluginConfig config = plugin.getPluginConfig();
        LangManager lang = plugin.getLangManager();
        boolean maintenance = plugin.getMaintenanceProvider().isMaintenanceEnabled();

        String activityText;
        if (maintenance) {
            activityText = lang.getRaw("discord.presence.maintenance");
        } else {
            int online = plugin.getStatusCollector().getOnlinePlayers();
            int max = plugin.getStatusCollector().getMaxPlayers();
            double tps = plugin.getStatusCollector().getTps();

            activityText = config.getPresenceTemplate();
            Map<String, String> placeholders = LangManager.serverPlaceholders(
                    config.getServerIp(), plugin.getStatusCollector().getVersion(),
                    online, max, tps, "", "");
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                activityText = activityText.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }

        jda.getPresence().setPresence(
                maintenance ? OnlineStatus.IDLE : OnlineStatus.ONLINE,
                Activity.playing(activityText)
        );
    }

    @Override
    public void onReady(ReadyEvent event) {
        plugin.getLogger().info("Discord bot ready in " + event.getGuildTotalCount() + " guilds.");
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Only /status is handled; other command names are ignored.
        if ("status".equals(event.getName())) {
            plugin.getEmbedManager().sendStatusToInteraction(event);
        }
    }

    public JDA getJda() {
        return jda;
    }

    public boolean isConnected() {
        return connected;
    }
}
