/*
 * Runs Main.main with command-line options and checks the printed text, using run to swap
 * System.out for a UTF-8 buffer. The class rule creates the temporary folder before the
 * BeforeClass method runs, so user.home already points into it when Main first runs.
 */
package zalnovo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainOptionTest {
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@BeforeClass
	public static void setHome() {
		System.setProperty("user.home", home.getRoot().getPath());
	}

	private static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			Main.main(args);
		} finally {
			// Restored in finally, so a Main.main that throws does not leave later tests printing
			// into this buffer.
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	@Test
	public void versionPrintsVersion() throws Exception {
		assertEquals("version 0.8.1", run("--version").trim());
	}

	@Test
	public void helpAndUnknownOptionPrintUsage() throws Exception {
		assertTrue(run("--help").startsWith("usage: java -jar ZalnoVo.jar [option]"));
		assertTrue(run("-x").contains("--property"));
	}
}
