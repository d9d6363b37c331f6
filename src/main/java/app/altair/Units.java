package app.altair;

import android.content.Context;

import app.altair.widget.AltitudeWidget;
import app.altair.widget.ConvertibleWidget;
import app.altair.widget.DistanceWidget;
import app.altair.widget.SpeedWidget;
import app.altair.widget.VerticalSpeedWidget;
import app.field.NumberField;

public class Units {
	/**
	 * returns vertical speed from base units (m/s) to units selected by user
	 */
	public static double toVerticalSpeed(double value) {
		return VerticalSpeedWidget.getCurrentConverter().toDisplay(value);
	}
	
	public static String getVerticalSpeedUnitKey() {
		return AltAir.liftUnits;
	}
	

    public static String getUnitLabel(Context context) {
        return getUnitLabel(context, getVerticalSpeedUnitKey());
    }
    
    /**
     * Keys "ms", "fpm" and "100fpm" get their own labels; any other key falls back to R.string.m,
     * and null gives "".
     */
    public static String getUnitLabel(Context context, String key) {
        if(key == null) {
            return "";
        }
        return (String) context.getText(
                key.equals("ms") ? R.string.ms : (
                key.equals("fpm") ? R.string.fpm : (
                key.equals("100fpm") ? R.string.fpm100 : (
                                R.string.m) ) ) );

    }	
	
	/**
	 * returns vertical speed from units selected by user to base units (m/s)
	 */
	public static double verticalSpeedToBase(double value) {
		return VerticalSpeedWidget.getCurrentConverter().toBase(value);
	}
	
	public static String getAltitudeUnitKey() {
		return AltAir.altitudeUnits;
	}
	
	/**
	 * returns altitude from base units (m) to units selected by user
	 */
	public static double toAltitude(double value) {
		return AltitudeWidget.getUnits().toDisplay(value);
	}
	
	public static String getSpeedUnitKey() {
		return AltAir.speedUnits;
	}
	
	/**
	 * returns speed from base units (m/s) to units selected by user
	 */
	public static double toSpeed(double value) {
		return SpeedWidget.getCurrentConverter().toDisplay(value);
	}
	
	public static String getDistanceUnitKey() {
		return AltAir.distanceUnits;
	}
	
	/**
	 * returns distance from base units (m) to units selected by user
	 */
	public static double toDistance(double value) {
		return DistanceWidget.getUnits().toDisplay(value);
	}


	public static ConvertibleWidget.UnitConverter getVerticalSpeedConverter() {
		return VerticalSpeedWidget.getCurrentConverter();
	}

	public static String formatDistance(double meters) {
		// Formats the value after conversion by toDistance.
		return NumberField.formatValue(toDistance(meters), 4, 3);
	}
	
	
}
