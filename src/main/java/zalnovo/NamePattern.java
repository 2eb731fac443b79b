/*
 * Builds an extension-less save file name by cleaning the title and then putting it, the video ID
 * and an economy marker into a pattern.
 */
package zalnovo;

/**
 * 保存ファイル名の命名規則です。{id}、{title}、{low}を置き換えてファイル名(拡張子なし)を作ります。
 */
public class NamePattern {
	private final String pattern;
	private final String replaceFrom;
	private final String replaceTo;
	private final String title;

	public NamePattern(String pattern, String replaceFrom, String replaceTo, String title) {
		this.pattern = pattern;
		this.replaceFrom = replaceFrom;
		this.replaceTo = replaceTo;
		this.title = title;
	}

	/**
	 * @param id 動画ID
	 * @param isNotLow 通常動画ならtrue、エコノミー動画ならfalse
	 * @return ファイル名
	 */
	public String createFileName(String id, boolean isNotLow) {
		String t = title;
		// ファイル名に使えない文字などを1文字ずつ置換
		for (char c : replaceFrom.toCharArray()) {
			t = t.replace(String.valueOf(c), replaceTo);
		}
		// {title} is substituted last, so braces inside a title stay literal; e.g. pattern
		// {id}{low}_{title}, ID sm9, a low file and title a/b give sm9low_a_b.
		return pattern.replace("{id}", id).replace("{low}", isNotLow ? "" : "low").replace("{title}", t);
	}
}
