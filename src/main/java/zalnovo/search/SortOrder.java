package zalnovo.search;

public enum SortOrder {
	/**
	 * The key is the order parameter, and the description is the display label.
	 */
	Up("a", "昇順"),
	/**
	 * The key becomes the order parameter, e.g. order=d for Down, as the tests check.
	 */
	Down("d", "降順"),
	;

	private final String key;
	private final String description;

	SortOrder(String key, String description){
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
