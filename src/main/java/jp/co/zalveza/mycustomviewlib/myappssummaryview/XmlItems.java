/*
 * Holds one entry of an app list: a name, a file name and a package name, each kept as set through
 * plain accessors with no checks, so any of them is null until set.
 */
package jp.co.zalveza.mycustomviewlib.myappssummaryview;

/**
 * アプリ一覧Xmlの1エントリ
 */
public class XmlItems {
	private String appName;
	private String fileName;
	private String packageName;

	public String getAppName() {return this.appName;}
	public void setAppName(String appName) {this.appName = appName;}

	public String getFileName() {return this.fileName;}
	public void setFileName(String fileName) {this.fileName = fileName;}

	public String getPackageName() {return this.packageName;}
	public void setPackageName(String packageName) {this.packageName = packageName;}
}
