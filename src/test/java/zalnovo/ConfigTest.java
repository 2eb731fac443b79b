/*
 * Checks Config against files created in a temporary home folder: that the defaults are created
 * only once, that an update keeps untouched keys, and how feed lines are parsed.
 */
package zalnovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@BeforeClass
	public static void createFiles() throws Exception {
		// This must come before every Config call, since the paths come from user.home and the
		// singleton fixes its file when first built.
		System.setProperty("user.home", home.getRoot().getPath());
		assertTrue(Config.createNewConfigFiles());
		assertTrue(Config.getConfigfile().isFile() && Config.getFeedUrlFile().isFile());
		// Both files now exist, so a second call creates nothing.
		assertFalse(Config.createNewConfigFiles());
		// Appended so that updateKeepsOtherKeys can check that a key it does not pass survives the
		// merge.
		FileUtils.writeStringToFile(Config.getConfigfile(), "download.mylist = 11, 22\n", "UTF-8", true);
	}

	@Test
	public void updateKeepsOtherKeys() throws Exception {
		Config config = Config.getInstance();
		PropertiesConfiguration p = new PropertiesConfiguration();
		p.setProperty("nicovideo.mail", "a@example.com");
		p.setProperty("download.wait", "3");
		config.updateConfigFile(p);

		assertEquals("a@example.com", config.getNicoMail());
		assertEquals(3, config.getWaitTime());
		// Reloads from disk to prove that the merge was saved and is not only held in memory.
		PropertiesConfiguration saved = new PropertiesConfiguration(Config.getConfigfile());
		assertEquals("a@example.com", saved.getString("nicovideo.mail"));
		assertEquals(Arrays.asList("11", "22"), saved.getList("download.mylist"));
		assertEquals("{id}{low}_{title}", saved.getString("savefilename.pattern"));
	}

	@Test
	public void feedLinesSkipCommentsAndBlanks() throws Exception {
		FileUtils.writeStringToFile(Config.getFeedUrlFile(),
				"# comment\n\nhttp://a/ranking?rss=atom 5\n  \nhttp://b/mylist/1?rss=atom\t2\n", "UTF-8");
		List<Config.NicoFeed> feeds = Config.getInstance().getNicoFeeds();
		assertEquals(2, feeds.size());
		assertEquals("http://a/ranking?rss=atom", feeds.get(0).getUrl());
		assertEquals(5, feeds.get(0).getNumber());
		assertEquals("http://b/mylist/1?rss=atom", feeds.get(1).getUrl());
		assertEquals(2, feeds.get(1).getNumber());
	}
}
