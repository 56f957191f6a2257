/*
 * Fetches an XML document from the URL given to the constructor by HTTP GET and parses each entry
 * element into an XmlItems, kept in document order. The constructor runs loadXml() at once, so an
 * instance exists only after a complete parse, with getResult() true, or the constructor throws.
 * Child tags map to setters: id, name, image and rel fill total items, category name, file name
 * and category number, and member01 to member09 fill date, comment, pen name, file name, good,
 * download, mail, device and tag.
 */
package jp.co.zalveza.postsgalleryviewerlib;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Xml読み込みクラス
 *
 *
 */
public class LoadXml {
	private static final String ENCODE = "utf-8";
	private String url;
	private List<XmlItems> xmlArray;
	private boolean result = false;

	/**
	 * コンストラクタ
	 * @param url Xmlファイルのアドレス
	 * @throws IOException
	 * @throws ClientProtocolException
	 * @throws XmlPullParserException
	 * @throws URISyntaxException
	 */
	public LoadXml(String url) throws URISyntaxException, ClientProtocolException, XmlPullParserException, IOException {
		this.url = url;
		this.xmlArray = new ArrayList<XmlItems>();

		loadXml();
	}

	public boolean getResult() {
		return this.result;
	}

	public List<XmlItems> getXmlArray() {
		return this.xmlArray;
	}

	/**
	 * Xml読込処理
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @throws ClientProtocolException
	 * @throws URISyntaxException
	 */
	public void loadXml() throws URISyntaxException, ClientProtocolException, XmlPullParserException, IOException {
		
		// 0 selects the first ##DIV## segment when the default locale is Japan, 1 the second for
		// any other locale.
		int i = Locale.JAPAN.equals(Locale.getDefault()) ? 0:1;
		
		// A new client is made on each call, so nothing is shared between loads.
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet();
			httpGet.setURI(new URI(this.url));
			HttpResponse response = client.execute(httpGet);
		
			InputStream is = response.getEntity().getContent();

			XmlPullParser sXmlParser = Xml.newPullParser();
			sXmlParser.setInput(is, ENCODE);

			int eventType = sXmlParser.getEventType();

			// 1エントリ分のXmlItems
			XmlItems item = new XmlItems();

			// ドキュメントの終わりに到達するまで繰り返す
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG :
					String tag = sXmlParser.getName();
					if("id".equals(tag)) {
						String id = sXmlParser.nextText();
						// Empty id text leaves the earlier value, whereas rel and the member tags
						// are set even when their text is empty.
						if(!TextUtils.isEmpty(id)) item.setTotalItems(id);
					}
					else if("name".equals(tag)) {
						String name = sXmlParser.nextText();
						String[] nameArr = name.split("##DIV##");	
						// Math.min keeps a single-segment name valid: A gives A for either index,
						// and A##DIV##B gives B outside Japan.
						item.setCategoryName(nameArr[Math.min(i, nameArr.length - 1)]);
					}
					else if("image".equals(tag)) {
						String image = sXmlParser.nextText();
						if(!TextUtils.isEmpty(image)) item.setFileName(image);
					}
					else if("rel".equals(tag)) {
						// Stored as the raw string; no number parsing happens here.
						item.setCategoryNo(sXmlParser.nextText());
					}
					else if("member01".equals(tag)) {
						item.setDate(sXmlParser.nextText());
					}
					else if("member02".equals(tag)) {
						item.setComment(sXmlParser.nextText());
					}
					else if("member03".equals(tag)) {
						item.setPenName(sXmlParser.nextText());
					}
					else if("member04".equals(tag)) {
						// Both image and member04 write the file name, so within one entry
						// whichever appears later wins, and an empty member04 still overwrites.
						item.setFileName(sXmlParser.nextText());
					}
					else if("member05".equals(tag)) {
						item.setGood(sXmlParser.nextText());
					}
					else if("member06".equals(tag)) {
						item.setDownload(sXmlParser.nextText());
					}
					else if("member07".equals(tag)) {
						item.setMail(sXmlParser.nextText());
					}
					else if("member08".equals(tag)) {
						item.setDevice(sXmlParser.nextText());
					}
					else if("member09".equals(tag)) {
						item.setTag(sXmlParser.nextText());
					}
					break;
				case XmlPullParser.END_TAG :
					tag = sXmlParser.getName();
					// An item is added only at its closing entry tag; tags seen before the first
					// entry fill the first item, and any after the last entry are dropped.
					if("entry".equals(tag)) {
						this.xmlArray.add(item);
						item = new XmlItems();
					}
					break;
				}
				// After nextText() the parser sits on that element's END_TAG, so next() moves past
				// it and only entry end tags matter in the END_TAG case.
				eventType = sXmlParser.next();
			}
		} finally {
			// 接続を解放（レスポンスのストリームも閉じる）
			client.getConnectionManager().shutdown();
		}

		// 処理終了
		this.result = true;
	}
}
