/*
 * Named record stored in the start_mode table; its columns come from NamedRecord.
 */
package altair.model;

public class StartModeRecord extends NamedRecord {
	@Override
	public String tableName() {
		return "start_mode";
	}
}
