// Stand-in for the BlueMap API, which no registry serves: only the members that ValvoDex or the stand-in server call.
package de.bluecolored.bluemap.api.markers;

import com.flowpowered.math.vector.Vector3d;

/**
 * Label and position are final here, while BlueMap's own Marker also lets both be changed through
 * setters.
 */
public abstract class Marker {
    private final String label;
    private final Vector3d position;

    protected Marker(String label, Vector3d position) {
        this.label = label; this.position = position;
    }

    public String getLabel() { return label; }

    public Vector3d getPosition() { return position; }

    public abstract static class Builder<T extends Marker, B extends Marker.Builder<T, B>> {
        String label;
        Vector3d position = Vector3d.ZERO;

        @SuppressWarnings("unchecked")
        public B label(String label) {
            this.label = label;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B position(double x, double y, double z) {
            this.position = new Vector3d(x, y, z);
            return (B) this;
        }

        public abstract T build();
    }
}
