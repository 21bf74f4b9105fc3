/*
 * Process-wide singleton holding when a rate prompt was last shown and whether the app was rated.
 * isCooldownOver is true once COOLDOWN ms have passed since lastShown, and also at start, because
 * lastShown begins at 0.
 */
package com.pridatix.camera;

public class RateGate {

    private long lastShown;
    private boolean rated;
    private static final long COOLDOWN = 180000; // 3 minutes
    private static RateGate instance = null;

    private RateGate() {}

    public static RateGate getInstance() {

        if (instance == null) {
            instance = new RateGate();
        }
        return instance;
    }

    public void setLastShown(long lastShown) {
        this.lastShown = lastShown;
    }

    public void setRated(boolean rated) {
        this.rated = rated;
    }

    public boolean getRated() {
        return this.rated;
    }

    public boolean isCooldownOver() {
        long now = System.currentTimeMillis();
        return (now - lastShown) >= COOLDOWN;
    }
}
