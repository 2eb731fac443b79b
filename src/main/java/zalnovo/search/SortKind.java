/*
 * Sort orders, each pairing a one-letter key string with a Japanese display label, and both are
 * returned unchanged by the getters.
 */
package zalnovo.search;

public enum SortKind {
	MyListRegistration("m", "マイリスト登録数"),
	PlayTimes("v", "再生回数"),
	LastCommentDate("n", "最終コメント日"),
	PostDate("f", "投稿日"),
	;

	private final String key;
	private final String description;

	SortKind(String key, String description){
		this.key = key;
		this.description = description;
	}

	public String getKey(){
		return this.key;
	}

	public String getDescription(){
		return this.description;
	}
}
