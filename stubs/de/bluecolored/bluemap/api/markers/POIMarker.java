// Stand-in for the BlueMap API, which no registry serves: only the members that ValvoDex or the stand-in server call.
package de.bluecolored.bluemap.api.markers;

import com.flowpowered.math.vector.Vector3d;

/** A point of interest: a labelled icon with an HTML detail shown on click. */
public class POIMarker extends Marker {
    private final String detail;

    public POIMarker(String label, Vector3d position, String detail) {
        super(label, position);
        this.detail = detail;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder extends Marker.Builder<POIMarker, Builder> {
        private String detail;

        public Builder detail(String detail) {
            this.detail = detail;
            return this;
        }

        @Override
        public POIMarker build() {
            return new POIMarker(label, position, detail);
        }
    }
}
