package app.altair.widget;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.altair.AltAir;
import app.field.ValueHolder;

@RunWith(RobolectricTestRunner.class)
public class UnitConverterTest {
	@Test
	public void convertersScaleToTheirUnits() {
		assertEquals(196.85, VerticalSpeedWidget.FPM.toDisplay(1), 0.01);
		assertEquals(1.9685, VerticalSpeedWidget.fpmHundred.toDisplay(1), 0.001);
		assertEquals(1, VerticalSpeedWidget.FPM.toBase(VerticalSpeedWidget.FPM.toDisplay(1)), 1e-9);
		assertEquals(1, VerticalSpeedWidget.fpmHundred.toBase(VerticalSpeedWidget.fpmHundred.toDisplay(1)), 1e-9);
		assertEquals(1, SpeedWidget.MPH.toDisplay(1609.344 / 3600), 1e-9);
		// A stored unit choice is looked up again by the converter's symbol.
		assertEquals(HumidityUnitsWidget.RAW_UNITS, HumidityUnitsWidget.unitsForKey(HumidityUnitsWidget.RAW_UNITS.getSymbol()));
		assertEquals(VerticalSpeedWidget.fpmHundred, VerticalSpeedWidget.converterFor(VerticalSpeedWidget.fpmHundred.getSymbol()));
	}

	@Test
	public void settingsUnitsAreTheDefaultAndAWidgetChoiceWins() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("units_speed", "knots").putString("units_altitude", "ft").commit();
		AltAir.loadSettings(prefs);
		ValueHolder v = new ValueHolder();
		SpeedWidget speed = new SpeedWidget("speed", "Speed", v, "12.3", 2, 0, 0, 10, 10);
		AltitudeWidget altitude = new AltitudeWidget("alt", "Altitude", v, "1234", 0, 0, 10, 10);
		assertEquals("knots", speed.activeConverter().getSymbol());
		assertEquals("ft", altitude.activeConverter().getSymbol());
		speed.setUnits("kmh");
		assertEquals("kmh", speed.activeConverter().getSymbol());
		speed.setUnits("nonsense");
		assertEquals("knots", speed.activeConverter().getSymbol());
		prefs.edit().putString("units_speed", "kmh").putString("units_altitude", "m").commit();
		AltAir.loadSettings(prefs);
	}
}
