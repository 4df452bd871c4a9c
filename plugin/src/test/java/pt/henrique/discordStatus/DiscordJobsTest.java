/*
 * Runs the plugin end to end and checks its Discord jobs by waiting, through await, for lines in
 * discord.output and server.output. One DiscordStandIn, opened with token bot-token, guild 300 and
 * channel 400, serves every test of the class, the Maintenance ones included. Its output is
 * cleared before each test, while each test starts its own server on its own temporary folder.
 * Expected texts come from the bundled language files through text(), so they follow edits to
 * pt_PT.yml. Literal parts such as "Server Status" are written out in the tests and must be
 * changed by hand.
 */
package pt.henrique.discordStatus;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import standin.discord.DiscordStandIn;

/** The bot's jobs through the server stand-in and the Discord stand-in. */
class DiscordJobsTest extends StandIns {

    static DiscordStandIn discord;

    @BeforeAll
    static void startDiscord() throws Exception {
        // These values must match what configure writes; the tests that write wrong-token or an
        // empty channel check what happens when they differ.
        discord = new DiscordStandIn("bot-token", "300", "400");
    }

    @AfterAll
    static void stopDiscord() throws Exception {
        discord.stop();
    }

    @BeforeEach
    void clearDiscord() {
        // await gives the first matching line, so lines left by an earlier test would match too
        // early; clearing keeps each test to its own lines.
        discord.output.clear();
    }

    /** Writes config.yml with the stand-in's token, guild and channel, then the given top-level sections. */
    void configure(String token, String channelId, String sections) throws Exception {
        // sections is appended unchanged after the bot block, so it must be top-level YAML that
        // ends with a newline; an empty string adds nothing.
        write("plugins/DiscordStatus/config.yml", "bot:\n  token: \"" + token + "\"\n  guildId: \"300\"\n"
                + "  channelId: \"" + channelId + "\"\n" + sections);
    }

    void startConnected(String sections, File... otherPlugins) throws Exception {
        configure("bot-token", "400", sections);
        startServer(otherPlugins);
        // Returning only after the connected line, with StatusBot put in for {bot_name}, keeps
        // tests from checking Discord output before the login is done.
        await(server.output, text("pt_PT", "console.bot-connected").replace("{bot_name}", "StatusBot"));
    }

    String storedMessageId() {
        // Read from disk on each call, so a supplier given to await sees the plugin's later
        // writes; until data.yml holds the key this gives null.
        return YamlConfiguration.loadConfiguration(new File(dir, "plugins/DiscordStatus/data.yml")).getString("statusMessageId");
    }

    @Test
    void connectSendsStartingThenReadyAndRegistersStatusCommand() throws Exception {
        startConnected("");
        await(discord.output, "presence: idle, playing " + text("pt_PT", "discord.presence.starting"));
        await(discord.output, "command registered: /status");
        // The index of the line await returns is its place in the output, so the ready line can be
        // checked to come after it.
        int starting = discord.output.indexOf(await(discord.output, "posted: " + text("pt_PT", "discord.lifecycle.starting.title")));
        String ready = await(discord.output, "posted: " + text("pt_PT", "discord.lifecycle.ready.title"), "play.example.com", "#00FF00");
        assertTrue(discord.output.indexOf(ready) > starting);
        await(discord.output, "presence: online, playing with 0/20 players");
    }

    @Test
    void refusedTokenLogsErrorAndLeavesBotDisconnected() throws Exception {
        configure("wrong-token", "400", "");
        startServer();
        // Replacing {error} with nothing leaves only the fixed part of the message, so whatever
        // error text follows it still matches.
        await(server.output, "[SEVERE]", text("pt_PT", "console.bot-error").replace("{error}", ""));
        server.console("discordstatus status");
        await(server.output, text("pt_PT", "commands.bot-not-connected"));
    }

    @Test
    void missingChannelLogsAndStartsNoBot() throws Exception {
        configure("bot-token", "", "");
        startServer();
        await(server.output, text("pt_PT", "console.channel-missing"));
        // Checked once, right after the channel-missing line, so it covers only the time up to
        // then.
        assertFalse(discord.output.contains("login: bot StatusBot"));
    }

    @Test
    void statusEmbedIsPostedThenEditedAndReusedAfterRestart() throws Exception {
        startConnected("");
        // The second space-separated word of the matched line is taken as the message id; the
        // other parts pin the default embed's count, TPS, version, address and colour.
        String id = await(discord.output, "posted: Server Status", "Jogadores: 0/20", "TPS: ", "1.21.4-standin",
                "IP: `play.example.com`", "#00FF00").split(" ")[1];
        await(() -> id.equals(storedMessageId()), "data.yml does not hold " + id);
        server.console("join Alex");
        server.console("discordstatus status");
        await(server.output, text("pt_PT", "commands.status-sent"));
        // After Alex joins, the same message is edited to 1/20 instead of a new one being posted.
        await(discord.output, "message " + id + " edited", "Jogadores: 1/20");

        server.stop();
        discord.output.clear();
        // The new server uses the same folder and its data.yml, so its first update edits the
        // stored message rather than posting.
        startServer();
        await(discord.output, "message " + id + " edited");

        // With the message gone, the next update reports it not found, posts a new message with
        // another id and stores that id.
        discord.deleteMessage(id);
        server.console("discordstatus status");
        await(discord.output, "message " + id + " not found");
        String reposted = await(discord.output, "posted: Server Status").split(" ")[1];
        assertNotEquals(id, reposted);
        await(() -> reposted.equals(storedMessageId()), "data.yml does not hold " + reposted);
        server.console("discordstatus status");
        await(discord.output, "message " + reposted + " edited");
    }

    @Test
    void deleteAndRepostModeDeletesTheOldMessage() throws Exception {
        startConnected("statusMessage:\n  mode: DELETE_AND_REPOST\n");
        String first = await(discord.output, "posted: Server Status").split(" ")[1];
        // Cleared so the deleted and posted lines awaited next come from a later update, not from
        // the first post.
        discord.output.clear();
        // The intervals.embed timer runs the next update.
        await(discord.output, "message " + first + " deleted");
        await(discord.output, "posted: Server Status");
    }

    @Test
    void templatesAndEmbedSettingsReplaceDefaults() throws Exception {
        // showTps false drops the TPS line, embed.title and embed.footer take the same
        // placeholders, and templates.ready replaces the ready message's title, description and
        // colour.
        startConnected("features:\n  showTps: false\nembed:\n  title: \"{online}/{max} on {server_ip}\"\n"
                + "  footer: \"v{version}\"\ntemplates:\n  ready:\n    title: Up\n"
                + "    description: \"Join {server_ip}\"\n    color: \"#123456\"\n");
        await(discord.output, "posted: Up | Join play.example.com | #123456");
        String embed = await(discord.output, "posted: 0/20 on play.example.com", "footer: v1.21.4-standin");
        assertFalse(embed.contains("TPS"));
    }

    @Test
    void lifecycleMessagesCanBeTurnedOff() throws Exception {
        startConnected("features:\n  lifecycleMessages: false\n");
        await(discord.output, "posted: Server Status");
        server.console("discordstatus test");
        await(server.output, text("pt_PT", "commands.test-sent"));
        // Checked once after test-sent appears: with lifecycle messages off, not even the test
        // subcommand has posted the ready title.
        assertFalse(discord.output.stream().anyMatch(line -> line.contains(text("pt_PT", "discord.lifecycle.ready.title"))));
    }

    @Test
    void testCommandSendsReadyAndSlashStatusGetsTheEmbed() throws Exception {
        startConnected("");
        await(discord.output, "posted: " + text("pt_PT", "discord.lifecycle.ready.title"));
        // Cleared so the ready title awaited next can only come from the test subcommand.
        discord.output.clear();
        server.console("discordstatus test");
        await(discord.output, "posted: " + text("pt_PT", "discord.lifecycle.ready.title"));
        discord.sendStatusCommand();
        await(discord.output, "reply to /status: Server Status", "Jogadores: 0/20");
    }

    @Test
    void stopSendsStoppingAndDoNotDisturb() throws Exception {
        startConnected("");
        await(discord.output, "posted: " + text("pt_PT", "discord.lifecycle.ready.title"));
        server.console("stop");
        int stopping = discord.output.indexOf(await(discord.output, "posted: " + text("pt_PT", "discord.lifecycle.stopping.title")));
        // Do-not-disturb must appear after the stopping message; the gateway close is only checked
        // to appear.
        assertTrue(discord.output.indexOf(await(discord.output, "presence: dnd")) > stopping);
        await(discord.output, "gateway closed");
    }

    /** Maintenance detection: through MaintenancePlugin, its state.yml, or neither. */
    @Nested
    class Maintenance {

        /**
         * A maintenancePoll of 1 lets polled maintenance changes show up within await's 15 s wait.
         */
        static final String POLL = "intervals:\n  maintenancePoll: 1\n";

        @Test
        void reflectionOnMaintenancePluginSendsChangesToDiscord() throws Exception {
            // Loading the MaintenancePlugin class folder beside DiscordStatus makes the plugin
            // read maintenance through reflection, which it logs.
            startConnected(POLL, new File("../stubs/maintenance-plugin/target/classes"));
            await(server.output, text("pt_PT", "console.maintenance-reflection"));
            // Words after on become the reason, shown in both the maintenance-on message and the
            // status embed.
            server.console("maintenance on Updating the map");
            await(discord.output, "posted: " + text("pt_PT", "discord.lifecycle.maintenance-on.title"),
                    "Updating the map", "#FF8C00");
            await(discord.output, "presence: idle, playing " + text("pt_PT", "discord.presence.maintenance"));
            await(discord.output, "Server Status", "Estado: Em manutenção", "Manutenção: \u2714",
                    "Motivo: Updating the map", "#FF8C00");
            server.console("maintenance off");
            await(discord.output, "posted: " + text("pt_PT", "discord.lifecycle.maintenance-off.title"));
            await(discord.output, "presence: online");
        }

        @Test
        void stateFileWithoutReasonShowsNoReasonText() throws Exception {
            // state.yml must exist before start for the plugin to pick it; false keeps the first
            // state off.
            write("plugins/MaintenancePlugin/state.yml", "maintenance: false\n");
            startConnected(POLL);
            await(server.output, text("pt_PT", "console.maintenance-file"));
            write("plugins/MaintenancePlugin/state.yml", "maintenance: true\n");
            await(discord.output, "posted: " + text("pt_PT", "discord.lifecycle.maintenance-on.title"));
            await(discord.output, "presence: idle");
            // With no reason key in state.yml, the embed falls back to the value-no-reason text.
            await(discord.output, "Server Status", "Motivo: " + text("pt_PT", "discord.embed.value-no-reason"), "#FF8C00");
        }

        @Test
        void withNeitherTheEmbedNeverShowsMaintenance() throws Exception {
            startConnected(POLL);
            await(server.output, text("pt_PT", "console.maintenance-none"));
            write("plugins/MaintenancePlugin/state.yml", "maintenance: true\n");
            // The pause lets a poll pass after state.yml appears, showing the file is not picked
            // up later; the status subcommand then forces an edit to inspect.
            Thread.sleep(1500);
            server.console("discordstatus status");
            String embed = await(discord.output, "edited: Server Status");
            assertTrue(embed.contains("Estado: Online") && !embed.contains("Manutenção"));
        }
    }
}
