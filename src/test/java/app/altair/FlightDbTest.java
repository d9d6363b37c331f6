/*
 * Tests FlightDb writing a flight together with its track, and the cloud_sync rows kept for both.
 * syncRow sums up the sync rows of one table and uid as a count and dt_del minus dt_mod, where
 * "null" means no deletion time and 0 means a deletion stamped with the modification time. One
 * test follows insert, read, update and delete; the other updates a flight within the same second
 * as its insert.
 */
package app.altair;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import altair.model.Track;

@RunWith(RobolectricTestRunner.class)
public class FlightDbTest {
	static String syncRow(SQLiteDatabase db, String table, String uid) {
		// max() of a column holding only NULL is NULL, and NULL minus anything is NULL, so a row
		// never deleted shows "null".
		Cursor c = db.rawQuery("select count(*), max(dt_del) - max(dt_mod) from cloud_sync where table_name = ? and uid = ?", new String[] {table, uid});
		String r = c.moveToFirst() ? c.getInt(0) + " row(s), dt_del-dt_mod=" + c.getString(1) : null;
		c.close();
		return r;
	}

	@Test
	public void flightEntryWrittenReadAndDeletedWithItsSyncRows() {
		FlightDb fdb = FlightActivityTest.flights();
		SQLiteDatabase db = fdb.database;
		FlightDb.FlightEntry flight = new FlightDb.FlightEntry();
		flight.startTime = 1500000000L;
		flight.duration = 3725;
		flight.distance = 12.5f;
		flight.altSum = 1234.5f;
		flight.altDif = 300.5f;
		flight.comment = "first";
		flight.modTime = 1000; // an older row, so the edit below is newer
		Track track = new Track();
		track.fileName = "a.igc";
		track.setFileBytes("B1200004700000N00800000EA0100001000\n".getBytes());
		long id = FlightDb.insertFlight(db, flight, track);
		assertTrue(id > 0);

		FlightDb.FlightEntry read = FlightDb.queryFlightById(db, id);
		// Fields left unset come back with defaults: pilot 1, altMax -10000 and gliderId -1.
		assertEquals(1, read.pilotId);
		assertEquals(3725, read.duration);
		assertEquals(12.5f, read.distance, 0);
		assertEquals(-10000f, read.altMax, 0);
		assertEquals(1234.5f, read.altSum, 0);
		assertEquals(300.5f, read.altDif, 0);
		assertEquals(-1, read.gliderId);
		assertEquals("first", read.comment);
		assertEquals("a.igc", read.trackFileName);
		Track stored = FlightDb.findTrackByFlightId(db, id);
		assertTrue(stored.hasTrackData());
		assertEquals("B1200004700000N00800000EA0100001000\n", new String(stored.getFileBytes()));
		// The insert leaves exactly one sync row each for the flight and for its track.
		assertEquals("1 row(s), dt_del-dt_mod=null", syncRow(db, "flight", read.uid));
		assertEquals("1 row(s), dt_del-dt_mod=null", syncRow(db, "track", stored.uid));

		read.comment = "second";
		assertEquals(1, read.update(db));
		assertEquals("second", FlightDb.queryFlightById(db, id).comment);
		// The update reuses the flight's sync row instead of adding a second one.
		assertEquals("1 row(s), dt_del-dt_mod=null", syncRow(db, "flight", read.uid));

		FlightDb.deleteFlight(db, read);
		assertNull(FlightDb.queryFlightById(db, id));
		// Deleting the flight also removes its track.
		assertNull(FlightDb.findTrackByFlightId(db, id));
		// After the delete each sync row is kept and carries dt_del equal to dt_mod.
		assertEquals("1 row(s), dt_del-dt_mod=0", syncRow(db, "flight", read.uid));
		assertEquals("1 row(s), dt_del-dt_mod=0", syncRow(db, "track", stored.uid));
		Cursor c = db.rawQuery("select count(*) from flight", null);
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.close();
		fdb.isStarted();
	}

	@Test
	public void anEditInTheSecondOfTheInsertIsWritten() {
		FlightDb fdb = FlightActivityTest.flights();
		FlightDb.FlightEntry flight = new FlightDb.FlightEntry();
		flight.pilotId = 1;
		flight.comment = "first";
		flight.id = flight.insert(fdb.database);
		flight.comment = "second";
		// An update in the second of the insert must still change one row and be stored.
		assertEquals(1, flight.update(fdb.database));
		assertEquals("second", FlightDb.queryFlightById(fdb.database, flight.id).comment);
		fdb.isStarted();
	}
}
