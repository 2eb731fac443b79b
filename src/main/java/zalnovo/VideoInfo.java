/*
 * Holds the details parsed from a getflv response plus an optional thread key map. The constructor
 * decodes each URL-encoded value once, and the getters then only return stored values.
 */
package zalnovo;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * getflv APIから取得した動画の情報です。
 */
public class VideoInfo {
	private final String realVideoId;
	private final String threadId;
	private final URL videoUrl;
	private final URL messageUrl;
	private final URL smileUrl;
	private final String userId;
	private final int videoLength;
	private final Map<String, String> keyMap;

	/**
	 * @param realVideoId 本来の動画ID
	 * @param map getflvの結果(値はURLエンコードされたまま)
	 * @param keyMap thread keyの取得結果(公式動画以外は空)
	 * @throws MalformedURLException 動画やメッセージサーバのURLが無い、または不正な場合
	 */
	public VideoInfo(String realVideoId, Map<String, String> map, Map<String, String> keyMap)
			throws MalformedURLException {
		this.realVideoId = realVideoId;
		// The video and message URLs are required: a missing key decodes to null and makes the URL
		// constructor throw, while a missing link only leaves smileUrl null.
		this.videoUrl = new URL(decode(map.get("url")));
		this.messageUrl = new URL(decode(map.get("ms")));
		String link = decode(map.get("link"));
		this.smileUrl = (link == null) ? null : new URL(link);
		this.threadId = decode(map.get("thread_id"));
		this.userId = decode(map.get("user_id"));
		// A missing or non-numeric length throws NumberFormatException here.
		this.videoLength = Integer.parseInt(decode(map.get("l")));
		this.keyMap = keyMap;
	}

	private static String decode(String value) {
		return (value == null) ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	public String getRealVideoId() {
		return realVideoId;
	}

	public String getThreadId() {
		return threadId;
	}

	public URL getVideoUrl() {
		return videoUrl;
	}

	public URL getMessageUrl() {
		return messageUrl;
	}

	/** 投稿者のページ。無い場合はnull */
	public URL getSmileUrl() {
		return smileUrl;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * 取得するコメント数をマイナスで返します。動画が長いほど多く取得します。
	 */
	public int getResFrom() {
		// The bounds use the same unit as the l value; e.g. 59 gives -100, 60 to 299 give -250,
		// 300 to 599 give -500, and 600 or more give -1000.
		if (videoLength < 60) {
			return -100;
		} else if (videoLength < 300) {
			return -250;
		} else if (videoLength < 600) {
			return -500;
		}
		return -1000;
	}

	public Map<String, String> getKeyMap() {
		return keyMap;
	}
}
