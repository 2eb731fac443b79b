package zalnovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalnovo.entity.NicoContent;

public class NicoHttpClientTest {
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		NicoStubSupport.startStub(home);
	}

	@Test
	public void loginWithTheAccountOnly() throws Exception {
		assertTrue(new NicoHttpClient().login("test@example.com", "nicopass"));
		assertFalse(new NicoHttpClient().login("test@example.com", "wrong"));
	}

	@Test
	public void rankingFeedLosesRankAndKeepsIdDescriptionAndThumbnail() {
		List<NicoContent> list = new NicoHttpClient().getContentsFromRss("http://www.nicovideo.jp/ranking/mylist/daily/all?rss=atom");
		assertEquals(8, list.size());
		NicoContent first = list.get(0);
		assertEquals("猫の歌 / 弾いてみた", first.getTitle());
		assertEquals("sm101", first.getNicoId());
		assertEquals("猫の歌をピアノで弾きました。", first.getDescription());
		assertEquals("http://tn.smilevideo.jp/smile?i=101", first.getImageLink());
	}
}
