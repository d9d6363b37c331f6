/*
 * Dialog that waits for one key and reports it, with the name it was opened for, to a KeyListener,
 * taking whichever comes first of a hardware key press or a "KEY" value from the sensor hub.
 * onStart binds NavigationService, and the connection callback registers the dialog with
 * service.sensorHub; onStop unregisters and unbinds. Reporting a key dismisses the dialog.
 */
package app.altair;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

public class ScanKeycodeDialog extends Dialog implements DialogInterface.OnKeyListener,
        AltairDevice.DataListener {
    private final KeyListener listener;
    private final String key;
    private final Context context;
    private NavigationService service = null;
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.v("ScanKeycodeDialog", "connected");
            service = ((NavigationService.LocalBinder) binder).getService();
            service.sensorHub.addListener(ScanKeycodeDialog.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.v("ScanKeycodeDialog", "disconnected");
            service.sensorHub.removeListener(ScanKeycodeDialog.this);
            service = null;
        }
    };

    public static interface KeyListener {
        public void onKeyCaptured(String key, int keyCode);
    }

    public ScanKeycodeDialog(Context context, String key, KeyListener listener) {
        super(context);
        this.context = context;
        this.key = key;
        this.listener = listener;
        setContentView(R.layout.scan_key_code_dialog);
        setTitle("Key Listener");

        if (getWindow() != null) {
            // Stops this window interacting with the input method, so key presses come to onKey
            // rather than a soft keyboard.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        setOnKeyListener(this);
    }

    @Override
    public void onValue2(String id, double value) {
        if (id.equals("KEY")) {
            if (listener != null) {
                int code = 0;
                // Sensor values arrive as doubles, so the code is rounded to the nearest int, e.g.
                // 65.4 becomes 65; unlike onKey, no flag bit is set.
                code = code | (int) Math.round(value);
                listener.onKeyCaptured(key, code);
                dismiss();
            }

        }

    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        int action = event.getAction();

        // Back and menu return false so the dialog keeps their default handling; every other key
        // is consumed, including its ACTION_UP, and only ACTION_DOWN reports and dismisses.
        if ((keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU)) {
            if (action == KeyEvent.ACTION_DOWN) {
                if (listener != null) {
                    int code = 0;
                    // flag marks codes captured from a key event
                    code = code | AltAir.KEY_ANDROID_BIT;
                    code = code | keyCode;
                    listener.onKeyCaptured(key, code);
                }
                dismiss();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("ScanKeycodeDialog", "onStart");

        Intent i = new Intent(context, NavigationService.class);
        context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        Log.d("ScanKeycodeDialog", "onStop");
        // service is null if the connection never came up; unbinding here pairs with the bind in
        // onStart.
        if (service != null) {
            service.sensorHub.removeListener(this);
        }
        context.unbindService(serviceConnection);
        setOnKeyListener(null);
        super.onStop();
    }
}
