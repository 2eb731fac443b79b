/*
 * Immutable triple returned by a video download: the saved file, the status to record for the
 * video and the author name, each fixed at construction.
 */
package zalnovo;

import java.io.File;

import zalnovo.entity.NicoContent;

/**
 * 動画ファイル取得の結果です。ファイルを取得できなかった場合、fileはnullです。
 */
public class GetFlvResult {
	private final File file;
	private final NicoContent.Status status;
	private final String author;

	public GetFlvResult(File file, NicoContent.Status status, String author) {
		this.file = file;
		this.status = status;
		this.author = author;
	}

	public File getFile() {
		return file;
	}

	public NicoContent.Status getStatus() {
		return status;
	}

	public String getAuthor() {
		return author;
	}
}
