// Stand-in for the BlueMap API, which no registry serves: only the members that ValvoDex or the stand-in server call.
package de.bluecolored.bluemap.api;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Present between BlueMap's own start-up, once its maps are loaded, and its shutdown. */
public abstract class BlueMapAPI {
    private static BlueMapAPI instance;
    private static final Collection<Consumer<BlueMapAPI>> ENABLE = new CopyOnWriteArrayList<>();
    private static final Collection<Consumer<BlueMapAPI>> DISABLE = new CopyOnWriteArrayList<>();

    public abstract Collection<BlueMapMap> getMaps();

    public static synchronized Optional<BlueMapAPI> getInstance() {
        return Optional.ofNullable(instance);
    }

    /** Runs the consumer on every enable, and at once when the API is already enabled. */
    public static synchronized void onEnable(Consumer<BlueMapAPI> consumer) {
        ENABLE.add(consumer);
        if (instance != null) consumer.accept(instance);
    }

    public static synchronized void onDisable(Consumer<BlueMapAPI> consumer) {
        DISABLE.add(consumer);
    }

    protected static synchronized boolean registerInstance(BlueMapAPI api) {
        if (instance != null) return false;
        instance = api;
        ENABLE.forEach(consumer -> consumer.accept(api));
        return true;
    }

    /** Also forgets the consumers: the plug-ins that registered them are unloaded with the server. */
    protected static synchronized boolean unregisterInstance(BlueMapAPI api) {
        if (instance != api) return false;
        DISABLE.forEach(consumer -> consumer.accept(api));
        instance = null;
        ENABLE.clear();
        DISABLE.clear();
        return true;
    }
}
