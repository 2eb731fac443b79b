/*
 * Command-line entry point that shows help or the version, opens the Swing config window, runs one
 * of two updater sync modes, or runs the automatic update. The automatic update in start first
 * collects content from each configured RSS feed (capped per feed) and from each configured
 * mylist. It then registers unseen video IDs in an H2 database through JPA and commits. Finally it
 * logs in and downloads every entry not yet in GET_FILE status, pausing between downloads and
 * saving each outcome in its own transaction.
 */
package zalnovo.main;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import zalnovo.Config;
import zalnovo.GetFlvResult;
import zalnovo.NamePattern;
import zalnovo.NicoHttpClient;
import zalnovo.ProgressListener;
import zalnovo.VideoInfo;
import zalnovo.entity.NicoContent;
import zalnovo.gui.config.ConfigFrame;
import zalnovo.update.DBUpdater;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * コマンドラインからプログラムを起動するメインクラスです。
 */
public class Main{
	public final static String VERSION = "version 0.8.1";
	private static Log log = LogFactory.getLog(Main.class);

	/**
	 * 設定ファイルが新規作成された場合、または-pオプションを指定した場合はGUIのコンフィグ画面が表示されます。
	 * それ以外でオプションを指定せず起動した場合は自動更新が実行されます。<br>
	 * 自動更新を実行したい場合は、"日刊ランキングの取得件数"や"更新対象マイリスト"などを各種設定でセットした上で、
	 * 単にjarファイルを引数なし起動すれば大丈夫です。
	 * 
	 * @param args コマンドラインオプション
	 * @throws Exception　各種設定ファイルの読み込み・解析時のエラーおよび自動更新中のエラーが発生した場合の例外
	 */
	public static void main(String[] args) throws Exception{
		boolean configCreated = Config.createNewConfigFiles();

		CommandLineParser parser = new PosixParser();
		Options options = createOptions();
		try {
			CommandLine line = parser.parse(options, args);
			if(line.hasOption("help")) {
				HelpFormatter f = new HelpFormatter();
				f.printHelp("java -jar ZalnoVo.jar [option]", options);
				return;
			}
			if(line.hasOption("version")) {
				System.out.println(VERSION);
				return;
			}
			if(line.hasOption("property")) {
				propertyOpen();
				return;
			}
		} catch(ParseException exp) {
			HelpFormatter f = new HelpFormatter();
			f.printHelp("java -jar ZalnoVo.jar [option]", options);
			return;
		}

		// Checked only after option parsing, so help and version still work on a first run that
		// has just created the config files.
		if(configCreated){
			propertyOpen();
			return;
		}

		DBUpdater updater = new DBUpdater();
		// Reads the raw first argument rather than a parsed option, so "sync" and "sync4" bypass
		// the Options set.
		if(args.length > 0 && "sync".equals(args[0])){
			updater.sync();
			return;
		}else if(args.length > 0 && "sync4".equals(args[0])){
			updater.sync_for_4();
			return;
		}

		updater.update();
		new Main().start();
	}

	private static Options createOptions() throws IllegalArgumentException	{
		Options options = new Options();
		options.addOption("h", "help", false, "このメッセージを表示します");
		options.addOption("p", "property", false, "コンフィグ設定画面を起動します");
		options.addOption("v", "version", false, "バージョン情報を表示します");
		return options;
	}

	/**
	 * invokeLater returns at once and main then returns, while the Swing event thread keeps the
	 * window running.
	 */
	private static void propertyOpen(){
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				//ウインドウの見た目（ルックアンドフィール）を設定
				ConfigFrame.setLookAndFeel();

				//ウインドウ作成
				JFrame frame = new ConfigFrame();
				frame.setLocationByPlatform(true);
				frame.setVisible(true);
			}
		});
	}


	/**
	 * 自動更新を開始するメソッドです。
	 */
	@SuppressWarnings("unchecked")
	public void start(){
		log.info("program start");

		Config config = Config.getInstance();

		//日刊ランキング取得タスク
		List<NicoContent> dailyList = new ArrayList<NicoContent>();
		//マイリスト取得タスク
		ArrayList<List<NicoContent>> myLists = new ArrayList<List<NicoContent>>();

		NicoHttpClient instance = null;
		try{
			//動画リスト取得
			log.info("リストを取得します");

			instance = new NicoHttpClient();

			//日刊ランキング取得指定がある場合取得する
			List<Config.NicoFeed> feeds = config.getNicoFeeds();
			for(Config.NicoFeed f : feeds){
				List<NicoContent> list = instance.getContentsFromRss(f.getUrl());
				int count = 0;
				for(NicoContent c : list){
					// Takes only the first getNumber() entries of each feed: with a limit of 10
					// and 30 items, items 0 to 9 are added, and a limit of 0 adds none.
					if(count >= f.getNumber())break;
					dailyList.add(c);
					count++;
				}
			}

			List<String> mylists = config.getDownLoadMyList();
			for(String listNo : mylists){
				List<NicoContent> list = instance.loadMyList(listNo);
				myLists.add(list);
			}

		}catch(Exception e){
			e.printStackTrace();
			// Any failure while listing aborts the whole run before the database is opened, so
			// nothing is registered or downloaded.
			return;
		}


		log.info("今回取得したデータを過去の取得データと比較します");
		//新規ファイル登録
		HashMap<String, String> map = new HashMap<String, String>();
		// Overrides the persistence unit's JDBC URL with the configured H2 file.
		map.put("toplink.jdbc.url", "jdbc:h2:"+config.getDbFile());
		EntityManagerFactory factory = Persistence.createEntityManagerFactory("ZalnoVoPU",map);
		EntityManager manager = factory.createEntityManager();

		EntityTransaction transaction = manager.getTransaction();
		transaction.begin();

		try{
			//リストから取得した動画IDやタイトルのうち未登録のものをDBに登録
			for(NicoContent c : dailyList){
				save(manager, c);
			}
			for(List<NicoContent> l : myLists){
				for(NicoContent c : l){
					save(manager, c);
				}
			}

			// Committing here keeps the newly registered entries even if a later download fails.
			transaction.commit();

			//ステータスがGET_FILE以外のファイルを取得
			//=>ファイル取得に失敗しているか、ファイルを取得できていない
			Query query = manager.createQuery("SELECT cont FROM NicoContent AS cont WHERE ?1 <> cont.status")
				.setParameter(1, NicoContent.Status.GET_FILE);

			// Also returns entries registered in earlier runs whose file was never obtained, not
			// only the ones added above.
			List<NicoContent> results = query.getResultList();

			instance.login(config.getNicoMail(), config.getNicoPassword());

			Date prevDate = null;
			for(NicoContent c : results){
				//既定回数以上失敗しているファイルは取得を一時中断
				if(c.getFailTimes() >= config.getMaxRetry())continue;


				if(prevDate != null){
					Date nowDate = Calendar.getInstance().getTime();
					// The pause is the wait time minus the time since the previous download began:
					// a 10 s wait after 4000 ms elapsed sleeps 6000 ms, and no pause happens
					// before the first entry.
					long sleep = nowDate.getTime() - prevDate.getTime();
					sleep = (config.getWaitTime() * 1000) - sleep;
					if(sleep > 0){
						// Integer division truncates, so 6500 ms logs as 6 seconds.
						log.info("" + (sleep/1000) + "秒待機します。");
						try{
							Thread.sleep(sleep);
						}catch(InterruptedException e){
							// An interrupt only ends the pause early, and processing carries on
							// with this entry.
							log.info("スリープ中断",e);
						}
					}
				}
				// Set before the download, so the wait is counted from the start of the previous
				// download, not from its end.
				prevDate = Calendar.getInstance().getTime();

				File saveDir = new File(config.getSrcSaveDir());

				NamePattern np = new NamePattern(
					config.getFileNamePattern(), config.getFileNameReplaceFrom(),
					config.getFileNameReplaceTo(), c.getTitle());

				log.info("ファイルを取得します: " + c.getNicoId() + " " + c.getTitle());

				try{
					VideoInfo vi = instance.getVideoInfo(c.getNicoId());
					GetFlvResult result = instance.getFlvFile(
						vi, saveDir, np, c.getStatus(), config.needLowFile(),
						ProgressListener.EMPTY_LISTENER);
					// A skipped or failed download has no file, and keeps the recorded name.
					if(result.getFile() != null){
						c.setFileName(FilenameUtils.getBaseName(result.getFile().toString()));
					}
					c.setAuthor(result.getAuthor());
					NicoContent.Status status = result.getStatus();
					c.setStatus(status);
					// A result that ends at GET_INFO counts as a failure toward the retry limit.
					if(status == NicoContent.Status.GET_INFO){
						c.setFailTimes(c.getFailTimes() + 1);
					}
				}catch(Exception ex){
					// The status is left unchanged on an exception, so the entry is queried again
					// on the next run until it reaches the retry limit.
					c.setFailTimes(c.getFailTimes() + 1);
					log.error("ファイル取得に失敗しました: " + c.getNicoId() + ", 通算失敗回数: " + c.getFailTimes(), ex);
				}

				// One transaction per entry keeps earlier results saved if a later entry fails.
				transaction.begin();
				manager.persist(c);
				transaction.commit();
				log.info("完了しました");
			}
		}catch(Exception ex){
			ex.printStackTrace();
			// Only the active transaction is rolled back, so entries already committed keep their
			// results.
			if(transaction.isActive()){
				transaction.rollback();
			}
			return;
		}finally{
			manager.close();
			factory.close();
		}
	}

	/**
	 * Registers c only if no row has the same video ID; an existing row is left untouched even if
	 * its title differs.
	 */
	private void save(EntityManager manager, NicoContent c){
		//重複登録があるかチェック(動画IDで判断)
		Query query = manager.createQuery("SELECT cont FROM NicoContent AS cont WHERE ?1 = cont.nicoId")
			.setParameter(1, c.getNicoId());

		List<NicoContent> resList = query.getResultList();
		if(resList.isEmpty()){
			//新規登録
			log.info("NEW! " + c.getNicoId() + " : " + c.getTitle());
			manager.persist(c);
		}
	}
}
