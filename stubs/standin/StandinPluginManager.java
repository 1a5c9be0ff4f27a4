// Stand-in for a Paper server's plug-in manager, which no registry serves: plug-ins by name, and @EventHandler
// methods called in priority order, registration order within one priority.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class StandinPluginManager implements PluginManager {
    private final StandinServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Set<Plugin> enabled = ConcurrentHashMap.newKeySet();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Plugin owner, Listener listener, Method method, EventHandler info) {}

    StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    @Override public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    @Override public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    @Override public void enablePlugin(Plugin plugin) {
        if (!plugins.contains(plugin)) plugins.add(plugin);
        if (!enabled.add(plugin)) return;
        server.print("[Server] Enabling " + plugin.getName());
        plugin.onEnable();
    }

    /** Its listeners and tasks go with it. */
    @Override public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) return;
        server.print("[Server] Disabling " + plugin.getName());
        plugin.onDisable();
        handlers.removeIf(handler -> handler.owner == plugin);
        server.scheduler.cancelTasks(plugin);
    }

    /** The plug-ins that loaded last go first. */
    void disableAll() {
        List<Plugin> order = new ArrayList<>(plugins);
        for (int i = order.size() - 1; i >= 0; i--) disablePlugin(order.get(i));
    }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a private or protected @EventHandler is skipped;
        // Bukkit also reads the class's declared methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, info));
        }
        handlers.sort(Comparator.comparing(handler -> handler.info.priority()));
    }

    @Override public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            if (handler.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                server.print("[SEVERE] Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.owner.getName() + ": " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
