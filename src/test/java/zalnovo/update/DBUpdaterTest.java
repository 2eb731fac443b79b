/*
 * Tests DBUpdater.sync and sync_for_4 on rows written through JPA into the database of a temporary
 * home. createHistory writes config files, runs DBUpdater.update, then opens the ZalnoVoPU unit on
 * the H2 file that Config names. add persists one row per call, rows reads every row back as
 * status, failTimes and fileName, and print captures what a call writes to standard out. Both
 * tests share this one database and each uses its own nicoIds.
 */
package zalnovo.update;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalnovo.Config;
import zalnovo.entity.NicoContent;
import zalnovo.entity.NicoContent.Status;

public class DBUpdaterTest {
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	private static EntityManagerFactory factory;
	private static File saveDir;

	@BeforeClass
	public static void createHistory() throws Exception {
		System.setProperty("user.home", home.getRoot().getPath());
		Config.createNewConfigFiles();
		new DBUpdater().update();
		saveDir = new File(Config.getInstance().getSrcSaveDir());
		HashMap<String, String> map = new HashMap<String, String>();
		// Gives the persistence unit the same H2 file Config reports, so the JPA rows and
		// DBUpdater work on one database.
		map.put("toplink.jdbc.url", "jdbc:h2:" + Config.getInstance().getDbFile());
		factory = Persistence.createEntityManagerFactory("ZalnoVoPU", map);
	}

	@AfterClass
	public static void close() {
		factory.close();
	}

	private static void add(String id, String title, Status status, int failTimes, String fileName) {
		NicoContent c = new NicoContent();
		// Only the page link carries the id. The tests look rows up by getNicoId, expecting sm1
		// here to come from this link.
		c.setPageLink("http://www.nicovideo.jp/watch/" + id);
		c.setTitle(title);
		c.setStatus(status);
		c.setFailTimes(failTimes);
		c.setFileName(fileName);
		EntityManager m = factory.createEntityManager();
		m.getTransaction().begin();
		m.persist(c);
		m.getTransaction().commit();
		m.close();
	}

	/** nicoId to "status failTimes fileName" */
	private static Map<String, String> rows() {
		Map<String, String> rows = new HashMap<String, String>();
		EntityManager m = factory.createEntityManager();
		for (Object o : m.createQuery("SELECT c FROM NicoContent c").getResultList()) {
			NicoContent c = (NicoContent) o;
			rows.put(c.getNicoId(), c.getStatus() + " " + c.getFailTimes() + " " + c.getFileName());
		}
		m.close();
		return rows;
	}

	private static String print(Runnable r) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			r.run();
		} finally {
			System.setOut(out);
		}
		// Trimmed, so the line break after a printed message does not enter the comparison.
		return buf.toString("UTF-8").trim();
	}

	@Test
	public void syncResetsRowsWhoseFileIsGone() throws Exception {
		// sm1 has a matching .mp4 file and keeps GET_FILE with its failure count. sm2 has no file,
		// so sync puts it back to GET_INFO with failTimes 0 but keeps its file name, and reports
		// one row reset.
		new File(saveDir, "sm1_a.mp4").createNewFile();
		add("sm1", "a", Status.GET_FILE, 1, "sm1_a");
		add("sm2", "b", Status.GET_LOW, 2, "sm2low_b");

		assertEquals("1件を未取得に戻しました", print(() -> new DBUpdater().sync()));
		assertEquals("GET_FILE 1 sm1_a", rows().get("sm1"));
		assertEquals("GET_INFO 0 sm2low_b", rows().get("sm2"));
	}

	@Test
	public void sync4FindsFilesByTheNamePattern() throws Exception {
		// The files are named from the id plus the title, with the slash in c/d turned into an
		// underscore. A low suffix on the id yields GET_LOW. sm5 has no file and ends at GET_INFO
		// although it started as GET_FILE. Three rows updated are reported.
		new File(saveDir, "sm3_c_d.flv").createNewFile();
		new File(saveDir, "sm4low_e.mp4").createNewFile();
		add("sm3", "c/d", Status.GET_INFO, 0, null);
		add("sm4", "e", Status.GET_INFO, 0, null);
		add("sm5", "f", Status.GET_FILE, 0, null);

		assertEquals("3件の履歴を更新しました", print(() -> new DBUpdater().sync_for_4()));
		assertEquals("GET_FILE 0 sm3_c_d", rows().get("sm3"));
		assertEquals("GET_LOW 0 sm4low_e", rows().get("sm4"));
		assertEquals("GET_INFO 0 null", rows().get("sm5"));
	}
}
