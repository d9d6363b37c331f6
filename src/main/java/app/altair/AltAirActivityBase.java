/*
 * Base activity whose onCreate applies AltAir.screenOrientation unless it is -1, keeps the screen
 * on while shown, and, when AltAir.showWhenLocked is set, also shows over and dismisses the
 * keyguard.
 */
package app.altair;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

public class AltAirActivityBase extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		if (AltAir.screenOrientation != -1)
			setRequestedOrientation(AltAir.screenOrientation);

	    // keep screen on
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// show also when locked:
		if (AltAir.showWhenLocked)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
	}
}
