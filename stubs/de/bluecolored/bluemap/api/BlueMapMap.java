// Stand-in for the BlueMap API, which no registry serves: only the members that ValvoDex or the stand-in server call.
package de.bluecolored.bluemap.api;

import java.util.Map;

import de.bluecolored.bluemap.api.markers.MarkerSet;

public interface BlueMapMap {
    String getId();

    /** Marker sets by id, changed in place. */
    Map<String, MarkerSet> getMarkerSets();
}
