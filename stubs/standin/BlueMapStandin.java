// Stand-in for the BlueMap plug-in, which no registry serves: one map for the world "world", its marker sets in
// memory, and the API enabled a few ticks after start-up, as the real plug-in enables it once its maps are loaded.
// Its command: "bluemap markers".
package standin;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.flowpowered.math.vector.Vector3d;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.markers.MarkerSet;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

final class BlueMapStandin extends JavaPlugin implements CommandExecutor {
    private final Api api = new Api();

    @Override public void onEnable() {
        getServer().getScheduler().runTaskLater(this, api::enable, 5);
    }

    @Override public void onDisable() {
        api.disable();
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1 || !args[0].equals("markers")) {
            sender.sendMessage("[BlueMap] Usage: bluemap markers");
            return true;
        }
        for (BlueMapMap map : api.getMaps()) {
            sender.sendMessage("[BlueMap] Map " + map.getId() + ": " + map.getMarkerSets().size() + " marker set(s)");
            map.getMarkerSets().forEach((setId, set) -> {
                sender.sendMessage("[BlueMap]   " + setId + " \"" + set.getLabel() + "\": " + set.getMarkers().size() + " marker(s)");
                set.getMarkers().forEach((id, marker) -> {
                    Vector3d at = marker.getPosition();
                    sender.sendMessage("[BlueMap]     " + id + " \"" + marker.getLabel() + "\" at " + at.getX() + ", " + at.getY() + ", " + at.getZ());
                });
            });
        }
        return true;
    }

    private static final class Api extends BlueMapAPI {
        private final Map<String, MarkerSet> markerSets = new ConcurrentHashMap<>();
        /**
         * This map answers only its id and marker sets, while BlueMap's maps also give their name
         * and world.
         */
        private final BlueMapMap world = new BlueMapMap() {
            @Override public String getId() { return "world"; }

            @Override public Map<String, MarkerSet> getMarkerSets() { return markerSets; }
        };

        @Override public Collection<BlueMapMap> getMaps() { return List.of(world); }

        void enable() { registerInstance(this); }

        void disable() { unregisterInstance(this); }
    }
}
