package zalnovo.search;

public enum SearchKind {
	/**
	 * The key is the path of the search page, and the description is the display label.
	 */
	Keyword("search", "キーワード"),
	/**
	 * Keys are path segments, so changing one changes the search URL that is requested.
	 */
	Tag("tag", "タグ"),
	;

	private final String key;
	private final String description;

	SearchKind(String key, String description){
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
