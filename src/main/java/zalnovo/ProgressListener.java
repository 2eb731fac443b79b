package zalnovo;

/**
 * ダウンロードの進捗を受け取ります。
 */
public interface ProgressListener {
	/** 何もしないリスナ */
	ProgressListener EMPTY_LISTENER = new ProgressListener() {
		// Shared no-op, for callers that do not follow download progress.
		public void progress(long fileSize, long downloadSize) {
		}
	};

	/**
	 * @param fileSize ファイルサイズ(不明な場合は負の値)
	 * @param downloadSize ダウンロード済みのサイズ
	 */
	void progress(long fileSize, long downloadSize);
}
