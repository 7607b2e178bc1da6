/*
 * Builds a SOAP request from a template whose {name} placeholders take HTML-escaped parameter
 * values, posts it as UTF-8, and returns the response stream. getSimpleResponseData then pulls the
 * text of the first element with a given name from such a stream and closes it. Callers own the
 * returned stream until they pass it there.
 */
package cn.dravivan.mobile;

import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 以 HTTP POST 调用 SOAP 服务
 */
public class SoapHttpPostWebService {

	/**
	 * 用 params 填写请求模板 (其中的 {name}), POST 到 url, 返回应答的流; 没有应答时为 null
	 */
	public InputStream getRequestWebServiceData(InputStream template,
			String url, Map<String, String> params) throws Exception {
		if (template == null) {
			return null;
		}
		String soap = read(template);
		// Each key replaces all of its placeholders, and a null value becomes empty. Placeholders
		// without a parameter stay literal. Escaping turns "a&b" into "a&amp;b", so values cannot
		// break the XML.
		for (Map.Entry<String, String> param : params.entrySet()) {
			soap = soap.replace("{" + param.getKey() + "}",
					TextUtils.htmlEncode(param.getValue() == null ? "" : param.getValue()));
		}
		byte[] body = soap.getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
		// The length counts bytes, not characters: a Chinese character takes three UTF-8 bytes.
		// The body is then sent without buffering.
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
		// Any status other than 200 yields null rather than an exception.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return null;
		}
		return conn.getInputStream();
	}

	/** 应答中 startTag 元素的文本, 没有该元素时为 null */
	public String getSimpleResponseData(String startTag, InputStream inStream)
			throws Exception {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inStream, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
					.next()) {
				// The first match wins. nextText throws if the element holds child elements.
				if (event == XmlPullParser.START_TAG && startTag.equals(parser.getName())) {
					return parser.nextText();
				}
			}
			return null;
		} finally {
			// Runs on every path, including a match or a parse error.
			inStream.close();
		}
	}

	/**
	 * Reads the whole template into memory; Utils.copy also closes it.
	 */
	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Utils.copy(in, out);
		return out.toString("UTF-8");
	}
}
