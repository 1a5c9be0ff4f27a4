// Stand-in for a Paper server's scheduler, which no registry serves: sync tasks run on the console's thread as
// ticks advance, async ones on a worker thread; timers repeat until cancelled.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandinScheduler implements BukkitScheduler {
    private final StandinServer server;
    private final List<Task> tasks = new ArrayList<>();
    /**
     * One worker thread runs async tasks one at a time and in order; Bukkit runs them on a pool,
     * side by side.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Async worker");
        thread.setDaemon(true);
        return thread;
    });
    private volatile int tick;

    StandinScheduler(StandinServer server) {
        this.server = server;
    }

    private final class Task implements BukkitTask {
        private final Plugin owner;
        private final Consumer<? super BukkitTask> body;
        private final boolean async;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        Task(Plugin owner, Consumer<? super BukkitTask> body, boolean async, long period) {
            this.owner = owner; this.body = body; this.async = async; this.period = period;
        }

        void run() {
            if (cancelled) return;
            try {
                body.accept(this);
            } catch (RuntimeException e) {
                server.print("[WARNING] [" + owner.getName() + "] A task generated an exception: " + e);
                e.printStackTrace();
            }
        }

        @Override public boolean isCancelled() { return cancelled; }

        @Override public void cancel() { cancelled = true; }
    }

    /** A delay below one tick runs on the next tick; a period of 0 runs once. */
    private Task schedule(Plugin owner, Consumer<? super BukkitTask> body, boolean async, long delay, long period) {
        Task task = new Task(owner, body, async, period);
        synchronized (tasks) {
            task.due = tick + Math.max(delay, 1);
            tasks.add(task);
        }
        return task;
    }

    int currentTick() { return tick; }

    /** One server tick: due sync tasks run here, due async ones go to the worker. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            tick++;
            tasks.removeIf(task -> task.cancelled);
            for (Task task : tasks) if (task.due <= tick) due.add(task);
            for (Task task : due) {
                if (task.period > 0) task.due += task.period;
                else tasks.remove(task);
            }
        }
        for (Task task : due) {
            if (task.async) worker.execute(task::run);
            else task.run();
        }
        // Each tick here waits for the worker to go idle; Paper's main thread never waits for
        // async tasks.
        drain();
    }

    /** Waits until the worker has run all that was handed to it so far. */
    void drain() {
        try {
            worker.submit(() -> {}).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    void cancelTasks(Plugin owner) {
        synchronized (tasks) {
            tasks.forEach(task -> { if (task.owner == owner) task.cancel(); });
        }
    }

    void shutdown() {
        drain();
        worker.shutdownNow();
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, t -> task.run(), false, 0, 0);
    }

    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, t -> task.run(), false, delay, 0);
    }

    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of 0 or below repeats every tick; Bukkit runs a negative period once.
        return schedule(plugin, t -> task.run(), false, delay, Math.max(period, 1));
    }

    @Override public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        schedule(plugin, task, false, delay, Math.max(period, 1));
    }

    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        // This task is started at once and kept in no list, so cancelTasks cannot reach it, unlike
        // Bukkit's.
        Task task = new Task(plugin, t -> runnable.run(), true, 0);
        worker.execute(task::run);
        return task;
    }

    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, t -> task.run(), true, delay, Math.max(period, 1));
    }

    @Override public void runTaskTimerAsynchronously(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        schedule(plugin, task, true, delay, Math.max(period, 1));
    }
}
