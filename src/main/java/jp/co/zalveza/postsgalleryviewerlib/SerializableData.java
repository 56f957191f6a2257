/*
 * Stores the file names of posts the user has given a good, serialized as one object to a file;
 * because it is a HashSet, adding a name twice keeps a single entry.
 */
package jp.co.zalveza.postsgalleryviewerlib;

import java.io.Serializable;
import java.util.HashSet;

/**
 * 保存データ（goodを付けた投稿のファイル名）
 */
public class SerializableData implements Serializable {
	private static final long serialVersionUID = 1L;

	private HashSet<String> goods = new HashSet<String>();

	public boolean isGood(String fileName) {return this.goods.contains(fileName);}
	public void addGood(String fileName) {this.goods.add(fileName);}
}
