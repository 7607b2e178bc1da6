/*
 * Stand-ins for the two servers the app talks to, which cannot be had here:
 * - MobileService: a small working replacement of the customer's mobile service (Config SERVER_IP):
 *   mobileservice.asmx answers LoginCheck, GetDesktopList and GetAlert from a data file of users
 *   and catalogs (stubs/data.xml), read again on each request; every other path is a file of
 *   stubs/files (query.aspx, newFunList.aspx, catalog links and images, the welcome picture, the
 *   apk), with Range requests.
 * - LicenceService: the licence service (Config.AUTH_SERVER_IP); it always refuses ("-1").
 * Start both on this machine with: mvn -q test-compile exec:java@stubs
 * HTTP is NanoHTTPD's, which keeps a path such as "//newFunList.aspx" as the app sends it.
 */
package stubs;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StubServers {

	public static void main(String[] args) throws Exception {
		int servicePort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int licencePort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
		MobileService service = new MobileService(servicePort, new File("stubs/data.xml"),
				new File("stubs/files"));
		LicenceService licence = new LicenceService(licencePort);
		service.start(60000, false);
		licence.start(60000, false);
		System.out.println("mobile service: cfg_serverIp = 127.0.0.1:" + service.getListeningPort());
		System.out.println("licence service: Config.AUTH_SERVER_IP = http://127.0.0.1:"
				+ licence.getListeningPort() + "/service/mobile.asmx");
	}

	static Response soapAnswer(String method, String result) {
		return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/soap+xml; charset=utf-8",
				"<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
				+ "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>"
				+ result + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>");
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The licence service: refuses every service number. */
	public static class LicenceService extends NanoHTTPD {
		public LicenceService(int port) {
			super("127.0.0.1", port);
		}

		@Override
		public Response serve(IHTTPSession session) {
			try {
				session.parseBody(new HashMap<>()); // read, so that the next request on the connection is whole
			} catch (Exception e) {
				return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", String.valueOf(e));
			}
			return soapAnswer("GetLicense", "-1");
		}
	}

	/** The customer's mobile service, answering from its data file. */
	public static class MobileService extends NanoHTTPD {
		private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
		private final File data;
		private final File files;
		/** per user, the newest item time of the last desktop list fetched */
		private final Map<String, String> lastSeen = new ConcurrentHashMap<>();

		public MobileService(int port, File data, File files) {
			super("127.0.0.1", port);
			this.data = data;
			this.files = files;
		}

		@Override
		public Response serve(IHTTPSession session) {
			try {
				if (session.getUri().endsWith("/mobileservice.asmx")) {
					Map<String, String> body = new HashMap<>();
					session.parseBody(body);
					return soap(body.get("postData"), "http://" + session.getHeaders().get("host") + "/");
				}
				return file(session);
			} catch (Exception e) {
				return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
			}
		}

		private Response soap(String body, String base) throws Exception {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document request = factory.newDocumentBuilder().parse(
					new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
			Element call = firstElement(request.getDocumentElement()
					.getElementsByTagNameNS("*", "Body").item(0).getChildNodes());
			String method = call.getLocalName();
			String name = text(call, "userName");
			Element user = findUser(factory, name);
			boolean passed = user != null && user.getAttribute("password").equals(text(call, "loginPass"));
			if ("LoginCheck".equals(method)) {
				return soapAnswer(method, user == null ? "用户不存在" : passed ? "" : "密码错误");
			} else if (!passed) {
				return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "帐号密码验证没有通过");
			} else if ("GetAlert".equals(method)) {
				return soapAnswer(method, newestTime(user).compareTo(lastSeen.getOrDefault(name, "")) > 0 ? "1" : "0");
			} else if ("GetDesktopList".equals(method)) {
				String list = desktopList(user, lastSeen.getOrDefault(name, ""), base);
				lastSeen.put(name, newestTime(user));
				return soapAnswer(method, list);
			}
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "no method " + method);
		}

		private Element findUser(DocumentBuilderFactory factory, String name) throws Exception {
			NodeList users = factory.newDocumentBuilder().parse(data).getElementsByTagName("user");
			for (int i = 0; i < users.getLength(); i++) {
				Element user = (Element) users.item(i);
				if (user.getAttribute("name").equals(name)) {
					return user;
				}
			}
			return null;
		}

		private static String desktopList(Element user, String seen, String base) {
			StringBuilder xml = new StringBuilder();
			xml.append("<MainTitle>").append(escape(user.getAttribute("mainTitle"))).append("</MainTitle>")
					.append("<Alert>").append(user.getAttribute("alert")).append("</Alert>")
					.append("<AlertMsg>").append(escape(user.getAttribute("alertMsg"))).append("</AlertMsg>")
					.append("<RefreshInterval>").append(user.getAttribute("refreshInterval"))
					.append("</RefreshInterval>")
					.append("<NewFun>").append(user.getAttribute("newFun")).append("</NewFun>");
			NodeList catalogs = user.getElementsByTagName("catalog");
			for (int i = 0; i < catalogs.getLength(); i++) {
				Element catalog = (Element) catalogs.item(i);
				Element last = null;
				StringBuilder newItems = new StringBuilder();
				NodeList items = catalog.getElementsByTagName("item");
				for (int j = 0; j < items.getLength(); j++) {
					Element item = (Element) items.item(j);
					String time = item.getAttribute("time");
					if (last == null || time.compareTo(last.getAttribute("time")) > 0) {
						last = item;
					}
					if (time.compareTo(seen) > 0) {
						newItems.append("<Item>").append(escape(item.getAttribute("title"))).append("</Item>");
					}
				}
				xml.append("<Catalog><CatalogId>").append(catalog.getAttribute("id")).append("</CatalogId>")
						.append("<CatalogTitle>").append(escape(catalog.getAttribute("title")))
						.append("</CatalogTitle><CatalogLink>").append(base).append(catalog.getAttribute("link"))
						.append("</CatalogLink><LastItemTitle>")
						.append(last == null ? "" : escape(last.getAttribute("title")))
						.append("</LastItemTitle><LastItemTime>")
						.append(last == null ? "" : last.getAttribute("time"))
						.append("</LastItemTime><ImgUrl>").append(base).append(catalog.getAttribute("img"))
						.append("</ImgUrl><ImgUpdateTime>").append(catalog.getAttribute("imgUpdateTime"))
						.append("</ImgUpdateTime><NewItems>").append(newItems).append("</NewItems></Catalog>");
			}
			return xml.toString();
		}

		private static String newestTime(Element user) {
			String newest = "";
			NodeList items = user.getElementsByTagName("item");
			for (int i = 0; i < items.getLength(); i++) {
				String time = ((Element) items.item(i)).getAttribute("time");
				newest = time.compareTo(newest) > 0 ? time : newest;
			}
			return newest;
		}

		private static Element firstElement(NodeList nodes) {
			for (int i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i) instanceof Element) {
					return (Element) nodes.item(i);
				}
			}
			return null;
		}

		private static String text(Element call, String name) {
			NodeList nodes = call.getElementsByTagNameNS("*", name);
			return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
		}

		/** A file of the files folder; the app's paths may hold "//", as in SERVER_IP + NEW_FUN_LIST. */
		private Response file(IHTTPSession session) throws IOException {
			File file = new File(files, session.getUri().replaceAll("/+", "/"));
			if (!file.isFile()) {
				return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
			}
			String name = file.getName();
			String type = name.endsWith(".png") ? "image/png"
					: name.endsWith(".apk") ? "application/vnd.android.package-archive"
					: "text/html; charset=utf-8";
			long length = file.length();
			if (session.getMethod() == Method.HEAD) {
				// NanoHTTPD would send a body to HEAD too: the length goes in the header alone
				Response head = newFixedLengthResponse(Response.Status.OK, type, new ByteArrayInputStream(new byte[0]), 0);
				head.addHeader("Content-Length", String.valueOf(length));
				return head;
			}
			String range = session.getHeaders().get("range");
			Matcher m = range == null ? null : RANGE.matcher(range);
			if (m == null || !m.matches()) {
				Response whole = newFixedLengthResponse(Response.Status.OK, type, new FileInputStream(file), length);
				whole.addHeader("Accept-Ranges", "bytes");
				return whole;
			}
			long start = Long.parseLong(m.group(1));
			long end = m.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(m.group(2)), length - 1);
			InputStream in = new FileInputStream(file);
			in.skip(start);
			Response part = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, type, in, end - start + 1);
			part.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
			return part;
		}
	}
}
