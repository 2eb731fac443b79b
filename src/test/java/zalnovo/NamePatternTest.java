/*
 * Checks placeholder substitution, the low marker and per-character title cleaning, and that a
 * pattern with no placeholders comes back unchanged.
 */
package zalnovo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NamePatternTest {
	@Test
	public void placeholdersAndReplacement() {
		NamePattern np = new NamePattern("[{id}{low}]{title}", "\\/:*?\"<>|", "_", "a/b:c?");
		assertEquals("[sm9]a_b_c_", np.createFileName("sm9", true));
		assertEquals("[sm9low]a_b_c_", np.createFileName("sm9", false));
	}

	@Test
	public void patternWithoutPlaceholdersIsKept() {
		assertEquals("video", new NamePattern("video", "", "", "title").createFileName("sm9", false));
	}
}
