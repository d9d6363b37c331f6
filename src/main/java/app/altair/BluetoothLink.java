/*
 * Keeps one Bluetooth RFCOMM link to a device chosen by address and passes its incoming bytes to
 * registered listeners. connect() checks the adapter, then connectTo() tears down any old link
 * with reset() and starts a ConnectThread. When that thread's socket connects, connected() hands
 * the socket to a ConnectedThread, which reads in a loop until the stream ends, a read fails or
 * the stored address changes. The static state field moves from 2 to 3 while connecting, then to 4
 * and 0 on teardown, and each change goes through setState(), which calls the state listeners. The
 * static write methods read state and the current ConnectedThread under a separate static lock and
 * send only while state is 3.
 */
package app.altair;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * This class does all the work for setting up and managing Bluetooth
 * connections with other devices. It has a thread for connecting with a
 * device, and a thread for performing data transmissions when connected.
 */
public class BluetoothLink {
    public static BluetoothClass.Device deviceClass;

    /**
     * Receives each value passed to setState(), on whichever thread made the change.
     */
    public interface VarioListener {
        public void onStateChanged(int state);
    }

    /**
     * Receives the reader thread's shared buffer and the count read; only the first n bytes are
     * valid, and the next read overwrites the array.
     */
    public interface DataListener {
        public void onData(byte[] bytes, int n);
    }

    /**
     * Static so the write methods and status queries can reach the current connection without an
     * instance; it is replaced or cleared only inside connected(), connectTo() and reset().
     */
    private static ConnectedThread connectedThread;
    private static BluetoothAdapter adapter;
    private static Handler handler;
    /**
     * Non-null only while an outgoing attempt is pending; ConnectThread clears it under the
     * instance lock once its socket connects.
     */
    private ConnectThread connectThread;
    // 0: none, 2: connecting, 3: connected, 4: shutting down
    public static int state;
    /**
     * Updated on connect(), on a successful connection and on each read that returns bytes;
     * getLastActivity() reads it.
     */
    long lastActivity = System.currentTimeMillis();
    /**
     * Both listener lists are locked on themselves while changed or iterated, so callbacks run
     * with the list locked and registration from other threads waits for them.
     */
    static List<VarioListener> stateListeners = new LinkedList<VarioListener>();
    static List<DataListener> dataListeners = new LinkedList<DataListener>();
    /**
     * The address currently wanted; ConnectedThread compares it with the address it started with
     * and ends the link when they differ.
     */
    private static String deviceAddress;

    /**
     * This thread runs during a connection with a remote device. It handles all
     * incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream input;
        private final OutputStream output;
        private final String address;
        private byte[] buffer;
        private BluetoothDevice device;

        /**
         * Captures deviceAddress at construction so run() can notice a later change of target. If
         * the socket is null or getting its streams throws, both streams stay null, readLoop()
         * then returns false at once, and the write methods do nothing.
         */
        public ConnectedThread(BluetoothSocket mmSocket, BluetoothDevice dev) {
            log("connecting");
            address = deviceAddress;
            // One 2048-byte buffer is reused for every read and handed to listeners as is.
            this.buffer = new byte[2048];
            this.socket = mmSocket;
            this.device = dev;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                if (socket != null) {
                    tmpIn = socket.getInputStream();
                    tmpOut = socket.getOutputStream();
                    log("connected ok");
                }
            } catch (IOException e) {
                Log.e("Printer Service", "temp sockets not created", e);
            }
            input = tmpIn;
            output = tmpOut;
        }

        /**
         * Does one blocking read and passes the result to every data listener. Returns false when
         * there is no stream, the stream has ended or the read throws, which ends run().
         */
        private boolean readLoop(InputStream stream) {
            if (stream == null)
                return false;
            try {
                int n = stream.read(buffer);
                if (n < 0)
                    return false;
                // Only a read that returned bytes counts as activity.
                if (n > 0)
                    lastActivity = System.currentTimeMillis();
                // Listeners are called even for a zero-byte read, with n equal to 0.
                synchronized (dataListeners) {
                    for (DataListener l : dataListeners) {
                        l.onData(buffer, n);
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Closing the socket unblocks a read pending in run(), so the thread leaves its loop. Each
         * close is tried separately so that one failure does not skip the others.
         */
        public void cancel() {
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                Log.e("PrinterService", "close() of connect socket failed", e);
                e.printStackTrace();
            }
            if (input != null)
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (output != null)
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        public void run() {
            try {
                while (readLoop(input)) {
                    // A changed or cleared deviceAddress ends this connection. reset() runs only
                    // if this thread is still the current one, checked under the instance lock so
                    // that a newer connection is not torn down.
                    if (deviceAddress == null || !deviceAddress.equals(address)) {
                        synchronized (BluetoothLink.this) {
                            if (connectedThread == this)
                                reset();
                        }
                        return;
                    }
                    // Each loop waits at least 50 ms, so listeners are called at most about 20
                    // times a second, with up to 2048 bytes each time.
                    Thread.sleep(50);
                }
                // Reached when the stream ends or a read fails. State goes to 0 here, then
                // connectionLost() resets, which reports 4 and 0 again. A thread cancelled for a
                // newer connection leaves that one alone.
                if (connectedThread != this)
                    return;
                setState(0);
                connectionLost();

            } catch (InterruptedException ex) {
                ex.printStackTrace();
                try {
                    connectionLost();
                } catch (Exception e) {
                    log(e.getMessage());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    connectionLost();
                } catch (Exception e) {
                    log(e.getMessage());
                }
            }
        }

        /**
         * Single-byte writes are flushed at once, while the array forms below leave flushing to
         * the stream. In all three forms, write errors are only logged and never reach the caller.
         */
        public void write(byte out) {
            if (output == null)
                return;
            try {
                output.write(out);
                output.flush();
            } catch (IOException e) {
                Log.e("PrinterService", "Exception during write", e);
            }
        }

        public void write(byte[] bytes) {
            if (output == null)
                return;
            try {
                output.write(bytes);
            } catch (IOException e) {
                Log.e("PrinterService", "Exception during write", e);
            }
        }

        public void write(byte[] buffer, int offset, int count) {
            if (output == null)
                return;
            try {
                output.write(buffer, offset, count);
            } catch (IOException e) {
                Log.e("PrinterService", "Exception during write", e);
            }
        }
    }

    /**
     * This thread runs while attempting to make an outgoing connection with a
     * device. It runs straight through; the connection either succeeds or
     * fails.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;

        /**
         * Creates an RFCOMM socket for a fixed service record UUID. If creation throws, socket
         * stays null and run() ends without connecting or changing state.
         */
        public ConnectThread(BluetoothDevice dev) {
            BluetoothSocket tmp = null;
            device = dev;

            try {
                tmp = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            } catch (IOException e) {
                log("Connect: socket not created");
                e.printStackTrace();
            }

            socket = tmp;
        }

        public void run() {
            setName("ConnectThread");

            try {
                // Discovery is cancelled before connect(), since a running discovery scan slows a
                // connection attempt; a RuntimeException here is only logged.
                adapter.cancelDiscovery();
            } catch (RuntimeException e) {
                AltAir.logExceptionTagged("BT", e);
            }

            if (socket == null)
                return;

            try {
                log("mmSocket.connect();");
                // Blocks until the connection succeeds or fails; cancel() from another thread
                // closes the socket and makes this call throw.
                socket.connect();
                log("mmSocket.connect(); ok");
            } catch (Exception e1) {
                e1.printStackTrace();
                log("Socket connect error");
                try {
                    socket.close();
                } catch (IOException e2) {
                    log("Socket close error");
                    BluetoothLink.this.logError(e2);
                    e2.printStackTrace();
                }
                try {
                    // A cancelled attempt leaves the newer one alone.
                    if (BluetoothLink.this.connectThread == this)
                        BluetoothLink.this.connectionFailed();
                } catch (Exception e3) {
                    BluetoothLink.this.logError(e3);
                    e3.printStackTrace();
                }
                return;
            }

            // Cleared under the lock so that connected() and reset() do not cancel this attempt
            // and close the socket that is being handed on.
            synchronized (BluetoothLink.this) {
                BluetoothLink.this.connectThread = null;
            }

            // Start the connected thread
            connected(socket, device);
        }

        /**
         * Closing the socket aborts a blocking connect() in run().
         */
        public void cancel() {
            try {
                if (socket != null)
                    socket.close();
                log("mmSocket.close(); ok");
            } catch (IOException e) {
                Log.e("PrinterService", "close() of connect socket failed", e);
            }
        }
    }


    /**
     * Stores the new state, then calls each state listener on the caller's thread while the list
     * is locked.
     */
    private void setState(int pState) {
        state = pState;
        Handler handler = BluetoothLink.handler;
        synchronized (stateListeners) {
            for(VarioListener l : stateListeners){
                l.onStateChanged(pState);
            }
        }
    }

    /**
     * Runs under the instance lock, so it cannot interleave with connectTo() or reset(). Any
     * leftover attempt or connection is cancelled before the new reader starts. State becomes 3
     * only after start(), and that is when the write methods begin sending.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(socket, device);
        connectedThread.start();
        setState(3);
        lastActivity = System.currentTimeMillis();
    }

    /**
     * Removing first keeps the list free of duplicates; re-adding a listener that is already there
     * moves it to the end of the call order.
     */
    public static void addDataListener(DataListener listener){
        synchronized (dataListeners) {
            dataListeners.remove(listener);
            dataListeners.add(listener);
        }
    }
    /**
     * Same remove-then-add rule as addDataListener().
     */
    public static void addStateListener(VarioListener listener){
        synchronized (stateListeners) {
            stateListeners.remove(listener);
            stateListeners.add(listener);
        }
    }

    /**
     * Checks state and takes the current thread under the static lock, then writes outside it so
     * that a slow write does not hold the lock. Returns true once the byte is handed to the
     * stream, even if the write then fails and is only logged.
     */
    public static boolean write(byte value) {
        ConnectedThread cthread;
        synchronized (lock) {
            if (state != 3) {
                return false;
            }
            cthread = connectedThread;
        }
        if (cthread == null)
            return false;
        cthread.write(value);
        return true;
    }

    public static boolean write2(byte value) {
       return write(value);
    }

    /**
     * Sleeps ms before every character, the first one included, and sends the low 8 bits of each
     * char. After the first failed write, later characters are not sent but the sleeps continue.
     * An interrupt during a sleep is swallowed and the loop goes on. Example: "AB" with 100 sends
     * A after 100 ms and B after about 200 ms.
     */
    public static boolean writeDelayed(String s, int ms) {
        boolean ok = true;
        for (int i = 0; i < s.length(); i++) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            byte c = (byte) s.charAt(i);
            if (!ok || !write2(c)) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Same checks as write(byte), but the array is written without a flush.
     */
    public static boolean write(byte[] bytes) {
        ConnectedThread cthread;
        synchronized (lock) {
            if (state != 3) {
                return false;
            }
            cthread = connectedThread;
        }
        if (cthread == null)
            return false;
        cthread.write(bytes);
        return true;
    }

    /**
     * Encodes with the platform default charset before sending.
     */
    public static boolean write(String s) {
        return write(s.getBytes());
    }

    public static boolean write2(byte[] buffer, int offset, int count) {
        return write(buffer, offset, count);
    }

    public static boolean write(byte[] buffer, int offset, int count) {
        ConnectedThread cthread;
        synchronized (lock) {
            if (state != 3) {
                return false;
            }
            cthread = connectedThread;
        }
        if (cthread == null)
            return false;
        cthread.write(buffer, offset, count);
        return true;
    }

    /**
     * Taken only by the static write methods, around their state check and their thread snapshot.
     */
    private static final Object lock = new Object();

    public static int getState() {
        return state;
    }

    /**
     * Changing the address while connected makes the reader thread end that connection after its
     * next completed read.
     */
    public static void setDeviceAddress(String address){
        deviceAddress = address;
    }

    public static void removeDataListener(final DataListener dataListener) {
        synchronized (dataListeners) {
            dataListeners.remove(dataListener);
        }
    }
    public static void removeStateListener(final VarioListener stateListener) {
        synchronized (stateListeners) {
            stateListeners.remove(stateListener);
        }
    }

    public void logError(Exception e) {
        Log.w("BT", e.getMessage());
    }

    /**
     * Writes to the Android log and to the app's own log, both tagged BT.
     */
    public static void log(String s) {
        Log.w("BT", s);
        AltAir.log("BT", s);
    }

    /**
     * Connects to the device with the given address if Bluetooth is enabled.
     */
    protected void connect(String address) {
        // Stored before any check, so reconnect() can retry this address later even if Bluetooth
        // is off now.
        deviceAddress = address;

        // The adapter is fetched once and cached in the static field; getDefaultAdapter() returns
        // null on hardware without Bluetooth, and then nothing happens.
        if (adapter == null) {
            try {
                adapter = BluetoothAdapter.getDefaultAdapter();
            } catch (RuntimeException e) {
                AltAir.logExceptionTagged("BT", e);
                return;
            }
        }
        if (adapter == null) {
            return;
        }

        try {
            // With Bluetooth disabled, nothing is torn down and state stays as it was.
            if (!adapter.isEnabled()) {
                log("not enabled");
                return;
            }
        } catch (RuntimeException e) {
            AltAir.logExceptionTagged("BT", e);
            return;
        }

        log("connect: " + address);
        connectTo(address);
        lastActivity = System.currentTimeMillis();
    }

    /**
     * Retries the last stored address. With none stored, connectTo() still tears down the current
     * link and then stops at the address check.
     */
    public void reconnect() {
        connect(deviceAddress);
    }

    /**
     * Starts from a full teardown, so only one attempt or connection exists at a time, and state
     * is 0 on any early return. connected() needs the same lock, so even a fast attempt cannot
     * report 3 before this method reports 2.
     */
    private synchronized void connectTo(String address) {
        reset();

        // Cancel any thread attempting to make a connection
        if (state == 2) {
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        BluetoothDevice device;

        try {
            if (!adapter.isEnabled()) {
                return;
            }
        } catch (RuntimeException e) {
            setState(0);
            AltAir.logExceptionTagged("BT", e);
            return;
        }

        // An invalid address leaves everything torn down with state 0.
        if (!isAddressValid())
            return;


        try {
            device = adapter.getRemoteDevice(address);
        } catch (RuntimeException e) {
            setState(0);
            AltAir.logException(e);
            return;
        }


        // Start the thread to connect with the given device
        connectThread = new ConnectThread(device);
        connectThread.start();
        setState(2);
    }

    /**
     * Called from ConnectThread; stop() takes the instance lock and resets everything, which
     * reports 4 and then 0.
     */
    private void connectionFailed() {
        stop();
        log("connectionFailed");
    }

    /**
     * Called from ConnectedThread; the teardown is the same as in connectionFailed().
     */
    private void connectionLost() {
        stop();
        log("connectionLost");
    }

    public long getLastActivity() {
        return lastActivity;
    }

    /**
     * Static so it can be asked without an instance. It caches the adapter the same way connect()
     * does and treats a missing adapter or a RuntimeException as disabled.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter ad = adapter;
        try {
            if (ad == null) {
                ad = BluetoothAdapter.getDefaultAdapter();
                adapter = ad;
            }
            return ad != null && ad.isEnabled();
        } catch (RuntimeException e) {
            AltAir.logExceptionTagged("BT", e);
            return false;
        }
    }

    /**
     * Rejects null, empty and the all-zero address string.
     */
    public boolean isAddressValid() {
        return deviceAddress != null && deviceAddress.length() > 0 && !deviceAddress.equals("00:00:00:00:00:00");
    }

    /**
     * Stop all threads
     */
    public synchronized void stop() {
        reset();
    }

    /**
     * Reports 4 while tearing down and 0 when done, so state listeners see both. stop(),
     * connectTo() and ConnectedThread.run() call this while holding the lock.
     */
    public void reset() {
        setState(4);

        // Cancel any thread attempting to make a connection
        if (connectThread != null) {
            // Cancelling closes the old socket; the worker threads then find they are no longer
            // current and leave state alone.
            connectThread.cancel();
            connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        if (adapter != null)
            try {
                // A RuntimeException while cancelling discovery is logged so that the final
                // setState(0) still happens.
                adapter.cancelDiscovery();
            } catch (RuntimeException e) {
                AltAir.logExceptionTagged("BT", e);
            }
        setState(0);
    }

    public static String getDeviceAddress() {
        return deviceAddress;
    }
    /**
     * Reads the static field once into a local, since another thread may replace or clear it
     * between checks. Returns null unless that thread is still running.
     */
    public static String getConnectedDeviceName() {
        ConnectedThread cthread = connectedThread;
        if(cthread == null || !cthread.isAlive())
            return null;
        return cthread.device.getName();
    }

    /**
     * Based on the reader thread being alive, not on state, so it can differ from getState() == 3
     * during setup or teardown.
     */
    public static boolean isConnected() {
        ConnectedThread cthread = connectedThread;
        return cthread != null && cthread.isAlive();
    }
}
