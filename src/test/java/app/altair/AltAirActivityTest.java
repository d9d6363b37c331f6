package app.altair;

import static org.junit.Assert.assertEquals;

import app.field.NumberField;
import app.field.Widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
public class AltAirActivityTest {
	static String shown(AltAirActivity a, String name) {
		for (Widget w : a.widgetManager.widgets)
			if (w.parameterName.equals(name))
				return ((NumberField) w).getDynamicText();
		return null;
	}

	@Test
	public void startShowsAltitudeAndVarioOfTheDevice() throws Exception {
		Host.altitude = 800;
		Host.climb = 1.5;
		ActivityController<AltAirActivity> c = Host.start();
		Host.waitFor(3000);
		AltAirActivity a = c.get();
		assertEquals(Host.device.altitude, Double.parseDouble(shown(a, "altitude")), 5);
		assertEquals(1.5, Double.parseDouble(shown(a, "vario")), 0.1);
		Host.stop(c);
	}
}
