/*
 * Opens the config window on a prepared settings file. It checks that the fields show the stored
 * values, that Save writes every key and reports success, and that a failed save shows an error
 * dialog. The frame is built once for the class on the event thread. Helpers read its private
 * fields by reflection and drive Save by polling for the dialog it opens.
 */
package zalnovo.gui.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalnovo.Config;

/**
 * The config window on a written config; needs a display (the README runs the tests under xvfb-run).
 */
public class ConfigFrameTest {
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	private static ConfigFrame frame;

	@BeforeClass
	public static void open() throws Exception {
		// Set before any Config call, so the singleton and its files live in the temporary folder.
		System.setProperty("user.home", home.getRoot().getPath());
		Config.createNewConfigFiles();
		PropertiesConfiguration p = new PropertiesConfiguration();
		p.setProperty("nicovideo.mail", "test@example.com");
		p.setProperty("path.db", new File(home.getRoot(), "hist").getPath());
		p.setProperty("download.wait", "5");
		p.setProperty("download.retry", "4");
		p.setProperty("download.low", "true");
		p.setProperty("download.mylist", "2001");
		// Stored before the frame is created, so the frame shows these values.
		Config.getInstance().updateConfigFile(p);
		SwingUtilities.invokeAndWait(() -> {
			frame = new ConfigFrame();
			frame.setVisible(true);
		});
	}

	private static Object field(String name) throws Exception {
		Field f = ConfigFrame.class.getDeclaredField(name);
		// The fields are private, so access checks are switched off first.
		f.setAccessible(true);
		return f.get(frame);
	}

	private static String text(String name) throws Exception {
		return ((JTextField) field(name)).getText();
	}

	/** Presses Save and returns the message of the dialog that it shows, closing the dialog. */
	private static String save() throws Exception {
		JButton button = (JButton) field("saveButton");
		// invokeLater is used because the click opens a modal dialog, which would block an
		// invokeAndWait until the dialog closed.
		SwingUtilities.invokeLater(button::doClick);
		// Polls up to 100 times with 100 ms pauses, about ten seconds, for a shown dialog.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					// The option pane is taken to be the first component of the dialog's content
					// pane. Disposing the dialog on the event thread lets the blocked click
					// return.
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					SwingUtilities.invokeAndWait(w::dispose);
					return pane.getMessage().toString();
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog");
	}

	@Test
	public void showsTheConfigAndSavesAllKeys() throws Exception {
		assertEquals(Config.getConfigfile().getAbsolutePath(), text("configFileField"));
		assertEquals(Config.getFeedUrlFile().getAbsolutePath(), text("feedFileField"));
		assertEquals("test@example.com", text("idField"));
		assertEquals(new File(home.getRoot(), "hist").getPath(), text("dbPathField"));
		assertEquals("{id}{low}_{title}", text("namePatternField"));
		assertEquals("\\/:*?\"<>|", text("replaceFromField"));
		// Spinner values are Integers, so they compare equal to the boxed ints.
		assertEquals(5, ((JSpinner) field("waitSpinner")).getValue());
		assertEquals(4, ((JSpinner) field("retrySpinner")).getValue());
		assertTrue(((JCheckBox) field("lowDownloadCheckBox")).isSelected());

		// The edits are made on the event thread, as user input would be.
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JTextField) field("idField")).setText("other@example.com");
				((JCheckBox) field("lowDownloadCheckBox")).setSelected(false);
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		});
		assertTrue(save().endsWith("を更新しました"));
		PropertiesConfiguration saved = new PropertiesConfiguration(Config.getConfigfile());
		// Ten default keys plus download.mylist.
		assertEquals("the ten keys and the mylist", 11, countKeys(saved));
		assertEquals("other@example.com", saved.getString("nicovideo.mail"));
		assertEquals(new File(home.getRoot(), "hist").getPath(), saved.getString("path.db"));
		assertEquals("5", saved.getString("download.wait"));
		assertFalse(saved.getBoolean("download.low"));
		assertEquals("2001", saved.getString("download.mylist"));
		// The singleton sees the saved folder, with history appended.
		assertEquals(new File(new File(home.getRoot(), "hist"), "history").getPath(), Config.getInstance().getDbFile());
	}

	private static int countKeys(PropertiesConfiguration p) {
		int n = 0;
		// The update clause advances the iterator, so the body only counts.
		for (Iterator<String> it = p.getKeys(); it.hasNext(); it.next()) {
			n++;
		}
		return n;
	}

	@Test
	public void failedSaveShowsTheError() throws Exception {
		File file = Config.getConfigfile();
		File kept = new File(home.getRoot(), "kept.properties");
		// A directory in the file's place makes saving fail. The finally restores the file, so the
		// other test still finds it whichever order the tests run in.
		FileUtils.moveFile(file, kept);
		file.mkdir();
		try {
			assertEquals("保存に失敗しました", save());
		} finally {
			file.delete();
			FileUtils.moveFile(kept, file);
		}
	}
}
