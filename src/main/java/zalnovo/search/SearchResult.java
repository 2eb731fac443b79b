/*
 * Holds one search's content list together with a TreeMap of page entries keyed by integer, kept
 * in ascending key order; both are stored and returned as given.
 */
package zalnovo.search;

import java.util.ArrayList;
import java.util.TreeMap;

import zalnovo.entity.NicoContent;

public class SearchResult {
	private final ArrayList<NicoContent> contents;
	private final TreeMap<Integer, String> pages;

	public SearchResult(ArrayList<NicoContent> contents, TreeMap<Integer, String> pages) {
		super();
		this.contents = contents;
		this.pages = pages;
	}

	public ArrayList<NicoContent> getContents() {
		return contents;
	}

	public TreeMap<Integer, String> getPages() {
		return pages;
	}

}
