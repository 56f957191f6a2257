/*
 * Holds one entry of the post list as strings. Only the file name, date, comment, pen name, good
 * count and tag can be read back; the other fields are just stored when set.
 */
package jp.co.zalveza.postsgalleryviewerlib;

/**
 * 投稿一覧Xmlの1エントリ
 */
public class XmlItems {
	private String totalItems;
	private String categoryName;
	/**
	 * Keys both the image URL under images/ and the good records in SerializableData.
	 */
	private String fileName;
	private String categoryNo;
	private String date;
	private String comment;
	private String penName;
	/**
	 * Kept as text; after a good it holds the trimmed server reply.
	 */
	private String good;
	private String download;
	private String mail;
	private String device;
	private String tag;

	public void setTotalItems(String totalItems) {this.totalItems = totalItems;}
	public void setCategoryName(String categoryName) {this.categoryName = categoryName;}
	public String getFileName() {return this.fileName;}
	public void setFileName(String fileName) {this.fileName = fileName;}
	public void setCategoryNo(String categoryNo) {this.categoryNo = categoryNo;}
	public String getDate() {return this.date;}
	public void setDate(String date) {this.date = date;}
	public String getComment() {return this.comment;}
	public void setComment(String comment) {this.comment = comment;}
	public String getPenName() {return this.penName;}
	public void setPenName(String penName) {this.penName = penName;}
	public String getGood() {return this.good;}
	public void setGood(String good) {this.good = good;}
	public void setDownload(String download) {this.download = download;}
	public void setMail(String mail) {this.mail = mail;}
	public void setDevice(String device) {this.device = device;}
	public String getTag() {return this.tag;}
	public void setTag(String tag) {this.tag = tag;}
}
