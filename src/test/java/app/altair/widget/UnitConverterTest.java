/*
 * Checks the vertical speed and speed converters against known factors in both directions, and
 * that a converter is found again from its symbol.
 */
package app.altair.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitConverterTest {
	@Test
	public void convertersScaleToTheirUnits() {
		// The base unit is metres per second: 1 m/s is 196.85 ft/min, and fpmHundred shows it in
		// hundreds of feet per minute, 1.9685.
		assertEquals(196.85, VerticalSpeedWidget.FPM.toDisplay(1), 0.01);
		assertEquals(1.9685, VerticalSpeedWidget.fpmHundred.toDisplay(1), 0.001);
		assertEquals(1, VerticalSpeedWidget.FPM.toBase(VerticalSpeedWidget.FPM.toDisplay(1)), 1e-9);
		assertEquals(1, VerticalSpeedWidget.fpmHundred.toBase(VerticalSpeedWidget.fpmHundred.toDisplay(1)), 1e-9);
		// One mile per hour is 1609.344 m per 3600 s, so that many m/s displays as exactly 1.
		assertEquals(1, SpeedWidget.MPH.toDisplay(1609.344 / 3600), 1e-9);
		// A stored unit choice is looked up again by the converter's symbol.
		assertEquals(HumidityUnitsWidget.RAW_UNITS, HumidityUnitsWidget.unitsForKey(HumidityUnitsWidget.RAW_UNITS.getSymbol()));
		assertEquals(VerticalSpeedWidget.fpmHundred, VerticalSpeedWidget.converterFor(VerticalSpeedWidget.fpmHundred.getSymbol()));
	}
}
