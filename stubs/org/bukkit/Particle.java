// Stand-in for the Paper API, which no registry serves: only the members that ValvoDex or the stand-in server call.
package org.bukkit;

public enum Particle {
    DUST, HEART, LARGE_SMOKE;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color; this.size = size;
        }
    }
}
