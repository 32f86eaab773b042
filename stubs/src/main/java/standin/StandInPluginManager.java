// Stand-in for a Bukkit server's plugin manager: plugin states, listeners and events by priority.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInPluginManager implements PluginManager {

    private final StandInScheduler scheduler;
    final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    private static class Handler {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final EventHandler info;

        Handler(Plugin plugin, Listener listener, Method method) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.info = method.getAnnotation(EventHandler.class);
        }
    }

    public StandInPluginManager(StandInScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned, and a disabled plugin may
        // register, whereas Bukkit also takes inherited public handlers and throws for a disabled
        // plugin.
        for (Method m : listener.getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.info.priority()));
    }

    @Override
    public void callEvent(Event event) {
        List<Handler> list;
        synchronized (this) {
            list = new ArrayList<>(handlers);
        }
        for (Handler h : list) {
            if (!h.plugin.isEnabled() || !h.method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            if (h.info.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                System.err.println("Could not pass event " + event.getEventName() + " to " + h.plugin.getName());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugin.isEnabled();
    }

    /** Calls onDisable once; an exception there is printed, as a server does. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            System.err.println("Error occurred while disabling " + plugin.getName());
            e.printStackTrace();
        }
        scheduler.cancelTasks(plugin);
        synchronized (this) {
            handlers.removeIf(h -> h.plugin == plugin);
        }
    }
}
