/*
 * Maintains the H2 history database through JPA. update creates the NICOCONTENT table when it is
 * missing, and the two sync methods reconcile stored rows with the files present in the save
 * folder. Both sync methods go through updateRows, which lists the folder once, changes every row
 * in one transaction and counts the rows that were changed.
 */
package zalnovo.update;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import zalnovo.Config;
import zalnovo.NamePattern;
import zalnovo.entity.NicoContent;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 履歴DBの作成と、保存フォルダとの同期を行います。
 */
public class DBUpdater {
	private static Log log = LogFactory.getLog(DBUpdater.class);

	private final Config config = Config.getInstance();

	/**
	 * 履歴DBにテーブルが無ければ(新しいDBなら)作成します。既存のDBはそのままです。
	 */
	public void update() throws SQLException {
		String url = "jdbc:h2:" + config.getDbFile();
		Connection con = DriverManager.getConnection(url, "sa", "");
		try {
			// H2 keeps unquoted identifiers in upper case, so the table is looked up as
			// NICOCONTENT. The finally block closes the connection on the early return as well.
			ResultSet rs = con.getMetaData().getTables(null, null, "NICOCONTENT", null);
			if (rs.next()) {
				return;
			}
		} finally {
			con.close();
		}
		log.info("履歴DBのテーブルを作成します");
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("toplink.jdbc.url", url);
		map.put("toplink.ddl-generation", "create-tables");
		// Java SEではDDLのファイルも必ず書かれるため、カレントではなくDBフォルダに置く
		map.put("toplink.application-location", new File(config.getDbFile()).getParent());
		// Opening and closing one EntityManager makes the provider deploy and run create-tables;
		// the factory is then closed because nothing else uses it.
		EntityManagerFactory factory = Persistence.createEntityManagerFactory("ZalnoVoPU", map);
		factory.createEntityManager().close();
		factory.close();
	}

	/**
	 * 記録されたファイルが保存フォルダから無くなった動画を、次回取得し直すよう未取得に戻します。
	 */
	public void sync() {
		updateRows("件を未取得に戻しました", (c, saved) -> {
			// Rows with no recorded file, or whose file base name is still present, are left
			// alone. The other rows keep their fileName but go back to info-only, with the failure
			// count reset.
			if (c.getFileName() == null || saved.contains(c.getFileName())) {
				return false;
			}
			c.setStatus(NicoContent.Status.GET_INFO);
			c.setFailTimes(0);
			return true;
		});
	}

	/**
	 * ファイル名を記録していない履歴について、現在の命名規則で保存フォルダを探し、
	 * 見つかったファイル名と取得状態を記録します。
	 */
	public void sync_for_4() {
		updateRows("件の履歴を更新しました", (c, saved) -> {
			if (c.getFileName() != null) {
				return false;
			}
			NamePattern np = new NamePattern(config.getFileNamePattern(),
					config.getFileNameReplaceFrom(), config.getFileNameReplaceTo(), c.getTitle());
			String normal = np.createFileName(c.getNicoId(), true);
			String low = np.createFileName(c.getNicoId(), false);
			NicoContent.Status before = c.getStatus();
			// The normal-quality name is tried before the economy one, so if both files exist the
			// row records the normal file.
			if (saved.contains(normal)) {
				c.setFileName(normal);
				c.setStatus(NicoContent.Status.GET_FILE);
			} else if (saved.contains(low)) {
				c.setFileName(low);
				c.setStatus(NicoContent.Status.GET_LOW);
			} else {
				c.setStatus(NicoContent.Status.GET_INFO);
			}
			// The row is counted if a file was found or its status moved. E.g. a GET_FILE row with
			// no matching file drops to GET_INFO and is counted, while an info-only row with no
			// file is not counted.
			return c.getFileName() != null || before != c.getStatus();
		});
	}

	/**
	 * 履歴の全行に、保存フォルダにあるファイル名(拡張子なし)の集合とともにchangeを適用して保存し、
	 * 変更した行数を表示します。
	 */
	@SuppressWarnings("unchecked")
	private void updateRows(String message, BiPredicate<NicoContent, Set<String>> change) {
		Set<String> saved = new HashSet<String>();
		// listFiles returns null when the folder is missing or is not a directory, which leaves
		// the set empty. Extensions are dropped so that names compare with the extension-less
		// names NamePattern builds.
		File[] files = new File(config.getSrcSaveDir()).listFiles();
		if (files != null) {
			for (File f : files) {
				saved.add(FilenameUtils.getBaseName(f.getName()));
			}
		}
		int num = 0;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("toplink.jdbc.url", "jdbc:h2:" + config.getDbFile());
		EntityManagerFactory factory = Persistence.createEntityManagerFactory("ZalnoVoPU", map);
		EntityManager manager = factory.createEntityManager();
		try {
			manager.getTransaction().begin();
			List<NicoContent> rows = manager.createQuery("SELECT cont FROM NicoContent AS cont").getResultList();
			for (NicoContent c : rows) {
				if (change.test(c, saved)) {
					num++;
				}
			}
			// The rows are managed entities, so the changes made by the predicate are written on
			// commit.
			manager.getTransaction().commit();
		} finally {
			manager.close();
			factory.close();
		}
		System.out.println(num + message);
	}
}
