package app.altair;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import app.contest.XContestUploader;
import app.coord.IgcReader;
import contest.ContestServer;
import jk.altair.airspace.TrackReader;
import jk.altair.map.MapView;
import liveserver.LiveServer;
import tileserver.TileServer;
import updates.UpdateServer;
import cloud.CloudServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): -Dtrack=IGC or GPX file replayed as GPS fixes, -Dseconds=run time,
 * -Dshot=PNG written at the end, -Dfolder=folder copied into the app storage first. Map tiles come
 * from the tile server stand-in, the logbook's cloud sync from the cloud server stand-in; the contest items upload to the contest server stand-in as pilot/secret, live tracking goes to the live server stand-in, the update check to the update server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void run() throws Exception {
		String folder = System.getProperty("folder");
		if (folder != null)
			for (Path p : (Iterable<Path>) Files.walk(Paths.get(folder))::iterator)
				if (Files.isRegularFile(p)) {
					Path to = Paths.get(AltAir.baseDir).resolve(Paths.get(folder).relativize(p));
					Files.createDirectories(to.getParent());
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
		List<IgcReader.IgcPoint> track = TrackReader.read(System.getProperty("track"));
		long ms = 1000 * Long.parseLong(System.getProperty("seconds", "20"));
		TileServer tiles = new TileServer(0);
		MapView.tileUrl = tiles.url();
		ContestServer contest = new ContestServer(0);
		contest.accounts.put("pilot", "secret");
		XContestUploader.UPLOAD_URL = contest.url() + "/upload";
		LiveServer live = new LiveServer(0);
		LiveTracker.LIVE_URL = live.url();
		UpdateServer updates = new UpdateServer(Files.createTempDirectory("updates").toFile()); // offers no update
		UpdateTask.server = updates.url();
		ActivityController<AltAirActivity> c = Host.start();
		CloudServer cloud = new CloudServer(0, String.valueOf(AltAir.altairLogin), String.valueOf(AltAir.altairPassword));
		CloudSync.CLOUD_URL = cloud.url(); // the logbook's sync items use the settings' account
		PreferenceManager.getDefaultSharedPreferences(c.get()).edit().putString("xcontest_login", "pilot").putString("xcontest_password", "secret").commit();
		View v = c.get().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		for (IgcReader.IgcPoint p : track) {
			Host.fix(p);
			v.draw(new Canvas(b)); // a frame as the screen draws it; the map tiles it shows load meanwhile
			Host.waitFor(ms / track.size());
		}
		Host.waitFor(1000);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream(System.getProperty("shot", "target/start.png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		Host.stop(c);
		tiles.stop();
		cloud.stop();
		contest.stop();
		live.stop();
		updates.stop();
		System.out.println("tracks: " + String.join(" ", new File(AltAir.getYearDir()).list()));
	}
}
