package pt.henrique.discordStatus;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Starts the server stand-in in-process on a temporary folder with the plugin's classes, as the host does. */
abstract class StandIns {

    @TempDir
    File dir;
    StandInServer server;

    StandInServer startServer(File... otherPlugins) throws Exception {
        // A new server on this test's temporary folder, so one test's files never reach another.
        server = new StandInServer(dir);
        List<File> plugins = new ArrayList<>(List.of(otherPlugins));
        // The plugin's own classes are added after any other plugins given.
        plugins.add(new File("target/classes"));
        server.start(plugins);
        return server;
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    /** Writes a file of the server folder, such as plugins/DiscordStatus/config.yml. */
    void write(String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /** A language text as a sender sees it, colour codes left out. */
    static String text(String language, String key) {
        return YamlConfiguration.loadConfiguration(new File("src/main/resources/lang/" + language + ".yml"))
                .getString(key).replaceAll("&[0-9a-fk-or]", "");
    }

    /** Waits up to 15 s for a line holding each of parts to appear in lines, and gives the first such line. */
    static String await(List<String> lines, String... parts) throws InterruptedException {
        Predicate<String> match = line -> List.of(parts).stream().allMatch(line::contains);
        await(() -> lines.stream().anyMatch(match), "No line with " + List.of(parts) + " in " + lines);
        // Searched again after the wait, so it gives the first match in the list, not the line
        // that ended the wait.
        return lines.stream().filter(match).findFirst().orElseThrow();
    }

    /** Waits up to 15 s for condition to hold. */
    static void await(BooleanSupplier condition, String failure) throws InterruptedException {
        // 300 tries of 50 ms give the 15 s limit. The condition is checked once more before
        // failing.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        if (!condition.getAsBoolean()) fail(failure);
    }
}
