/*
 * Holds the video ID captured from one search hit link.
 */
package zalnovo.util;

/**
 * 検索結果ページの1件です。
 */
public class Result {
	private final String id;

	public Result(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
