// Stand-in for a Bukkit server's scheduler: synchronous tasks run on the main thread's ticks,
// asynchronous ones are handed to worker threads when they fall due (as Bukkit does).
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {

    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;

    private class Task implements BukkitTask {

        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable runnable;
        final boolean sync;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
            this.nextRun = currentTick + Math.max(1, delay);
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        void execute() {
            try {
                runnable.run();
            } catch (Throwable e) {
                System.err.println("Task #" + id + " generated an exception");
                e.printStackTrace();
            }
        }
    }

    /**
     * The plugin is not checked: null, as the server's own console lines pass, or a disabled
     * plugin is accepted, where Bukkit throws.
     */
    private BukkitTask add(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        synchronized (tasks) {
            Task t = new Task(plugin, runnable, sync, delay, period);
            tasks.add(t);
            return t;
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return add(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, false, delay, period);
    }

    @Override
    public void cancelTask(int taskId) {
        synchronized (tasks) {
            for (Task t : tasks) {
                if (t.id == taskId) {
                    t.cancel();
                }
            }
        }
    }

    void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            for (Task t : tasks) {
                if (t.plugin == plugin) {
                    t.cancel();
                }
            }
        }
    }

    /** One tick of the main thread: runs the due synchronous tasks and starts the due asynchronous ones. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
                Task t = it.next();
                if (t.cancelled) {
                    it.remove();
                } else if (t.nextRun <= currentTick) {
                    due.add(t);
                    // A period of 0 runs once here, whereas Bukkit treats it as 1 and repeats the
                    // task every tick.
                    if (t.period > 0) {
                        t.nextRun = currentTick + t.period;
                    } else {
                        it.remove();
                    }
                }
            }
        }
        for (Task t : due) {
            if (t.cancelled) {
                continue;
            }
            if (t.sync) {
                t.execute();
            } else {
                workers.execute(t::execute);
            }
        }
    }
}
