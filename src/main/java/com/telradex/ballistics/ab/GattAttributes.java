/*
 * Holds the GATT UUID strings used for Bluetooth LE, and parses three of them into UUID constants
 * once, at class load. CLIENT_CHARACTERISTIC_CONFIG stays a string only.
 */
package com.telradex.ballistics.ab;

import java.util.UUID;

public class GattAttributes {
    public static String CHAR_RT_SER = "49535343-FE7D-4AE5-8FA9-9FAFD205E455";
    public static String CHAR_RX_BUF = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static String CHAR_TX_BUF = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final UUID UUID_CHAR_RT_SER = UUID.fromString(CHAR_RT_SER);
    public static final UUID UUID_CHAR_RX_BUF = UUID.fromString(CHAR_RX_BUF);
    public static final UUID UUID_CHAR_TX_BUF = UUID.fromString(CHAR_TX_BUF);
}
