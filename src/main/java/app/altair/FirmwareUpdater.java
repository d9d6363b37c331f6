package app.altair;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Firmware upload to the Bluetooth vario. Neither the firmware image nor the device's loader
 * protocol is at hand, so it tells the user that the firmware is not available and cancels.
 */
class FirmwareUpdater implements BluetoothLink.DataListener
{
	interface CancelListener
	{
		void onCancel2();
	}

	private final Context context;

	FirmwareUpdater(Context context)
	{
		this.context = context;
	}

	void start(final CancelListener listener)
	{
		new AlertDialog.Builder(context).setTitle("Firmware Update").setMessage("The firmware is not available")
			.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					finish();
					listener.onCancel2();
				}
			}).show();
	}

	void finish()
	{
		BluetoothLink.removeDataListener(this);
	}

	boolean isFinished()
	{
		return true;
	}

	public void onData(byte[] bytes, int n)
	{
	}
}
