package com.telradex.ballistics.ab.Model;

import java.util.List;

/**
 * A rangefinder model and the values each of its settings cycles through, as the codes that
 * Preferences names and Settings has labels for.
 */
public class SordDevice {
    private final List<Integer> scopeUnits;
    private final List<Integer> deviceModes;
    private final List<Integer> lrfModes;
    private final List<Integer> rangeModes;
    private final List<Integer> reticleModes;
    public final List<Integer> brightnessSettings;

    public SordDevice(List<Integer> scopeUnits, List<Integer> deviceModes, List<Integer> lrfModes,
                      List<Integer> rangeModes, List<Integer> reticleModes, List<Integer> brightnessSettings) {
        this.scopeUnits = scopeUnits;
        this.deviceModes = deviceModes;
        this.lrfModes = lrfModes;
        this.rangeModes = rangeModes;
        this.reticleModes = reticleModes;
        this.brightnessSettings = brightnessSettings;
    }

    /**
     * The value after current in the cycle, wrapping to the first; a value outside the cycle
     * gives the first.
     */
    private static int next(List<Integer> values, int current) {
        return values.get((values.indexOf(current) + 1) % values.size());
    }

    public int getNextScopeUnit(int current) {
        return next(scopeUnits, current);
    }

    public int getNextDeviceMode(int current) {
        return next(deviceModes, current);
    }

    public int getNextLRFMode(int current) {
        return next(lrfModes, current);
    }

    public int getNextRangeMode(int current) {
        return next(rangeModes, current);
    }

    public int getNextReticleMode(int current) {
        return next(reticleModes, current);
    }

    public int getNextBrightness(int current) {
        return next(brightnessSettings, current);
    }
}
