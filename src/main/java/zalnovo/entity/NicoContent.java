/*
 * JPA entity for one history row: a video's ID, title, links, description, author, saved file
 * name, download status and failure count, keyed by a generated number.
 */
package zalnovo.entity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * 取得した動画1件分の情報です。履歴DBに保存されます。
 */
@Entity
public class NicoContent implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Status {
		/** 情報のみ取得済み */
		GET_INFO,
		/** 動画ファイル取得済み */
		GET_FILE,
		/** エコノミー動画ファイル取得済み */
		GET_LOW
	}

	@Id
	@GeneratedValue
	private Long id;
	private String nicoId;
	private String title;
	private String pageLink;
	/**
	 * New rows start as info-only with zero failures.
	 */
	private Status status = Status.GET_INFO;
	private int failTimes;
	private String fileName;
	private String author;
	@Lob
	private String description;
	private String imageLink;

	public String getNicoId() {
		return nicoId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * ページリンクを設定します。動画IDにはリンクの最後の部分(.../watch/sm9 なら sm9)が入ります。
	 */
	public void setPageLink(String pageLink) {
		this.pageLink = pageLink;
		// Everything after the last slash becomes the ID. A link with no slash becomes the ID as a
		// whole, and a null link throws NullPointerException.
		this.nicoId = pageLink.substring(pageLink.lastIndexOf('/') + 1);
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public int getFailTimes() {
		return failTimes;
	}

	public void setFailTimes(int failTimes) {
		this.failTimes = failTimes;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageLink() {
		return imageLink;
	}

	public void setImageLink(String imageLink) {
		this.imageLink = imageLink;
	}
}
