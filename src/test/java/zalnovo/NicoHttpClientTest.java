/*
 * Exercises the public calls of NicoHttpClient against the site started by NicoStubSupport: login
 * and logout, feed and mylist parsing, search with paging and sorting, video info, downloads with
 * progress, comment files, adding to a mylist and use of a proxy. Tests that need a session get
 * one through loggedIn, and the others use a fresh client with no session.
 */
package zalnovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalnovo.entity.NicoContent;
import zalnovo.search.SearchKind;
import zalnovo.search.SearchResult;
import zalnovo.search.SortKind;
import zalnovo.search.SortOrder;

/**
 * The public calls of NicoHttpClient against the stand-in (stubs/catalog.txt).
 */
public class NicoHttpClientTest {
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		// This must run before any client is built, because it points user.home at the temporary
		// folder.
		NicoStubSupport.startStub(home);
	}

	private static NicoHttpClient loggedIn() throws Exception {
		NicoHttpClient client = new NicoHttpClient();
		// Asserting here stops the test at once on a failed login, instead of the failure showing
		// up later as a missing session.
		assertTrue(client.login("test@example.com", "nicopass"));
		return client;
	}

	private static List<String> ids(List<NicoContent> list) {
		List<String> ids = new ArrayList<String>();
		for (NicoContent c : list) {
			ids.add(c.getNicoId());
		}
		return ids;
	}

	@Test
	public void loginWithTheAccountOnlyAndLogout() throws Exception {
		// A wrong password must give false rather than an exception.
		assertFalse(new NicoHttpClient().login("test@example.com", "wrong"));
		assertTrue(loggedIn().logout());
	}

	@Test
	public void rankingFeedLosesRankAndKeepsIdDescriptionAndThumbnail() throws Exception {
		List<NicoContent> list = new NicoHttpClient().getContentsFromRss("http://www.nicovideo.jp/ranking/mylist/daily/all?rss=atom");
		// The daily ranking feed is expected to hold eight entries. The first keeps its ID,
		// description and thumbnail while its title is checked exactly.
		assertEquals(8, list.size());
		NicoContent first = list.get(0);
		assertEquals("猫の歌 / 弾いてみた", first.getTitle());
		assertEquals("sm101", first.getNicoId());
		assertEquals("猫の歌をピアノで弾きました。", first.getDescription());
		assertEquals("http://tn.smilevideo.jp/smile?i=101", first.getImageLink());
		assertEquals("料理:手早くカレー", new NicoHttpClient().loadMyListDaily().get(2).getTitle());
	}

	@Test
	public void mylistsAndThumbInfo() {
		NicoHttpClient client = new NicoHttpClient();
		assertEquals(Arrays.asList("sm101", "sm108"), ids(client.loadMyList("2001")));
		// An unknown mylist gives an empty list rather than an exception, and unknown or
		// unreadable videos give null.
		assertTrue(client.loadMyList("9999").isEmpty());
		NicoContent movie = client.loadMyMovie("sm102");
		assertEquals("sm102", movie.getNicoId());
		assertEquals("東京の夜景 空撮", movie.getTitle());
		assertNull(client.loadMyMovie("sm999"));
		assertNull(client.loadMyMovie("sm107"));
	}

	@Test
	public void searchByKeywordAndTagInEveryOrder() throws Exception {
		NicoHttpClient client = new NicoHttpClient();
		SearchResult r = client.search(SearchKind.Keyword, "猫", SortKind.MyListRegistration, SortOrder.Down, 1);
		assertEquals(Arrays.asList("sm101", "sm108"), ids(r.getContents()));
		// A result with only one page has no links to other pages.
		assertTrue(r.getPages().isEmpty());
		// the deleted sm107 is a hit, but its info can't be read
		assertEquals(Arrays.asList("sm101"), ids(client.search(SearchKind.Tag, "音楽", SortKind.PostDate, SortOrder.Up, 1).getContents()));

		r = client.search(SearchKind.Tag, "日常", SortKind.PlayTimes, SortOrder.Down, 2);
		assertEquals(Arrays.asList("sm102", "nm105"), ids(r.getContents()));
		// Page 2 links to pages 1 and 3 but not to itself, in ascending order. Each link keeps the
		// sort and order parameters, e.g. page=3&sort=v&order=d for PlayTimes Down.
		assertEquals(Arrays.asList(1, 3), new ArrayList<Integer>(r.getPages().keySet()));
		assertTrue(r.getPages().get(3).contains("page=3&sort=v&order=d"));

		// There is one expected first page per sort kind and order, with Down before Up, in
		// SortKind declaration order. Adding a sort kind needs two more entries, or the index runs
		// past the array.
		String[] firstPages = {"sm101 sm102", "sm108 nm105", "sm101 sm103", "sm108 nm105", "sm101 sm103", "nm105 sm108", "sm108 sm101", "nm105 sm103"};
		int i = 0;
		for (SortKind sort : SortKind.values()) {
			for (SortOrder order : new SortOrder[] {SortOrder.Down, SortOrder.Up}) {
				List<NicoContent> hits = client.search(SearchKind.Tag, "日常", sort, order, 1).getContents();
				// The message names the failing sort and order.
				assertEquals(sort + " " + order, firstPages[i++], String.join(" ", ids(hits)));
			}
		}
	}

	@Test
	public void videoInfoFollowsAliasAndFetchesThreadKey() throws Exception {
		NicoHttpClient client = loggedIn();
		// A numeric alias resolves to the real ID sm101. Its -250 puts its length between 60 and
		// 299, and it gets no thread key.
		VideoInfo sm = client.getVideoInfo("1300000101");
		assertEquals("sm101", sm.getRealVideoId());
		assertEquals("http://smile.nicovideo.jp/smile?v=sm101", sm.getVideoUrl().toString());
		assertEquals("http://www.nicovideo.jp/user/501", sm.getSmileUrl().toString());
		assertEquals(-250, sm.getResFrom());
		assertTrue(sm.getKeyMap().isEmpty());
		assertEquals("1300000105", client.getVideoInfo("nm105").getThreadId());
		VideoInfo official = client.getVideoInfo("so106");
		// so106 is long enough to get -1000 and, unlike the others, gets a thread key with
		// force_184 set.
		assertEquals(-1000, official.getResFrom());
		assertEquals("1", official.getKeyMap().get("force_184"));
		assertFalse(official.getKeyMap().get("threadkey").isEmpty());
		try {
			// Without login the getflv answer has no url, so the VideoInfo constructor throws
			// MalformedURLException.
			new NicoHttpClient().getVideoInfo("sm101");
			fail("getflv without a session has no video URL");
		} catch (MalformedURLException expected) {
		}
	}

	@Test
	public void downloadsWithFileNameAndProgress() throws Exception {
		NicoHttpClient client = loggedIn();
		final List<Long> sizes = new ArrayList<Long>();
		// The path has no extension; the client adds one, here .mp4.
		GetFlvResult r = client.getFlvFile(client.getVideoInfo("so106"), new File(home.getRoot(), "official").getPath(),
				new ProgressListener() {
					public void progress(long fileSize, long downloadSize) {
						// Every callback must report the same known total, and the downloaded
						// sizes must rise strictly and end at that total.
						assertEquals(432000, fileSize);
						sizes.add(downloadSize);
					}
				});
		assertEquals(new File(home.getRoot(), "official.mp4"), r.getFile());
		assertEquals(432000, r.getFile().length());
		assertEquals(NicoContent.Status.GET_FILE, r.getStatus());
		assertEquals("公式チャンネル", r.getAuthor());
		assertTrue(sizes.size() > 1);
		for (int i = 1; i < sizes.size(); i++) {
			assertTrue(sizes.get(i - 1) < sizes.get(i));
		}
		assertEquals(432000, (long) sizes.get(sizes.size() - 1));

		String eco = new File(home.getRoot(), "eco").getPath();
		VideoInfo economy = client.getVideoInfo("sm103");
		// sm103 is saved only when the boolean is true, and then as eco.mp4 with status GET_LOW;
		// otherwise the status stays GET_INFO.
		r = client.getFlvFile(economy, eco, NicoContent.Status.GET_INFO, false, ProgressListener.EMPTY_LISTENER);
		assertNull(r.getFile());
		assertEquals(NicoContent.Status.GET_INFO, r.getStatus());
		r = client.getFlvFile(economy, eco, NicoContent.Status.GET_INFO, true, ProgressListener.EMPTY_LISTENER);
		assertEquals(NicoContent.Status.GET_LOW, r.getStatus());
		assertEquals("eco.mp4", r.getFile().getName());
		// sm104 gives no file even when the boolean is true.
		r = client.getFlvFile(client.getVideoInfo("sm104"), eco, NicoContent.Status.GET_INFO, true, ProgressListener.EMPTY_LISTENER);
		assertNull(r.getFile());
		assertEquals(NicoContent.Status.GET_INFO, r.getStatus());
	}

	@Test
	public void commentsAndOwnerCommentsIncludingOfficial() throws Exception {
		NicoHttpClient client = loggedIn();
		VideoInfo vi = client.getVideoInfo("sm101");
		// .xml is appended to the given path, and the file should hold the viewer comments but not
		// the owner's.
		File comments = client.getCommentFile(vi, new File(home.getRoot(), "sm101").getPath());
		assertEquals("sm101.xml", comments.getName());
		String xml = FileUtils.readFileToString(comments, "UTF-8");
		assertTrue(xml.contains("かわいい") && xml.contains("88888888") && !xml.contains("ご視聴"));
		// Here the path already ends in .xml, and the owner comments are kept apart from the
		// viewer comments.
		xml = FileUtils.readFileToString(client.getTCommentFile(vi, new File(home.getRoot(), "sm101tc.xml").getPath()), "UTF-8");
		assertTrue(xml.contains("ご視聴ありがとうございます") && !xml.contains("かわいい"));
		// For the official so106 the response must report resultcode 0 and contain its comments.
		xml = FileUtils.readFileToString(client.getCommentFile(client.getVideoInfo("so106"), new File(home.getRoot(), "so106").getPath()), "UTF-8");
		assertTrue(xml.contains("resultcode=\"0\"") && xml.contains("OP神"));
	}

	@Test
	public void addMyListShowsInItsFeed() throws Exception {
		NicoHttpClient client = loggedIn();
		client.addMyList("2002", "sm102");
		assertEquals(Arrays.asList("sm102"), ids(client.loadMyList("2002")));
		// An unknown mylist and a call without a session both surface as IOException.
		try {
			client.addMyList("9999", "sm102");
			fail("unknown mylist");
		} catch (IOException expected) {
		}
		try {
			new NicoHttpClient().addMyList("2002", "sm101");
			fail("no session, no token");
		} catch (IOException expected) {
		}
	}

	@Test
	public void proxyIsUsed() {
		assertEquals("東京の夜景 空撮", new NicoHttpClient("localhost", 80).loadMyMovie("sm102").getTitle());
		// Port 1 gives no connection, so loadMyMovie returns null rather than throwing.
		assertNull(new NicoHttpClient("localhost", 1).loadMyMovie("sm102"));
	}
}
