package com.telradex.ballistics.ab.Service;

import com.telradex.ballistics.ab.Model.SordDevice;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * The rangefinder models the app knows, by device type, and the names they advertise.
 */
public class DeviceService {
    /** Rangefinders advertise as "LRF-" and six digits, like Global.DEBUG_DEVICE_NAME. */
    private static final Pattern DEVICE_NAME = Pattern.compile("LRF-\\d{6}");

    // Type 0: scope units MIL (1) and MOA (2); device modes regular (1), AB inside (3) and AB
    // external (4); LRF modes 1 to 8; range modes 1 to 3; reticle modes 1 to 10; brightness
    // black (1) to 100% (5).
    private static final SordDevice[] DEVICES = {
            new SordDevice(Arrays.asList(1, 2), Arrays.asList(1, 3, 4), Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8),
                    Arrays.asList(1, 2, 3), Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), Arrays.asList(1, 2, 3, 4, 5))
    };

    public static SordDevice getDeviceByType(int type) {
        return type >= 0 && type < DEVICES.length ? DEVICES[type] : null;
    }

    public static boolean isValidDevice(String name) {
        return name != null && DEVICE_NAME.matcher(name).matches();
    }
}
