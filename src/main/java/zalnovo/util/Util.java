/*
 * Pulls video IDs, page links and a user name out of HTML with regular expressions, each reading
 * the whole stream as UTF-8 text. Also maps a Content-Type to a file extension.
 */
package zalnovo.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * ニコ動のページを解析するユーティリティです。渡されたストリームは閉じません。
 */
public class Util {
	/**
	 * Group 1 is the text between watch/ and the closing quote, e.g. sm9.
	 */
	private static final Pattern SEARCH_HIT = Pattern.compile("<a href=\"watch/([^\"]+)\" class=\"watch\">");
	/**
	 * Group 1 is the whole href, and group 2 is the page number from a page parameter that follows
	 * ? or &.
	 */
	private static final Pattern OTHER_PAGE = Pattern.compile("href=\"([^\"]*[?&]page=(\\d+)[^\"]*)\"");
	private static final Pattern USER_NAME = Pattern.compile("<span id=\"user_name\">([^<]*)</span>");

	private Util() {
	}

	/**
	 * 検索結果ページから動画を、ページの順に取り出します。
	 */
	public static List<Result> parseSearchResult(InputStream is) throws IOException {
		List<Result> results = new ArrayList<Result>();
		Matcher m = SEARCH_HIT.matcher(IOUtils.toString(is, "UTF-8"));
		while (m.find()) {
			results.add(new Result(m.group(1)));
		}
		return results;
	}

	/**
	 * 検索結果ページから、他のページ番号とそのリンクを取り出します。
	 */
	public static TreeMap<Integer, String> getOtherPages(InputStream is) throws IOException {
		TreeMap<Integer, String> pages = new TreeMap<Integer, String>();
		Matcher m = OTHER_PAGE.matcher(IOUtils.toString(is, "UTF-8"));
		while (m.find()) {
			// Keys sort page numbers in ascending order; a page linked twice keeps the last href
			// found.
			pages.put(Integer.valueOf(m.group(2)), m.group(1));
		}
		return pages;
	}

	/**
	 * 投稿者のページから投稿者名を取り出します。見つからなければnull。
	 */
	public static String getUserName(InputStream is) throws IOException {
		Matcher m = USER_NAME.matcher(IOUtils.toString(is, "UTF-8"));
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Content-Typeからファイルの拡張子を決めます。
	 */
	public static String getExtention(String contentType) {
		if ("video/flv".equals(contentType) || "video/x-flv".equals(contentType)) {
			return "flv";
		} else if ("video/mp4".equals(contentType)) {
			return "mp4";
		} else if ("application/x-shockwave-flash".equals(contentType)) {
			return "swf";
		}
		// Other types fall back to the subtype, e.g. video/webm gives webm; a value with no slash
		// is returned whole.
		return contentType.substring(contentType.indexOf('/') + 1);
	}
}
