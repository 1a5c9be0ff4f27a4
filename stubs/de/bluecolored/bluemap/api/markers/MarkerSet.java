// Stand-in for the BlueMap API, which no registry serves: only the members that ValvoDex or the stand-in server call.
package de.bluecolored.bluemap.api.markers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MarkerSet {
    private final String label;
    private final boolean defaultHidden;
    private final Map<String, Marker> markers = new ConcurrentHashMap<>();

    public MarkerSet(String label, boolean defaultHidden) {
        this.label = label; this.defaultHidden = defaultHidden;
    }

    public String getLabel() { return label; }

    /** Markers by id, changed in place. */
    public Map<String, Marker> getMarkers() { return markers; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private String label;
        private Boolean defaultHidden;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder defaultHidden(Boolean defaultHidden) {
            this.defaultHidden = defaultHidden;
            return this;
        }

        public MarkerSet build() {
            return new MarkerSet(label, Boolean.TRUE.equals(defaultHidden));
        }
    }
}
