/*
 * Creates, reads and updates the settings kept under user.home/.zalnovo: a properties file of
 * account, path, file-name and download options, and a text file of feed URLs with item counts.
 * The static path helpers and createNewConfigFiles read user.home again on every call, but
 * getInstance loads the properties file once and keeps that object for the rest of the JVM. So
 * user.home must be set, and createNewConfigFiles run, before the first getInstance.
 * updateConfigFile writes changes into the cached object and back to the file it was loaded from.
 */
package zalnovo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;

/**
 * ${user.home}/.zalnovo/ 以下の設定ファイルを読み書きするシングルトンです。
 */
public class Config {
	/**
	 * Lazily created by getInstance and never replaced once set, so changing user.home afterwards
	 * does not move it to another file.
	 */
	private static Config instance;

	private final PropertiesConfiguration properties;

	private Config() throws ConfigurationException {
		properties = new PropertiesConfiguration(getConfigfile());
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance. A load failure becomes
	 * an unchecked IllegalStateException and leaves instance null, so the next call tries again.
	 */
	public static synchronized Config getInstance() {
		if (instance == null) {
			try {
				instance = new Config();
			} catch (ConfigurationException ex) {
				throw new IllegalStateException(ex);
			}
		}
		return instance;
	}

	private static File getConfigDir() {
		return new File(System.getProperty("user.home"), ".zalnovo");
	}

	public static File getConfigfile() {
		return new File(getConfigDir(), "config.properties");
	}

	public static File getFeedUrlFile() {
		return new File(getConfigDir(), "feedurl.txt");
	}

	/**
	 * 設定フォルダと、無い方の設定ファイルを初期値で作成します。
	 *
	 * @return どちらかのファイルを作成した場合true
	 */
	public static boolean createNewConfigFiles() throws IOException, ConfigurationException {
		boolean created = false;
		getConfigDir().mkdirs();
		if (!getConfigfile().exists()) {
			// The save folder is made only when a new properties file is written, so an existing
			// config does not get it recreated.
			File saveDir = new File(getConfigDir(), "flv");
			saveDir.mkdirs();
			PropertiesConfiguration p = new PropertiesConfiguration();
			p.setProperty("nicovideo.mail", "");
			p.setProperty("nicovideo.password", "");
			p.setProperty("path.db", new File(getConfigDir(), "db").getPath());
			p.setProperty("path.savefile", saveDir.getPath());
			p.setProperty("savefilename.pattern", "{id}{low}_{title}");
			p.setProperty("savefilename.replace.from", "\\/:*?\"<>|");
			p.setProperty("savefilename.replace.to", "_");
			p.setProperty("download.wait", "10");
			p.setProperty("download.retry", "3");
			p.setProperty("download.low", "false");
			p.save(getConfigfile());
			created = true;
		}
		if (!getFeedUrlFile().exists()) {
			FileUtils.writeStringToFile(getFeedUrlFile(),
					"# フィードのURLと取得件数を空白で区切って1行に1つ書きます\n"
					+ "http://www.nicovideo.jp/ranking/mylist/daily/all?rss=atom 10\n", "UTF-8");
			created = true;
		}
		return created;
	}

	/**
	 * 渡された項目を設定ファイルに書き込みます。それ以外の項目はそのまま残ります。
	 */
	public void updateConfigFile(PropertiesConfiguration p) throws ConfigurationException {
		// Keys in p overwrite keys of the same name, and keys only in the file stay; e.g. merging
		// mail and download.wait keeps download.mylist and savefilename.pattern, as ConfigTest
		// checks.
		for (Iterator<String> keys = p.getKeys(); keys.hasNext();) {
			String key = keys.next();
			properties.setProperty(key, p.getProperty(key));
		}
		// save() with no argument writes to the file this configuration was loaded from.
		properties.save();
	}

	/**
	 * フィードファイルを読み込みます。空行と#で始まる行は読み飛ばします。
	 */
	public List<NicoFeed> getNicoFeeds() throws IOException {
		List<NicoFeed> feeds = new ArrayList<NicoFeed>();
		for (String line : FileUtils.readLines(getFeedUrlFile(), "UTF-8")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			// Splits on any run of whitespace, tabs included, so a line of a URL, a tab and 2
			// gives count 2. Each kept line needs a second token that parses as an int, and any
			// tokens after it are ignored.
			String[] elm = line.split("\\s+");
			feeds.add(new NicoFeed(elm[0], Integer.parseInt(elm[1])));
		}
		return feeds;
	}

	public List<String> getDownLoadMyList() {
		List<String> list = new ArrayList<String>();
		// Comma-separated values in the file come back as separate items; e.g. "11, 22" gives the
		// items 11 and 22.
		for (Object id : properties.getList("download.mylist")) {
			list.add(id.toString());
		}
		return list;
	}

	public String getNicoMail() {
		return properties.getString("nicovideo.mail");
	}

	public String getNicoPassword() {
		return properties.getString("nicovideo.password");
	}

	/** 履歴DBのファイル(拡張子なし)。path.dbはそのフォルダです。 */
	public String getDbFile() {
		return new File(properties.getString("path.db"), "history").getPath();
	}

	public String getSrcSaveDir() {
		return properties.getString("path.savefile");
	}

	public String getFileNamePattern() {
		return properties.getString("savefilename.pattern");
	}

	public String getFileNameReplaceFrom() {
		return properties.getString("savefilename.replace.from");
	}

	public String getFileNameReplaceTo() {
		return properties.getString("savefilename.replace.to");
	}

	public int getWaitTime() {
		return properties.getInt("download.wait");
	}

	public int getMaxRetry() {
		return properties.getInt("download.retry");
	}

	public boolean needLowFile() {
		return properties.getBoolean("download.low");
	}

	/**
	 * フィードファイルの1行分(URLと取得件数)。
	 */
	public static class NicoFeed {
		private final String url;
		private final int number;

		public NicoFeed(String url, int number) {
			this.url = url;
			this.number = number;
		}

		public String getUrl() {
			return url;
		}

		public int getNumber() {
			return number;
		}
	}
}
