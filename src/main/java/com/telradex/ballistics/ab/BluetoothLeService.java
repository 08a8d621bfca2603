/*
 * Runs a bound Android service that owns one Bluetooth LE GATT connection to a rangefinder and
 * carries a colon-prefixed text protocol over it. Clients call initialize(), then
 * connect(address); connection and discovery events come back through mGattCallback and are
 * rebroadcast as intents. Received bytes from the RX buffer characteristic are filtered and
 * assembled into lines that go to DeviceData.parseRxData. Outgoing commands get a checksum from
 * appendCheckSum, are split into BLE_PACKET_SIZE chunks by serialSendMessage and
 * writeBleCharacteristic, and each write callback sends the next chunk. Most senders then block in
 * waitForAck, polling DeviceData.ack_received, so they must not run on the thread that delivers
 * GATT callbacks.
 */
package com.telradex.ballistics.ab;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import java.util.UUID;

public class BluetoothLeService extends Service
{
    private final static String TAG = BluetoothLeService.class.getSimpleName();
    private BluetoothAdapter bluetoothAdapter;
    private String bluetoothDeviceAddress;
    private BluetoothManager bluetoothManager;
    /**
     * Holds the live GATT client, or null once close() has run; writeBleCharacteristic,
     * setCharacteristicNotification and service discovery all go through this field rather than
     * the callback's gatt argument.
     */
    public BluetoothGatt bluetoothGatt;
    /**
     * Takes only the three STATE_ values below; connect() uses STATE_CONNECTING together with
     * isConnectingAuto to avoid opening a second GATT while an auto-reconnect is pending.
     */
    private int connectionState = STATE_DISCONNECTED;
    /**
     * True only between an auto-reconnect in connect() and the next close(), disconnect() or
     * manual connect().
     */
    public boolean isConnectingAuto = false;

    public final static String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
    public final static UUID UUID_CHAR_RX_BUF = UUID.fromString(GattAttributes.CHAR_RX_BUF);
    public final static String EXTRA_DATA = "EXTRA_DATA";
    /**
     * Accumulates one incoming line across notifications; it is static, so it survives a new
     * service instance and a reconnect.
     */
    private static String rxString = "";
    /**
     * The message being sent, with bytesToSend its length and bytesSent the count already handed
     * to writeCharacteristic; onCharacteristicWrite uses all three to pick the next slice.
     */
    private static byte[] txData;
    private static int bytesToSend;
    private static int bytesSent;
    /**
     * While true, serialSendMessage returns without sending, so a second message is dropped rather
     * than queued.
     */
    private static boolean btIsTransmitting = false;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    public static String rxStringRawCommunicationQueue = "";    // Holds raw RX comm data

    /**
     * Sends an intent whose action is one of the ACTION_ constants and which carries no extras.
     */
    private void broadcastUpdate(final String action)
    {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Handles a read or notified value: RX buffer bytes go to the line parser, and any other
     * characteristic produces only a placeholder broadcast.
     */
    private void broadcastUpdate(final BluetoothGattCharacteristic characteristic)
    {
        // Built up front but only sent from the else branch; RX data is never broadcast, it is
        // parsed in place.
        final Intent intent = new Intent(ACTION_DATA_AVAILABLE);

        if(characteristic == null)
        {
            return;
        }

        if(characteristic.getUuid().equals(UUID_CHAR_RX_BUF))
        {
            // Copies the value so later notifications reusing the characteristic cannot change the
            // bytes mid-loop.
            byte[] data = Arrays.copyOf(characteristic.getValue(), characteristic.getValue().length);
            for(byte byteChar : data)
            {
                // Assigned for every accepted or rejected byte, but always to the whole packet
                // decoded one byte per char, so it ends up holding the latest packet, not a
                // running queue.
                rxStringRawCommunicationQueue = new String(data, StandardCharsets.ISO_8859_1);

                // Check for correct characters
                if(Character.isAlphabetic(byteChar) ||
                   Character.isDigit(byteChar) ||
                   byteChar == 13 ||
                   byteChar == ':' ||
                   byteChar == '+' ||
                   byteChar == '-' ||
                   byteChar == ' ' ||
                   byteChar == ',' ||
                   byteChar == '.')
                {
                    // A colon restarts the line, so anything received before it, including a
                    // partial line, is discarded; e.g. "xx:AB" leaves rxString as ":AB".
                    if(byteChar == ':')
                    {
                        rxString = ":";
                    }
                    else if(byteChar == 13)
                    {
                        // Carriage return hands over the line but does not clear rxString; the
                        // next ':' does that, so bytes between a CR and the next colon extend the
                        // old line.
                        DeviceData.parseRxData(rxString);
                    }
                    else
                    {
                        // Appends the byte as a char; bytes outside the allowed set above, such as
                        // line feeds, are dropped silently.
                        rxString += String.format("%c", byteChar);
                    }
                }
            }
        }
        else
        {
            // Receivers see "D,----" in EXTRA_DATA for any characteristic other than the RX
            // buffer.
            intent.putExtra(EXTRA_DATA, "D,----");
            sendBroadcast(intent);
        }
    }

    /**
     * Lets same-process clients get the service object directly after bindService.
     */
    public class LocalBinder extends Binder
    {
        BluetoothLeService getService()
        {
            return BluetoothLeService.this;
        }
    }

    /**
     * Every bind returns the same LocalBinder instance created below.
     */
    @Override
    public IBinder onBind(Intent intent) { return binder; }

    /**
     * Unbinding closes the GATT client, so a later connect() starts a fresh connection.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        close();
        return super.onUnbind(intent);
    }

    private final IBinder binder = new LocalBinder();

    /**
     * Must succeed before connect(); the manager is looked up once and cached, while the adapter
     * is fetched again on each call.
     */
    public boolean initialize()
    {
        if(bluetoothManager == null)
        {
            bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            if(bluetoothManager == null)
            {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if(bluetoothAdapter == null)
        {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Returns true only for a new manual connection; the reconnect path also starts a connection
     * but reports false.
     */
    public boolean connect(final String address)
    {
        if(bluetoothAdapter == null)
        {
            Log.w(TAG, "BluetoothAdapter not initialized (connect)...");
            return false;
        }

        if(address == null)
        {
            Log.w(TAG, "Bluetooth address not specified...");
            return false;
        }

        // Check to see if this is an auto (re)connection
        if(address.equals(bluetoothDeviceAddress) && bluetoothGatt != null)
        {
            // Prevent a new GATT connection from being created if one has already been started automatically
            if(connectionState == STATE_CONNECTING && isConnectingAuto)
            {
                Log.d("BLE", "Connect: Auto-connect enabled... not manually trying to connect...");
                return false;
            }

            // close() also clears the Global connection flags and isConnectingAuto before the new
            // GATT is opened.
            close(); // Close the connection prior to creating a new one

            // At this point the service will automatically reconnect
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

            // API 26 and up also pins the 1M PHY, API 23 and up forces LE transport, and older
            // releases pass only autoConnect and the callback.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                bluetoothGatt = device.connectGatt(this, true, mGattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
                Log.d("BLE", "Connect: Android O method...");
            }
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                bluetoothGatt = device.connectGatt(this, true, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                Log.d("BLE", "Connect: Android M method...");
            }
            else
            {
                bluetoothGatt = device.connectGatt(this, true, mGattCallback);
                Log.d("BLE", "Connect: Old Android method... < Version M...");
            }

            // Marks this as an auto-reconnect so a repeat connect() for the same address returns
            // early instead of stacking GATT clients.
            connectionState = STATE_CONNECTING;
            isConnectingAuto = true;

            bluetoothDeviceAddress = address;
            // Callers must wait for ACTION_GATT_CONNECTED rather than rely on this result, since
            // autoConnect may complete much later.
            return false;
        }

        // If we get here then a manual connection is desired
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // getRemoteDevice throws IllegalArgumentException for a malformed address rather than
        // returning null, so this branch covers only a null return.
        if(device == null)
        {
            Log.d(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            bluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
            Log.d("BLE", "Connect: Android O method...");
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            bluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            Log.d("BLE", "Connect: Android M method...");
        }
        else
        {
            bluetoothGatt = device.connectGatt(this, false, mGattCallback);
            Log.d("BLE", "Connect: Old Android method... < Version M...");
        }

        // Address is saved only after the GATT is opened, so a later connect() with the same
        // address takes the reconnect branch.
        bluetoothDeviceAddress = address;
        connectionState = STATE_CONNECTING;
        isConnectingAuto = false;

        return true;
    }

    /**
     * Ends any connection and releases the GATT client; close() at the end runs on every path that
     * does not return early.
     */
    public void disconnect()
    {
        BluetoothLeService.this.isConnectingAuto = false;

        // When connected, waits half a second before checking the flag again and sending the
        // disconnect request.
        if(Global.btConnected)
            Global.sleep(500);

        if(Global.btConnected)
        {
            if(bluetoothAdapter == null)
            {
                Log.w(TAG, "BluetoothAdapter not initialized (disconnect)");
                return;
            }

            if(bluetoothGatt == null)
            {
                Log.w(TAG, "BluetoothAdapter not initialized (disconnect)");
                return;
            }

            // Asks the stack to drop the link; the GATT object is then released by close()
            // immediately after.
            bluetoothGatt.disconnect();
        }

        close();
    }

    /**
     * Safe to call repeatedly: with no GATT it returns without touching the Global flags.
     */
    public void close()
    {
        if(bluetoothGatt == null)
            return;

        bluetoothGatt.close();
        bluetoothGatt = null;
        isConnectingAuto = false;
        btIsTransmitting = false;   // no write callback comes for the chunks left

        Log.d("BLE", "BT Connection Closed...");
        // Resets the shared connection and unlock flags so other code sees the rangefinder as gone
        // even if no disconnect callback arrives.
        Global.btConnected = false;
        Global.btIsConnecting = false;
        Global.pairing_rangefinder_is_connected = false;
        Global.rangefinder_is_unlocked = false;
    }

    /**
     * Turns on local notification delivery and, for the RX buffer only, writes the client
     * configuration descriptor so the device starts notifying.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
    {
        if(bluetoothAdapter == null || bluetoothGatt == null)
        {
            Log.w(TAG, "BluetoothAdapter not initialized (set notifications)");
            return;
        }

        if(characteristic == null)
        {
            Log.w(TAG, "Null characteristic found");
            return;
        }

        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        try
        {
            // Enables RX notifications
            if(GattAttributes.UUID_CHAR_RX_BUF.equals(characteristic.getUuid()))
            {
                // A missing descriptor makes setValue throw NullPointerException, which the catch
                // below logs instead of crashing the caller.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                bluetoothGatt.writeDescriptor(descriptor);

            }
        }
        catch(NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    public List<BluetoothGattService> getSupportedGattServices()
    {
        if(bluetoothGatt == null)
            return null;

        return bluetoothGatt.getServices();
    }

    /**
     * The stack invokes these on a binder thread; any blocking here, such as the sleep before
     * discovery, holds back later callbacks.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        // Acts on newState only; the status code is not checked, so a connection failure reported
        // as disconnected is handled like a normal disconnect.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            String intentAction;

            try
            {
                if(newState == BluetoothProfile.STATE_CONNECTED)
                {
                    connectionState = STATE_CONNECTED;
                    intentAction = ACTION_GATT_CONNECTED;
                    broadcastUpdate(intentAction);
                    Log.i(TAG, "Connected to device... discovering services...");

                    // Delay a bit before starting service discovery
                    Global.sleep(1000);
                    // Uses the field, not gatt; if close() nulled it during the one-second sleep,
                    // the NullPointerException is caught below and discovery does not start.
                    Log.i(TAG, "--- Service Discovery --- " + bluetoothGatt.discoverServices());
                }
                else if(newState == BluetoothProfile.STATE_DISCONNECTED)
                {
                    // Global.btConnected is cleared here but never set in this callback; it is set
                    // elsewhere.
                    connectionState = STATE_DISCONNECTED;
                    intentAction = ACTION_GATT_DISCONNECTED;
                    Log.i(TAG, "Disconnected from device...");
                    Global.btConnected = false;

                    Global.rx_lrf_data_dump = false;

                    // Reset wind azimuth
                    DeviceData.wind_az = 0;
                    broadcastUpdate(intentAction);
                }
                else
                {
                    Log.i(TAG, "onConnectionStateChange: No state change detected");
                }
            }
            catch(NullPointerException e)
            {
                e.printStackTrace();
            }
        }

        // Only a successful discovery is announced; failures are just logged, so listeners waiting
        // for services get nothing.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
            else
            {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        // Failed reads are dropped without notice.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                broadcastUpdate(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            broadcastUpdate(characteristic);    // This is the receipt of new data
        }

        // Status is ignored: each completed write, failed or not, advances to the next chunk until
        // bytesSent reaches bytesToSend.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if(bytesSent < bytesToSend)
            {
                byte[] sendBytes;

                // The array is only used for its length; with a packet size of 20 and a 45-byte
                // message, slices are 20, 20 and 5 bytes.
                if(bytesToSend - bytesSent >= Global.BLE_PACKET_SIZE)
                {
                    sendBytes = new byte[Global.BLE_PACKET_SIZE];
                }
                else
                {
                    sendBytes = new byte[bytesToSend - bytesSent];
                }

                // Takes the slice from txData starting at bytesSent; writeBleCharacteristic
                // advances bytesSent when it issues the write.
                byte[] tempArray = Arrays.copyOfRange(txData, bytesSent, bytesSent + sendBytes.length);
                writeBleCharacteristic(tempArray);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
        {
            Log.i(TAG, "Reliable Write Called...");
        }
    };

    /**
     * Writes at most BLE_PACKET_SIZE bytes from the start of data; callers pass either the whole
     * message or its remaining slice.
     */
    public void writeBleCharacteristic(byte[] data)
    {
        byte[] sendBytes;

        if(data.length > Global.BLE_PACKET_SIZE)
        {
            sendBytes = Arrays.copyOfRange(data, 0, Global.BLE_PACKET_SIZE);
        }
        else
        {
            sendBytes = Arrays.copyOfRange(data, 0, data.length);
        }

        try
        {
            // A null bluetoothGatt throws here and is handled by the catch, which clears
            // btIsTransmitting.
            BluetoothGattService txService = bluetoothGatt.getService(GattAttributes.UUID_CHAR_RT_SER);

            if(txService == null)
            {
                Log.w(TAG, "Tx service not found!");
                return;
            }

            BluetoothGattCharacteristic txCharacteristic = txService.getCharacteristic(GattAttributes.UUID_CHAR_TX_BUF);

            if(txCharacteristic == null)
            {
                Log.d(TAG, "Tx characteristic not found!");
                return;
            }

            // Counted before the write is issued, so onCharacteristicWrite computes the next slice
            // from the already advanced offset.
            bytesSent += sendBytes.length;
            // Set while chunks of the message remain, so that serialSendMessage holds back the next
            // message
            btIsTransmitting = bytesSent < bytesToSend;
            txCharacteristic.setValue(sendBytes);
            // The write's own result is not checked; the next chunk depends on
            // onCharacteristicWrite being called.
            bluetoothGatt.writeCharacteristic(txCharacteristic);
        }
        catch(Exception e)
        {
            Log.w(TAG, "Tx failed", e);
            btIsTransmitting = false;
        }
    }

    /**
     * Starts sending one message and returns before it is delivered; later chunks go out from the
     * write callback.
     */
    public void serialSendMessage(byte[] message)
    {
        // A message offered while chunks remain is discarded, not queued, so callers that need it
        // sent must wait.
        if(BluetoothLeService.btIsTransmitting) return;

        // Only the size is logged; messages may carry pin codes and license keys
        Log.d("BLE", "TX: " + message.length + " bytes");

        // Resets the shared counters that onCharacteristicWrite reads, so no other message can be
        // in flight at this point.
        txData = message;
        bytesSent = 0;
        bytesToSend = message.length;
        writeBleCharacteristic(message);
    }

    /**
     * Picks a fresh two-digit pin, then repeats the unlock code and pin commands until an
     * acknowledgement follows the pin command.
     */
    public void sendRangefinderPinCode(String deviceName)
    {
        SecureRandom rand = new SecureRandom();
        Global.pin_code = rand.nextInt(89) + 10; // 10-98 range
        int count = 0;

        // Resend capability
        DeviceData.ack_received = false;

        // count runs 0 to 6 and breaks after the round at 6, so at most seven unlock and pin pairs
        // are sent.
        while(!DeviceData.ack_received)
        {
            Log.d("UNLOCK", "Device: " + Global.rangefinderName);

            // Locale "en" keeps the number in ASCII digits whatever the device locale is.
            String txCMD = String.format(new Locale("en"), ":DU,%d", createUnlockCode(deviceName));
            serialSendMessage(appendCheckSum(txCMD).getBytes());    // Unlock code for rangefinder...
            waitForAck();

            DeviceData.ack_received = false;
            txCMD = String.format(new Locale("en"), ":PN,%d", Global.pin_code);
            serialSendMessage(appendCheckSum(txCMD).getBytes());    // Pin code for unlocking rangefinder data dump
            waitForAck();

            if(count > 5) break;
            count++;
        }
    }

    public void sendDataDump()
    {
        sendDataDump(Global.rangefinderName);
    }

    /**
     * Unlocks the rangefinder with a code derived from its name, then sends the data dump request;
     * each step waits up to about 750 ms for an ack.
     */
    public void sendDataDump(String deviceName)
    {
        // Null or empty names send nothing.
        if(deviceName == null || deviceName.equals("")) return;

        DeviceData.ack_received = false;
        Log.d("UNLOCK", "Device: " + deviceName);
        String txCMD = String.format(new Locale("en"), ":DU,%d", createUnlockCode(deviceName));
        serialSendMessage(appendCheckSum(txCMD).getBytes());    // Unlock code for rangefinder...
        waitForAck();

        // With the checksum added this becomes ":DD,9C\r": ':' ^ 'D' ^ 'D' is 0x3A, then ^ 0x0D
        // gives 0x37 and ^ 0xAB gives 0x9C.
        txCMD = ":DD";
        txCMD = appendCheckSum(txCMD);
        DeviceData.ack_received = false;
        serialSendMessage(txCMD.getBytes());
        waitForAck();
    }

    /**
     * Sends the current ballistic profile and environment as one :BP command, a :BC table for
     * custom drag profiles, then the device settings.
     */
    public void syncApplicationData()
    {
        String dragModel_data = "00001";
        final String bc_fmt = "%1.3f";
        String bcV;

        // dc picks the drag model field: 0 and 1 send the profile BC, 2 to 9 send BC 1.000 with dc
        // zero-padded (7 gives "00007"), and any other value sends BC 1.000 with "00010".
        if(Global.curProfile.dc == 0)
        {
            // BC profile
            dragModel_data = "00000";
            bcV = String.format(new Locale("en"), bc_fmt, Global.curProfile.bc);
        }
        else if(Global.curProfile.dc == 1)
        {
            // Normal BC profile
            dragModel_data = "00001";
            bcV = String.format(new Locale("en"), bc_fmt, Global.curProfile.bc);
        }
        // Drag models 2-9 are sent with a BC of 1
        else if(Global.curProfile.dc >= 2 && Global.curProfile.dc <= 9)
        {
            bcV = String.format(new Locale("en"), bc_fmt, 1.0d);
            dragModel_data = String.format(new Locale("en"), "%05d", Global.curProfile.dc);
        }
        else
        {
            // Custom profile
            bcV = String.format(new Locale("en"), "%3.3f", 1.0d);
            dragModel_data = "00010";
        }

        // Locale "en" forces '.' as the decimal separator so the device can parse every number;
        // the zero height is negated and signed, so zh 2.5 goes out as "-02.5", and wd is scaled
        // by 30, so 3 becomes "90.00".
        String txCMD = String.format(new Locale("en"), ":BP," +
                        "%s,%s,%05.0f,%.3f,%.3f,%05.0f," +
                        "%05.0f,%.3f,%+.2f," +
                        "%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f," +
                        "%05d,%+05.1f,%+05.1f,%.3f,%.3f," +
                        "%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f",
                bcV,
                dragModel_data,
                Global.curProfile.bw,
                Global.curProfile.bd,
                Global.curProfile.bl,
                Global.curProfile.mv,
                Global.curProfile.zr,
                Global.curProfile.shi,
                Global.curProfile.bt,
                Global.curProfile.vl[0],
                Global.curProfile.dsf[0],
                Global.curProfile.vl[1],
                Global.curProfile.dsf[1],
                Global.curProfile.vl[2],
                Global.curProfile.dsf[2],
                Global.curProfile.vl[3],
                Global.curProfile.dsf[3],
                Global.curProfile.vl[4],
                Global.curProfile.dsf[4],
                Global.curProfile.vl[5],
                Global.curProfile.dsf[5],
                DeviceData.scope_units,
                -Global.curProfile.zh,
                Global.curProfile.zo,
                Global.curProfile.ssfV,
                Global.curProfile.ssfH,
                Preferences.temperature,
                Preferences.pressure,
                Preferences.humidity,
                Preferences.ws,
                Preferences.wd * 30.0,
                Preferences.azimuth,
                Preferences.latitude,
                Preferences.targetSpeed);

        txCMD = appendCheckSum(txCMD);
        DeviceData.ack_received = false;
        serialSendMessage(txCMD.getBytes());
        waitForAck();

        // Only dc of 10 or more sends the table; a negative dc gets "00010" in :BP but no :BC.
        if(Global.curProfile.dc >= 10)
        {
            // Sends the second column of the first 32 rows of the DC table, in row order.
            txCMD = String.format(new Locale("en"), ":BC," +
                            "%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f," +
                            "%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f," +
                            "%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f," +
                            "%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f",
                    // All custom data...
                    Global.curProfile.DC[0][1],
                    Global.curProfile.DC[1][1],
                    Global.curProfile.DC[2][1],
                    Global.curProfile.DC[3][1],
                    Global.curProfile.DC[4][1],
                    Global.curProfile.DC[5][1],
                    Global.curProfile.DC[6][1],
                    Global.curProfile.DC[7][1],
                    Global.curProfile.DC[8][1],
                    Global.curProfile.DC[9][1],
                    Global.curProfile.DC[10][1],
                    Global.curProfile.DC[11][1],
                    Global.curProfile.DC[12][1],
                    Global.curProfile.DC[13][1],
                    Global.curProfile.DC[14][1],
                    Global.curProfile.DC[15][1],
                    Global.curProfile.DC[16][1],
                    Global.curProfile.DC[17][1],
                    Global.curProfile.DC[18][1],
                    Global.curProfile.DC[19][1],
                    Global.curProfile.DC[20][1],
                    Global.curProfile.DC[21][1],
                    Global.curProfile.DC[22][1],
                    Global.curProfile.DC[23][1],
                    Global.curProfile.DC[24][1],
                    Global.curProfile.DC[25][1],
                    Global.curProfile.DC[26][1],
                    Global.curProfile.DC[27][1],
                    Global.curProfile.DC[28][1],
                    Global.curProfile.DC[29][1],
                    Global.curProfile.DC[30][1],
                    Global.curProfile.DC[31][1]);

            txCMD = appendCheckSum(txCMD);
            DeviceData.ack_received = false;
            serialSendMessage(txCMD.getBytes());
            waitForAck();
        }

        sendRangefinderSettings();
    }

    /**
     * Blocks the calling thread for at most 75 polls of 10 ms, about 750 ms, and returns the same
     * way on ack or timeout; callers read DeviceData.ack_received themselves if they care.
     */
    public void waitForAck()
    {
        // Delay here until ack is received
        for(int x = 0; x < 75; x++)
        {
            Global.sleep(10);
            // The flag is set outside this method; callers clear it before sending so an older ack
            // does not end the wait early.
            if(DeviceData.ack_received) break;
        }
    }

    // Named apart from Context.getDeviceId(), which the framework may call on this service
    public void requestDeviceId()
    {
        // :GI is sent with a trailing carriage return but no checksum, unlike the other commands
        // here.
        DeviceData.ack_received = false;
        serialSendMessage(":GI\r".getBytes());
        waitForAck();
    }

    public void sendLicenseKey(int key)
    {
        DeviceData.ack_received = false;
        Log.d("PROVISION", "Sending key...");
        // The carriage return is inside the checksummed text, so the frame ends ",XX\r" after a
        // "\r" that follows the key.
        serialSendMessage(appendCheckSum(String.format(":SK,%s\r", key)).getBytes());    // Send provisioning license
        waitForAck();
    }

    /**
     * XORs every character of the command, then 0x0D and 0xAB, and appends the result as ",XX\r"
     * in uppercase hex; the comma and trailing return are not included in the sum.
     */
    public static String appendCheckSum(String commandString)
    {
        int checkSum = 0;
        // Add a check sum right before returning the command to be sent out
        for(int x = 0; x < commandString.length(); x++)
        {
            checkSum = checkSum ^ commandString.charAt(x);
        }

        // Terminate the checksum calculation with a carriage return 0x0D = \r
        checkSum = checkSum ^ 13 ^ 0xAB;
        // %02X pads to at least two digits, so a sum of 0x0C prints as "0C".
        commandString = String.format("%s,%02X\r", commandString, checkSum);
        return commandString;
    }

    /**
     * Derives a non-negative unlock number from the device name by repeated mixing with int
     * arithmetic that may wrap; an empty name gives 0.
     */
    public int createUnlockCode(String deviceName)
    {
        int unlockCode = 0;
        // Loops over the char count but indexes these default-charset bytes, so a name with
        // multibyte characters uses only its first length bytes.
        byte[] nameArray = deviceName.getBytes();

        for(int x = 0; x < deviceName.length(); x++)
        {
            // Example for "A" (65): (0 + 65 + 0 + 11) * 19 = 1444 added to 0, then doubled to
            // 2888; Java's % keeps the sign, so a negative running value adds a negative term.
            unlockCode += (unlockCode + nameArray[x] + ((unlockCode % 7) * 9) + 11) * 19;
        }

        unlockCode *= 2;
        // Negates a negative result; 0 stays 0.
        return unlockCode > 0 ? unlockCode : unlockCode * -1;
    }

    /**
     * Builds the :BS settings command from DeviceData, sends it only when it differs from the last
     * one recorded, and persists preferences either way.
     */
    public void sendRangefinderSettings()
    {
        // Copies the user's range unit choice into DeviceData first so the command and later
        // parsing use the same value.
        DeviceData.range_units = Preferences.range_units;
        String settingString = String.format(new Locale("en"), "%s,%d,%d,%d,%d,%d,%d,%d,%d,%d",
                ":BS",
                DeviceData.device_type,
                DeviceData.range_mode,
                DeviceData.device_mode,
                DeviceData.range_units,
                DeviceData.scope_units,
                DeviceData.reticle_mode,
                0,
                0,
                0);

        settingString = appendCheckSum(settingString);
        // Compares whole strings including checksum, so any changed field triggers a resend;
        // last_setting_string must be non-null.
        if(!Global.last_setting_string.equals(settingString))
        {
            DeviceData.ack_received = false;
            serialSendMessage(settingString.getBytes());
            waitForAck();
        }

        // Recorded even when serialSendMessage dropped the command because a send was in progress
        // or no ack came, so an identical later call will not resend it.
        Global.last_setting_string = settingString;
        Preferences.saveSettings();
    }
}
