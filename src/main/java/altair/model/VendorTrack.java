/*
 * Maps a NamedRecord onto the "vendor" table.
 */
package altair.model;

public class VendorTrack extends NamedRecord {

	@Override
	public String tableName() {
		return "vendor";
	}

}
