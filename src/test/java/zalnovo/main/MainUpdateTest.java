/*
 * Runs Main.main three times against one temporary home and checks the NICOCONTENT rows, read
 * straight from the H2 file, and the files in the save directory. Setup starts NicoStubSupport and
 * writes fresh config files. It sets the login, a one-second download.wait, download.retry 2 and
 * mylist 2001, and writes one feed line. Before the second run only download.low is added, and the
 * third run changes nothing. The tests only compare the snapshots first, second and third taken
 * after each run, so none of them runs Main itself.
 */
package zalnovo.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalnovo.Config;
import zalnovo.NicoStubSupport;

/**
 * The update run against the stand-in: a first run, a second with economy files wanted, and a third.
 */
public class MainUpdateTest {
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	/**
	 * TreeMaps keyed by nicoId, so keySet comes out sorted, which the ordered array comparison in
	 * the first test relies on.
	 */
	private static Map<String, String> first, second, third;
	private static long firstRunMillis;
	private static File saveDir;

	@BeforeClass
	public static void runThreeTimes() throws Exception {
		NicoStubSupport.startStub(home);
		Config.createNewConfigFiles();
		PropertiesConfiguration p = new PropertiesConfiguration();
		p.setProperty("nicovideo.mail", "test@example.com");
		p.setProperty("nicovideo.password", "nicopass");
		p.setProperty("download.wait", "1");
		p.setProperty("download.retry", "2");
		p.setProperty("download.mylist", "2001");
		Config.getInstance().updateConfigFile(p);
		FileUtils.writeStringToFile(Config.getFeedUrlFile(), "http://www.nicovideo.jp/ranking/mylist/daily/all?rss=atom 7\n", "UTF-8");
		saveDir = new File(Config.getInstance().getSrcSaveDir());

		long start = System.currentTimeMillis();
		Main.main(new String[0]);
		firstRunMillis = System.currentTimeMillis() - start;
		first = rows();

		// A fresh configuration holding only download.low is passed to updateConfigFile. The
		// failure counts staying at 2 in the later runs show that the retry limit set earlier
		// still applies.
		p = new PropertiesConfiguration();
		p.setProperty("download.low", "true");
		Config.getInstance().updateConfigFile(p);
		Main.main(new String[0]);
		second = rows();
		Main.main(new String[0]);
		third = rows();
	}

	/** nicoId to "status failTimes fileName author" */
	private static Map<String, String> rows() throws Exception {
		Map<String, String> rows = new TreeMap<String, String>();
		// Plain JDBC on the file Config names, opened after Main.main returns; try-with-resources
		// closes it before the next run opens the database.
		try (Connection con = DriverManager.getConnection("jdbc:h2:" + Config.getInstance().getDbFile(), "sa", "")) {
			ResultSet rs = con.createStatement().executeQuery("SELECT NICOID, STATUS, FAILTIMES, FILENAME, AUTHOR FROM NICOCONTENT");
			while (rs.next()) {
				// Columns are joined by spaces and a null column prints as the word null. A row
				// with no download reads "0 1 null" followed by the author.
				rows.put(rs.getString(1), rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getString(4) + " " + rs.getString(5));
			}
		}
		return rows;
	}

	@Test
	public void firstRunStoresFeedAndMylistItemsAndDownloadsThem() {
		assertArrayEquals(new String[] {"nm105", "sm101", "sm102", "sm103", "sm104", "sm107", "sm108", "so106"}, first.keySet().toArray());
		assertEquals("1 0 sm101_猫の歌 _ 弾いてみた たろう", first.get("sm101"));
		assertEquals("1 0 nm105_ニコニコ手書き劇場 しろう", first.get("nm105"));
		assertEquals("1 0 so106_公式アニメ 第1話 公式チャンネル", first.get("so106"));
		assertTrue(new File(saveDir, "sm101_猫の歌 _ 弾いてみた.mp4").isFile());
		assertTrue(new File(saveDir, "sm102_東京の夜景 空撮.flv").isFile());
		assertTrue(new File(saveDir, "nm105_ニコニコ手書き劇場.swf").isFile());
		assertEquals(73500, new File(saveDir, "sm101_猫の歌 _ 弾いてみた.mp4").length());
		// The 7000 ms floor is seven gaps of the one-second download.wait set above.
		assertTrue("waits a second between the 8 downloads: " + firstRunMillis, firstRunMillis >= 7000);
		assertEquals(first.keySet(), second.keySet());
	}

	@Test
	public void economyVideoIsSkippedUnlessWantedThenKept() {
		// With economy files not wanted, sm103 fails once and gets no file name. With download.low
		// set, the second run stores it with status 2 and a file name with low after the id. The
		// third run leaves that row as it was.
		assertEquals("0 1 null じろう", first.get("sm103"));
		assertEquals("2 1 sm103low_料理_手早くカレー じろう", second.get("sm103"));
		assertTrue(new File(saveDir, "sm103low_料理_手早くカレー.mp4").isFile());
		assertEquals(second.get("sm103"), third.get("sm103"));
	}

	@Test
	public void busyAndFailedVideosCountFailuresUpToTheRetryLimit() {
		// With download.retry 2 the count stops at 2: the third snapshot equals the second for
		// sm104, and sm107 also reaches 2. The author of sm107 is null in the snapshots checked.
		assertEquals("0 1 null さぶろう", first.get("sm104"));
		assertEquals("0 2 null さぶろう", second.get("sm104"));
		assertEquals("0 2 null さぶろう", third.get("sm104"));
		assertEquals("0 1 null null", first.get("sm107"));
		assertEquals("0 2 null null", third.get("sm107"));
	}
}
