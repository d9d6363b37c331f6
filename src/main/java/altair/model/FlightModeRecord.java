/*
 * Named record stored in the flight_mode table; its columns come from NamedRecord.
 */
package altair.model;

public class FlightModeRecord extends NamedRecord {
	@Override
	public String tableName() { return "flight_mode"; }
}
