/*
 * Plugins are enabled in sorted jar-name order, and the depend, softdepend and loadbefore lists of
 * plugin.yml are not read, unlike Paper, which orders loading by those lists.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Stand-in for the Minecraft (Paper) server, which can't be had here. Run in a server folder, it
 * loads every plugins/*.jar by its plugin.yml, enables them, fires ServerLoadEvent, runs a main
 * thread of 20 ticks a second and reads console lines: stop, join NAME, quit NAME,
 * as NAME command..., tab command... and command lines run by the console.
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler {

    private static final long TICK_MILLIS = 50;

    /** Every line the server printed: log records and what senders were sent. */
    public final List<String> output = new CopyOnWriteArrayList<>();

    private final File folder;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final BlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final ScheduledExecutorService timers = Executors.newScheduledThreadPool(4, task -> {
        Thread thread = new Thread(task, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Sender console = new Sender("CONSOLE", true);
    private final long[] tickStarts = new long[100];
    private volatile boolean running = true;
    private volatile double tps = 20;
    private volatile double tickMillis;
    private Thread mainThread;

    public StandInServer(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) jars = new File[0];
        Arrays.sort(jars);
        StandInServer server = new StandInServer(new File("."));
        server.start(Arrays.asList(jars));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            if (!line.isBlank()) server.console(line.strip());
        }
        server.mainThread.join();
        System.exit(0);
    }

    /** Loads each plugin jar or class folder, enables them, fires ServerLoadEvent and starts the ticks. */
    public void start(List<File> pluginFiles) throws Exception {
        for (File file : pluginFiles) load(file);
        for (JavaPlugin plugin : plugins) {
            try {
                plugin.setEnabled(true);
            } catch (Throwable e) {
                print("[SEVERE] Error enabling " + plugin.getName() + ": " + e);
            }
        }
        ServerLoadEvent event = new ServerLoadEvent();
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
        print("Done! Type stop, join NAME, quit NAME, as NAME <command>, tab <command> or a command.");
        mainThread = new Thread(this::tickLoop, "Server thread");
        mainThread.start();
    }

    private void load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
        YamlConfiguration description = new YamlConfiguration();
        try (Reader reader = new InputStreamReader(loader.findResource("plugin.yml").openStream(), StandardCharsets.UTF_8)) {
            description.load(reader);
        }
        String name = description.getString("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + name), loader, logger(name));
        plugins.add(plugin);
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    private void tickLoop() {
        long next = System.nanoTime();
        for (long tick = 0; running; tick++) {
            long start = System.nanoTime();
            Runnable task;
            while ((task = mainQueue.poll()) != null) guarded(task).run();
            long oldest = tickStarts[(int) (tick % tickStarts.length)];
            tickStarts[(int) (tick % tickStarts.length)] = start;
            if (tick >= tickStarts.length) tps = tickStarts.length * 1e9 / (start - oldest);
            tickMillis = tickMillis * 0.95 + (System.nanoTime() - start) / 1e6 * 0.05;
            next = Math.max(next + TICK_MILLIS * 1_000_000, System.nanoTime());
            try {
                Thread.sleep((next - System.nanoTime()) / 1_000_000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs one console line on the main thread and returns once it has run. */
    public void console(String line) {
        CompletableFuture.runAsync(guarded(() -> handle(line)), mainQueue::add).join();
    }

    private void handle(String line) {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "stop" -> stop();
            case "join" -> {
                players.put(words[1], new Sender(words[1], false));
                print(words[1] + " joined the game");
            }
            case "quit" -> {
                players.remove(words[1]);
                print(words[1] + " left the game");
            }
            case "as" -> {
                Player player = players.get(words[1]);
                if (player == null) print("No player " + words[1] + " is online");
                else dispatch(player, words[2]);
            }
            case "tab" -> print(String.join(" ", complete(console, line.substring(4))));
            default -> dispatch(console, line);
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = command(words[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        try {
            // The boolean that onCommand returns is ignored and the command's permission is never
            // tested, unlike Bukkit, which sends the usage text when it is false and refuses
            // senders who lack the permission.
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable e) {
            print("[SEVERE] Command " + line + " failed: " + e);
        }
    }

    private List<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" +", -1);
        PluginCommand command = command(words[0]);
        if (command == null || command.getTabCompleter() == null) return Collections.emptyList();
        String[] args = words.length > 1 ? Arrays.copyOfRange(words, 1, words.length) : new String[]{""};
        return command.getTabCompleter().onTabComplete(sender, command, words[0], args);
    }

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label.toLowerCase());
            if (command != null && plugin.isEnabled()) return command;
        }
        return null;
    }

    /** Disables the plugins in reverse order, then ends the main thread and the timers. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            try {
                plugins.get(i).setEnabled(false);
            } catch (Throwable e) {
                print("[SEVERE] Error disabling " + plugins.get(i).getName() + ": " + e);
            }
        }
        running = false;
        timers.shutdownNow();
        print("Server stopped");
    }

    private void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    private Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable e) {
                print("[SEVERE] Task failed: " + e);
            }
        };
    }

    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return players.values(); }
    /**
     * Always 20 here, unlike Paper, which takes the player limit from the server settings.
     */
    @Override public int getMaxPlayers() { return 20; }
    /**
     * The same average over the last 100 ticks fills all three slots, unlike Paper, whose three
     * values average the last 1, 5 and 15 minutes; until 100 ticks have run it stays at 20.
     */
    @Override public double[] getTPS() { return new double[]{tps, tps, tps}; }
    @Override public String getMinecraftVersion() { return "1.21.4-standin"; }
    @Override public double getAverageTickTime() { return tickMillis; }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored, and a listener only ever gets the one ServerLoadEvent
        // fired in start, unlike Bukkit, which delivers every event its handlers take; a listener
        // registered after start gets nothing.
        listeners.add(listener);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        mainQueue.add(task);
        return () -> mainQueue.remove(task);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        Future<?> future = timers.schedule(guarded(task), delay * TICK_MILLIS, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        Future<?> future = timers.scheduleAtFixedRate(guarded(task), delay * TICK_MILLIS, period * TICK_MILLIS,
                TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    /** The console, which holds every permission, or a player, who is not an operator and holds none. */
    private final class Sender implements Player {
        private final String name;
        private final boolean isConsole;

        Sender(String name, boolean isConsole) {
            this.name = name;
            this.isConsole = isConsole;
        }

        @Override public void sendMessage(String message) {
            String text = message.replaceAll("\u00A7[0-9a-fk-or]", "");
            print(isConsole ? text : "[to " + name + "] " + text);
        }
        /**
         * A player holds no permission at all, unlike Bukkit, where everyone holds the permissions
         * whose plugin.yml default is true.
         */
        @Override public boolean hasPermission(String permission) { return isConsole; }
        @Override public String getName() { return name; }
    }
}
