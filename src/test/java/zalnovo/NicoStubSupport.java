package zalnovo;

import java.io.File;

import org.junit.rules.TemporaryFolder;

/**
 * Test helper: a fresh user.home for the test class, and the stand-in for the site (stubs/NicoStub.java)
 * started in this JVM. Each test class runs in its own JVM (surefire reuseForks=false).
 */
public final class NicoStubSupport {
	private NicoStubSupport() {
	}

	public static File startStub(TemporaryFolder home) throws Exception {
		// Set before starting, so everything in this JVM sees the temporary home.
		System.setProperty("user.home", home.getRoot().getPath());
		// Found by name in the default package through reflection, so that class must be on the
		// test classpath.
		Class.forName("NicoStub").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		return home.getRoot();
	}
}
