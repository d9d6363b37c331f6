package app.altair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.coord.IgcReader.IgcPoint;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IgcWriterTest {
	@Test
	public void fileNameCarriesPilotInitialsWhenTheNameGivesThem() {
		long time = new java.util.Date(124, 5, 1, 10, 20, 30).getTime();
		AltAir.pilotName = "John Smith";
		assertEquals("2024-06-01_XAA-JSM-1020.igc", IgcWriter.buildFileName(time, "/none", "/none"));
		AltAir.pilotName = "A B";
		assertEquals("2024-06-01_XAA_1020.igc", IgcWriter.buildFileName(time, "/none", "/none"));
		AltAir.pilotName = null;
	}

	@Test
	public void failedOpenIsNotRetriedOnEachFix() throws Exception {
		File file = File.createTempFile("igc", ".igc");
		IgcWriter writer = new IgcWriter(file.getPath() + "/tracks");
		writer.writeFixPlain(new IgcPoint());
		assertTrue(writer.isFailed());
	}
}
