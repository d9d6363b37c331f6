/*
 * Shows a picker of Bluetooth devices and returns the chosen one to the calling activity. onCreate
 * fills one list with bonded devices and registers discoveryReceiver. The scan button or menu item
 * runs doDiscovery, which clears the second list and starts discovery. The receiver then appends
 * each unbonded device it hears about, and restores the title and button when discovery ends. Both
 * lists share deviceClickListener, which splits a row into name and address, stops discovery and
 * finishes with RESULT_OK and both values as extras; rows are either the address alone or the
 * name, a newline and the address.
 */
package app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import app.altair.R;

public class DeviceListActivity extends Activity {

    private BluetoothAdapter bluetoothAdapter;

    private ArrayAdapter<String> pairedDevicesAdapter;
    private ArrayAdapter<String> newDevicesAdapter;

    /**
     * Keys for the result extras read by the caller; the address is the 17-character
     * colon-separated form, and the name is empty for an address-only row.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    public static String EXTRA_DEVICE_NAME = "device_name";

    /**
     * Rows are parsed by taking their last 17 characters as the address, so rows built in onCreate
     * and discoveryReceiver must keep the address at the end.
     */
    private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {


        public void onItemClick(AdapterView<?> av, View view, int arg2, long arg3) {
            String info = ((TextView) view).getText().toString();
            // Placeholder rows such as the none-found or none-paired text fail this check, so
            // clicking them does nothing and the activity stays open.
            if(info.length() < 17 || !BluetoothAdapter.checkBluetoothAddress(info.substring(info.length() - 17))) {
                return;
            }
            // Stops any scan started by doDiscovery before the pick is returned.
            bluetoothAdapter.cancelDiscovery();
            String address = info.substring(info.length() - 17);
            // Example: for the row "Sensor\n00:11:22:33:44:55" (24 chars) the address is
            // substring(7), and the name is the first 7 chars, "Sensor\n", which trim() reduces to
            // "Sensor".
            String name = info.substring(0, info.length() - 17).trim();

            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            intent.putExtra(EXTRA_DEVICE_NAME, name);

            setResult(Activity.RESULT_OK, intent);

            finish();
        }
    };

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are skipped because they are already shown in the paired list.
                if(device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    String name = device.getName();
                    // A null or empty name yields an address-only row, which the click handler
                    // still accepts.
                    newDevicesAdapter.add((name != null && name.length() > 0 ? name + "\n" : "") + device.getAddress());
                }
            }
            else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.select_device);

                // When discovery found nothing, a text row is added; it is not an address, so
                // clicks on it are ignored.
                if(newDevicesAdapter.getCount() == 0) {
                    String none = getResources().getText(R.string.none_found).toString();
                    newDevicesAdapter.add(none);
                }

                // Re-enables the scan button that was disabled when the scan began.
                Button btnScan = findViewById(R.id.button_scan);
                if(btnScan != null) btnScan.setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // progress indicator in the title bar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.device_list);

        // Set first so that leaving the activity without a pick, for example with Back, reports
        // RESULT_CANCELED to the caller.
        setResult(Activity.RESULT_CANCELED);

        final Button btnScan = findViewById(R.id.button_scan);

        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doDiscovery();
                // Stays disabled until ACTION_DISCOVERY_FINISHED arrives, so a second tap cannot
                // restart the scan in progress.
                view.setEnabled(false);
            }
        });

        // Initialize array adapters
        pairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        // paired devices
        ListView pairedDevicesList = findViewById(R.id.paired_devices);
        pairedDevicesList.setAdapter(pairedDevicesAdapter);
        pairedDevicesList.setOnItemClickListener(deviceClickListener);

        // new devices
        ListView newDevicesList = findViewById(R.id.new_devices);
        newDevicesList.setAdapter(newDevicesAdapter);
        newDevicesList.setOnItemClickListener(deviceClickListener);

        // broadcast receiver for found devices
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered for both actions and dispatches on the intent's action;
        // onDestroy unregisters it.
        registerReceiver(discoveryReceiver, filter);

        // broadcast receiver for discovery finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryReceiver, filter);

        // initialize Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The adapter is assigned here, before any click can reach doDiscovery or
        // deviceClickListener, which both use it.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        // Each bonded device becomes a row in the same name, newline, address form that discovered
        // devices use; with none bonded, a single text row is shown instead.
        if(pairedDevices.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for(BluetoothDevice device : pairedDevices) {
                String name = device.getName();
                if(name == null) name = "";
                if(name != null && name.length() > 0) name += "\n";
                String addr = name + device.getAddress();
                pairedDevicesAdapter.add(addr);
            }
        }
        else {
            String none = getResources().getText(R.string.none_paired).toString();
            pairedDevicesAdapter.add(none);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.bt_list, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any discovery still running so it does not continue past the activity, then
        // removes the receiver registered in onCreate.
        if(bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }

        this.unregisterReceiver(discoveryReceiver);
    }

    private void doDiscovery() {
        Log.d("DeviceListActivity", "doDiscovery()");

        // window title for indeterminate progress
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);

        // Shows the heading above the list that this scan fills.
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

        // if BT adapter is in discovery mode, then cancel discovery
        if(bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        // Clearing also removes the none-found row left by an earlier scan.
        newDevicesAdapter.clear();

        bluetoothAdapter.startDiscovery();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {


            // A menu-triggered scan hides the on-screen button instead of disabling it, so the
            // button stays gone even after discovery finishes and re-enables it.
            case R.id.scan:
                doDiscovery();
                Button btnScan = findViewById(R.id.button_scan);
                btnScan.setVisibility(View.GONE);
                return true;

        }

        return super.onOptionsItemSelected(item);
    }
}
