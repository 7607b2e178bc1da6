/*
 * Talks to the SOAP server through SoapHttpPostWebService and reads its replies. Each call posts a
 * request template, filled with params, to path. getToLoginCheck and getDesktopList then pull the
 * text of the startTag element from the response. getDesktopListInStream returns the raw response
 * for parseDesktopList, which builds from the XML a Catalog holding a list of child catalogs, then
 * closes the stream.
 */
package cn.dravivan.mobile;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class SoapService {
	private static final String TAG = "SoapService";

	/**
	 * 登录验证
	 */
	public String getToLoginCheck(String path, InputStream inStream,
			Map<String, String> params, String startTag) throws Exception {
		SoapHttpPostWebService webService = new SoapHttpPostWebService();
		// The request template stream is replaced by the response; a null response makes the
		// method return null without parsing.
		inStream = webService.getRequestWebServiceData(inStream,
				path, params);
		String simpleResponseData = null;
		if (inStream != null) {
			simpleResponseData = new SoapHttpPostWebService()
					.getSimpleResponseData(startTag, inStream);
		}

		return simpleResponseData;
	}

	/**
	 * 拉取最新的目录数据
	 */
	public String getDesktopList(String path, InputStream inStream,
			Map<String, String> params, String startTag) throws Exception {
		// Same steps as getToLoginCheck; only the startTag the caller passes decides which
		// element's text comes back.
		SoapHttpPostWebService webService = new SoapHttpPostWebService();
		inStream = webService.getRequestWebServiceData(inStream,
				path, params);
		String simpleResponseData = null;
		if (inStream != null) {
			simpleResponseData = new SoapHttpPostWebService()
					.getSimpleResponseData(startTag, inStream);
		}

		return simpleResponseData;
	}

	/**
	 * 获取目录列表
	 * 
	 * @param path
	 * @param inStream
	 * @param params
	 * @param startTag
	 * @return
	 * @throws Exception
	 */
	public InputStream getDesktopListInStream(String path,
			InputStream inStream, Map<String, String> params, String startTag)
			throws Exception {
		SoapHttpPostWebService webService = new SoapHttpPostWebService();
		inStream = webService.getRequestWebServiceData(inStream,
				path, params);
		// The response is returned unparsed. The caller hands it to parseDesktopList, which closes
		// it.
		return inStream;
	}

	/**
	 * 解析目录列表数据
	 * 
	 * @param inputStream
	 * @return
	 * @throws Exception
	 */
	public Catalog parseDesktopList(InputStream inputStream) throws Exception {
		// catalog is non-null only between a Catalog start tag and its end tag; tags in that span
		// fill the child, and all others fill the root mCatalog.
		Catalog mCatalog = null;// 目录列表
		List<Catalog> catalogs = null;// 目录列表
		List<String> newItems = null;// 最新消息标题列表
		Catalog catalog = null;// 目录
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inputStream, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					mCatalog = new Catalog();// 目录列表
					catalogs = new ArrayList<Catalog>();
					break;
				case XmlPullParser.START_TAG:// 开始元素
					String tag = parser.getName();
					if (tag.equalsIgnoreCase("Catalog")) {
						catalog = new Catalog();
						break;
					}
					// In <Alert>1</Alert><Catalog><CatalogId>7</CatalogId></Catalog>, for example,
					// Alert lies outside any Catalog and sets the root's alert to "1", while
					// CatalogId sets the child's id to "7".
					if (catalog != null) {
						if (tag.equalsIgnoreCase("CatalogId")) {
							catalog.setCatalogid(parser.nextText());
						} else if (tag.equalsIgnoreCase("CatalogTitle")) {
							catalog.setCatalogtitle(parser.nextText());
						} else if (tag.equalsIgnoreCase("CatalogLink")) {
							catalog.setCataloglink(parser.nextText());
						} else if (tag.equalsIgnoreCase("LastItemTitle")) {
							catalog.setLastitemtitle(parser.nextText());
						} else if (tag.equalsIgnoreCase("LastItemTime")) {
							catalog.setLastitemtime(parser.nextText());
						} else if (tag.equalsIgnoreCase("ImgUrl")) {
							catalog.setImgurl(parser.nextText());
						} else if (tag.equalsIgnoreCase("ImgUpdateTime")) {
							catalog.setImgupdatetime(parser.nextText());
						} else if (tag.equalsIgnoreCase("NewItems")) {
							// NewItems opens a list, and Item tags are collected only while it is
							// open. The NewItems end tag hands the list to the current catalog and
							// closes it.
							newItems = new ArrayList<String>();
						} else if (newItems != null && tag.equalsIgnoreCase("Item")) {
							newItems.add(parser.nextText());
						}
					} else if (mCatalog != null) {
						if (tag.equalsIgnoreCase("MainTitle")) {
							mCatalog.setMainTitle(parser.nextText());
						} else if (tag.equalsIgnoreCase("Alert")) {
							mCatalog.setAlert(parser.nextText());
						} else if (tag.equalsIgnoreCase("AlertMsg")) {
							mCatalog.setAlertMsg(parser.nextText());
						} else if (tag.equalsIgnoreCase("RefreshInterval")) {
							mCatalog.setRefreshInterval(parser.nextText());
						} else if (tag.equalsIgnoreCase("NewFun")) {
							mCatalog.setNewFun(parser.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:// 结束元素事件
					if (parser.getName().equalsIgnoreCase("NewItems")) {
						catalog.setNewItems(newItems);
						newItems=null;
					} else if (parser.getName().equalsIgnoreCase("Catalog")
							&& catalog != null) {
						// A child catalog joins the list only at its own end tag.
						catalogs.add(catalog);
						catalog = null;
					}
					break;
				}
				eventType = parser.next();
			}
			// Reached only after END_DOCUMENT, when every child has been collected.
			mCatalog.setCatalogs(catalogs);
		} catch (Exception e) {
			// Any failure, including malformed XML, discards the partial result and returns null.
			e.printStackTrace();
			mCatalog = null;
		} finally {
			if (inputStream != null) {
				// Closed whether parsing succeeded or not; an exception from close itself leaves
				// the method.
				inputStream.close();// 流信息要关闭
			}
		}
		return mCatalog;
	}

}
