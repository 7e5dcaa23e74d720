/*
 * Stand-in for the cloud camera service, which cannot be had on these machines. JDK only: the
 * XML API over HTTPS (port 443 of api.service.example, ServerCall's default host) and snapshots
 * and MJPEG streams over plain HTTP (port 8080). It keeps its state in memory, starting from
 * stubs/server/seed.xml; every reply is made from that state and the request. GET /stub/reset
 * on either port puts the seed state back; GET /stub/moves?camera_id= lists the moves a camera
 * was asked for, GET /stub/registrations the devices registered for push.
 *
 * Run: java -cp target/stub/classes stub.CameraServiceStub stubs/server/seed.xml target/stub/server.jks
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CameraServiceStub {
	static final String HOST = "api.service.example";
	static final int HTTP_PORT = 8080;
	static final int HTTPS_PORT = 443;
	static final String DAY = "dd-MM-yyyy";
	static final String MOMENT = "dd-MM-yyyy kk:mm:ss";

	static class Failure extends Exception {
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static class Folder {
		String id, parent, name;
	}

	static class Camera {
		final Map<String, String> fields = new LinkedHashMap<String, String>();
		final Map<String, String> outputs = new TreeMap<String, String>();
		final List<String> lockedOutputs = new ArrayList<String>();
		final List<String> moves = new ArrayList<String>();

		String get(String key) {
			String value = fields.get(key);
			return value == null ? "" : value;
		}
	}

	static class Interval {
		String start, end, contentType, server;
	}

	final File seedFile;
	String email, password, userId = "1";
	final Map<String, String> sessions = new LinkedHashMap<String, String>();
	final Map<String, String> lsu = new LinkedHashMap<String, String>();
	final Map<String, Map<String, String>> serverInfos = new LinkedHashMap<String, Map<String, String>>();
	final Map<String, Folder> folders = new LinkedHashMap<String, Folder>();
	final Map<String, Camera> cameras = new LinkedHashMap<String, Camera>();
	final Map<String, List<String>> brands = new LinkedHashMap<String, List<String>>();
	final Map<String, TreeMap<String, List<Interval>>> recordings = new LinkedHashMap<String, TreeMap<String, List<Interval>>>();
	final Map<String, String> notifications = new LinkedHashMap<String, String>();
	final Map<String, String> registrations = new LinkedHashMap<String, String>();
	final Map<String, String[]> favorites = new LinkedHashMap<String, String[]>();
	final Map<String, String> publicCameras = new LinkedHashMap<String, String>();
	int nextId;
	/** The host name the API call being answered was sent to. */
	String requestHost;

	CameraServiceStub(File seedFile) throws Exception {
		this.seedFile = seedFile;
		reset();
	}

	public static void main(String[] args) throws Exception {
		final CameraServiceStub stub = new CameraServiceStub(new File(args[0]));
		KeyStore keys = KeyStore.getInstance("JKS");
		keys.load(new FileInputStream(args[1]), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer api = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 50);
		api.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer media = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 50);
		for (HttpServer server : new HttpServer[] { api, media }) {
			server.createContext("/", exchange -> stub.handle(exchange));
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.out.println("camera service stand-in ready");
	}

	// ---------------------------------------------------------------------------------------
	// State

	synchronized void reset() throws Exception {
		sessions.clear();
		lsu.clear();
		serverInfos.clear();
		folders.clear();
		cameras.clear();
		brands.clear();
		recordings.clear();
		notifications.clear();
		registrations.clear();
		favorites.clear();
		publicCameras.clear();
		nextId = 100;
		Element seed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(seedFile).getDocumentElement();
		Element account = first(seed, "account");
		email = account.getAttribute("email");
		password = account.getAttribute("password");
		copyAttributes(first(seed, "server"), lsu);
		for (Element e : all(seed, "serverinfo")) {
			Map<String, String> info = new LinkedHashMap<String, String>();
			copyAttributes(e, info);
			serverInfos.put(info.remove("id"), info);
		}
		for (Element e : all(seed, "folder")) {
			Folder f = new Folder();
			f.id = e.getAttribute("id");
			f.parent = e.getAttribute("parent");
			f.name = e.getAttribute("name");
			folders.put(f.id, f);
		}
		Map<String, String> idsByName = new LinkedHashMap<String, String>();
		for (Element e : all(seed, "camera")) {
			Camera c = new Camera();
			String id = newId();
			c.fields.put("CameraId", id);
			c.fields.put("FolderId", e.getAttribute("folder"));
			c.fields.put("Name", e.getAttribute("name"));
			c.fields.put("Username", "admin");
			c.fields.put("Password", "admin");
			c.fields.put("LocalURL", "http://192.168.1." + id + "/");
			c.fields.put("GlobalURL", "http://cam" + id + ".service.example/");
			c.fields.put("Brand", e.getAttribute("brand"));
			c.fields.put("Model", e.getAttribute("model"));
			c.fields.put("IsAvailable", e.getAttribute("available"));
			c.fields.put("SupportsPanTilt", e.getAttribute("ptz"));
			c.fields.put("SupportsZoom", e.getAttribute("zoom"));
			c.fields.put("CanRelayIO", e.getAttribute("io"));
			c.fields.put("RecVideoMode", e.getAttribute("mode"));
			c.fields.put("ServerId", e.hasAttribute("server") ? e.getAttribute("server") : "0");
			cameras.put(id, c);
			idsByName.put(e.getAttribute("name"), id);
		}
		for (Element e : all(seed, "output")) {
			Camera c = cameras.get(idsByName.get(e.getAttribute("camera")));
			c.outputs.put(e.getAttribute("id"), e.getAttribute("value"));
			if ("yes".equals(e.getAttribute("locked"))) {
				c.lockedOutputs.add(e.getAttribute("id"));
			}
		}
		for (Element e : all(seed, "brand")) {
			List<String> models = new ArrayList<String>();
			for (Element m : all(e, "model")) {
				models.add(m.getTextContent());
			}
			brands.put(e.getAttribute("name"), models);
		}
		for (Element e : all(seed, "recording")) {
			Calendar day = Calendar.getInstance();
			day.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(e.getAttribute("daysAgo")));
			Interval in = new Interval();
			in.start = e.getAttribute("start");
			in.end = e.getAttribute("end");
			in.contentType = e.hasAttribute("content-type") ? e.getAttribute("content-type") : "jpeg";
			in.server = e.hasAttribute("server") ? e.getAttribute("server") : null;
			addRecording(idsByName.get(e.getAttribute("camera")), new SimpleDateFormat(DAY).format(day.getTime()), in);
		}
		copyAttributes(first(seed, "notifications"), notifications);
		for (Element e : all(seed, "public")) {
			publicCameras.put(newId(), e.getAttribute("name"));
		}
	}

	String newId() {
		return String.valueOf(nextId++);
	}

	void addRecording(String cameraId, String day, Interval interval) {
		TreeMap<String, List<Interval>> days = recordings.get(cameraId);
		if (days == null) {
			recordings.put(cameraId, days = new TreeMap<String, List<Interval>>());
		}
		List<Interval> intervals = days.get(day);
		if (intervals == null) {
			days.put(day, intervals = new ArrayList<Interval>());
		}
		intervals.add(interval);
	}

	static Element first(Element parent, String tag) {
		return (Element) parent.getElementsByTagName(tag).item(0);
	}

	static List<Element> all(Element parent, String tag) {
		List<Element> out = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			out.add((Element) nodes.item(i));
		}
		return out;
	}

	static void copyAttributes(Element e, Map<String, String> into) {
		for (int i = 0; i < e.getAttributes().getLength(); i++) {
			into.put(e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
		}
	}

	// ---------------------------------------------------------------------------------------
	// HTTP

	void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> q = query(exchange.getRequestURI());
			if (path.equals("/stub/reset")) {
				reset();
				send(exchange, 200, "text/plain", "reset".getBytes("UTF-8"));
			} else if (path.equals("/stub/moves")) {
				// The pan, tilt and zoom moves a camera was asked for, for the tests to read.
				synchronized (this) {
					Camera c = cameras.get(q.get("camera_id"));
					send(exchange, 200, "text/plain", (c == null ? "" : String.join(",", c.moves)).getBytes("UTF-8"));
				}
			} else if (path.equals("/stub/registrations")) {
				// The devices registered for push, as imei=registration_id lines, for the tests to read.
				StringBuilder out = new StringBuilder();
				synchronized (this) {
					for (Map.Entry<String, String> r : registrations.entrySet()) {
						out.append(r.getKey()).append('=').append(r.getValue()).append('\n');
					}
				}
				send(exchange, 200, "text/plain", out.toString().getBytes("UTF-8"));
			} else if (path.startsWith("/api/snapshots/")) {
				snapshot(exchange, q);
			} else if (path.startsWith("/stream/")) {
				stream(exchange, path, q);
			} else if (path.startsWith("/api/")) {
				String reply;
				try {
					synchronized (this) {
						requestHost = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
						reply = "<Response code=\"200\">" + api(path.substring("/api/".length()), q) + "</Response>";
					}
				} catch (Failure f) {
					reply = "<Response code=\"" + f.code + "\"><Error>" + xml(f.getMessage()) + "</Error></Response>";
				}
				send(exchange, 200, "text/xml; charset=utf-8", reply.getBytes("UTF-8"));
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
			}
		} catch (Exception e) {
			try {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			} catch (IOException ignored) {
			}
		} finally {
			exchange.close();
		}
	}

	static Map<String, String> query(URI uri) throws IOException {
		Map<String, String> out = new LinkedHashMap<String, String>();
		String raw = uri.getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return out;
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static String xml(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String el(String tag, String text) {
		return "<" + tag + ">" + xml(text) + "</" + tag + ">";
	}

	static String els(Map<String, String> fields) {
		StringBuilder out = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			out.append(el(e.getKey(), e.getValue()));
		}
		return out.toString();
	}

	// ---------------------------------------------------------------------------------------
	// API

	static String need(Map<String, String> q, String key) throws Failure {
		String value = q.get(key);
		if (value == null || value.isEmpty()) {
			throw new Failure(400, "Missing parameter " + key);
		}
		return value;
	}

	void checkSession(Map<String, String> q) throws Failure {
		String user = sessions.get(q.get("session_id"));
		if (user == null || !user.equals(q.get("user_id"))) {
			throw new Failure(301, "Invalid session");
		}
	}

	Camera camera(Map<String, String> q) throws Failure {
		Camera c = cameras.get(need(q, "camera_id"));
		if (c == null) {
			throw new Failure(404, "No such camera");
		}
		return c;
	}

	/** The recordings of a camera on the storage unit are asked of the storage unit's host. */
	String recordedCamera(Map<String, String> q) throws Failure {
		Camera c = camera(q);
		if (!"0".equals(c.get("ServerId")) && !lsu.get("GlobalIpAddress").equals(requestHost)) {
			throw new Failure(404, "The recordings of this camera are on its storage unit");
		}
		return c.get("CameraId");
	}

	String api(String call, Map<String, String> q) throws Exception {
		if (call.equals("user/login")) {
			if (!need(q, "email").equalsIgnoreCase(email) || !need(q, "password").equals(password)) {
				throw new Failure(691, "Wrong email or password");
			}
			String session = UUID.randomUUID().toString();
			sessions.put(session, userId);
			return el("UserId", userId) + el("SessionId", session) + "<Server>" + el("ServerIp", HOST)
					+ el("HttpPort", "" + HTTP_PORT) + el("HttpsPort", "" + HTTPS_PORT) + el("RtspPort", "6554")
					+ el("MotionPort", "8081") + "</Server>";
		}
		if (call.equals("public/getPublicCameraList")) {
			StringBuilder out = new StringBuilder("<Cameras>");
			for (Map.Entry<String, String> e : publicCameras.entrySet()) {
				out.append("<Camera>").append(el("CameraId", e.getKey())).append(el("Name", e.getValue()))
						.append(el("URL", "http://" + HOST + ":" + HTTP_PORT + "/")).append(el("IsAvailable", "yes"))
						.append(el("RecVideoMode", "jpeg")).append("</Camera>");
			}
			return out.append("</Cameras>").toString();
		}
		checkSession(q);
		switch (call) {
		case "user/logout":
			sessions.remove(q.get("session_id"));
			return "<Ok/>";
		case "account/getCurrentTime":
			return el("Time", "" + System.currentTimeMillis());
		case "camera/getCameraTree":
			return "<CameraTree>" + tree("0") + "</CameraTree>";
		case "account/getLocalServerInfoIPhone":
			return "<LocalServerInfo><Servers><Server>" + els(lsu) + "</Server></Servers></LocalServerInfo>";
		case "account/getServerInfo": {
			Map<String, String> info = serverInfos.get(need(q, "server_id"));
			if (info == null) {
				throw new Failure(404, "No such server");
			}
			return "<ServerInfo>" + els(info) + "</ServerInfo>";
		}
		case "camera/getSupportedModels": {
			StringBuilder out = new StringBuilder("<Models>");
			for (Map.Entry<String, List<String>> b : brands.entrySet()) {
				out.append("<Brand name=\"").append(xml(b.getKey())).append("\">");
				for (String m : b.getValue()) {
					out.append(el("Model", m));
				}
				out.append("</Brand>");
			}
			return out.append("</Models>").toString();
		}
		case "camera/addCamera":
		case "camera/updateCamera":
			return "<Camera>" + els(saveCamera(q, call.equals("camera/updateCamera")).fields) + "</Camera>";
		case "camera/deleteCamera":
			camera(q);
			cameras.remove(q.get("camera_id"));
			return "<Ok/>";
		case "camera/moveCamera": {
			Camera c = camera(q);
			c.fields.put("FolderId", folder(need(q, "folder_id")));
			return "<Ok/>";
		}
		case "camera/addFolder": {
			Folder f = new Folder();
			f.id = newId();
			f.name = folderName(q);
			f.parent = folder(need(q, "parent_id"));
			folders.put(f.id, f);
			return el("FolderId", f.id);
		}
		case "camera/updateFolder": {
			Folder f = folders.get(need(q, "folder_id"));
			if (f == null) {
				throw new Failure(404, "No such folder");
			}
			String parent = folder(need(q, "parent_id"));
			for (String p = parent; !p.equals("0"); p = folders.get(p).parent) {
				if (p.equals(f.id)) {
					throw new Failure(400, "A folder cannot move into itself");
				}
			}
			f.name = folderName(q);
			f.parent = parent;
			return "<Ok/>";
		}
		case "camera/deleteFolder": {
			Folder f = folders.remove(need(q, "folder_id"));
			if (f == null) {
				throw new Failure(404, "No such folder");
			}
			// What the folder held goes up to its parent.
			for (Folder child : folders.values()) {
				if (child.parent.equals(f.id)) {
					child.parent = f.parent;
				}
			}
			for (Camera c : cameras.values()) {
				if (c.get("FolderId").equals(f.id)) {
					c.fields.put("FolderId", f.parent);
				}
			}
			return "<Ok/>";
		}
		case "account/getFavorites": {
			StringBuilder out = new StringBuilder("<Favorites>");
			for (Map.Entry<String, String[]> f : favorites.entrySet()) {
				out.append("<Favorite>").append(el("FavoriteId", f.getKey())).append(el("Name", f.getValue()[0])).append("<View>");
				for (String cell : f.getValue()[1].split(",")) {
					out.append(cell.startsWith("cam:") ? el("CameraId", cell.substring(4)) : "<None/>");
				}
				out.append("</View></Favorite>");
			}
			return out.append("</Favorites>").toString();
		}
		case "account/addFavorite": {
			String name = need(q, "name").trim();
			String content = need(q, "content");
			for (String[] f : favorites.values()) {
				if (f[0].equalsIgnoreCase(name)) {
					throw new Failure(400, "A favourite with this name exists");
				}
			}
			if (!content.matches("(cam:\\d+|none)(,(cam:\\d+|none))*")) {
				throw new Failure(400, "Bad favourite content");
			}
			String id = newId();
			favorites.put(id, new String[] { name, content });
			return el("FavoriteId", id);
		}
		case "account/deleteFavorite":
			if (favorites.remove(need(q, "favorite_id")) == null) {
				throw new Failure(404, "No such favourite");
			}
			return "<Ok/>";
		case "io/getOutputStatus": {
			StringBuilder out = new StringBuilder("<Outputs>");
			for (Map.Entry<String, String> o : camera(q).outputs.entrySet()) {
				out.append("<Output id=\"").append(o.getKey()).append("\">").append(o.getValue()).append("</Output>");
			}
			return out.append("</Outputs>").toString();
		}
		case "io/setOutput": {
			Camera c = camera(q);
			String output = need(q, "output");
			String value = need(q, "value");
			if (!c.outputs.containsKey(output) || !value.matches("high|low")) {
				throw new Failure(400, "No output " + output + " to set " + value);
			}
			// A locked output keeps its value: the reply gives it back, without Ok.
			if (!c.lockedOutputs.contains(output)) {
				c.outputs.put(output, value);
				return "<Ok/>";
			}
			return "<Output id=\"" + output + "\">" + c.outputs.get(output) + "</Output>";
		}
		case "ptz/moveToDirection": {
			Camera c = camera(q);
			String direction = need(q, "direction");
			boolean zoom = direction.equals("In") || direction.equals("Out");
			if (!direction.matches("Up|Down|Left|Right|In|Out") || !c.get(zoom ? "SupportsZoom" : "SupportsPanTilt").equals("yes")) {
				throw new Failure(400, "The camera cannot move " + direction);
			}
			c.moves.add(direction);
			return "<Ok/>";
		}
		case "ptz/moveToCenter": {
			Camera c = camera(q);
			if (!c.get("SupportsPanTilt").equals("yes")) {
				throw new Failure(400, "The camera cannot pan or tilt");
			}
			c.moves.add("Center " + need(q, "x") + "," + need(q, "y") + " of " + need(q, "width") + "x" + need(q, "height"));
			return "<Ok/>";
		}
		case "motrec/triggerRecording": {
			Camera c = camera(q);
			Date now = new Date();
			Interval in = new Interval();
			in.start = new SimpleDateFormat("kk:mm:ss").format(now);
			in.end = new SimpleDateFormat("kk:mm:ss").format(new Date(now.getTime() + 60000));
			in.contentType = c.get("RecVideoMode");
			addRecording(c.get("CameraId"), new SimpleDateFormat(DAY).format(now), in);
			return "<Ok/>";
		}
		case "motrec/getDaysWithRecordings": {
			StringBuilder out = new StringBuilder("<Recordings>");
			TreeMap<String, List<Interval>> days = recordings.get(recordedCamera(q));
			if (days != null) {
				for (String day : days.keySet()) {
					out.append("<Record date=\"").append(day).append("\"/>");
				}
			}
			return out.append("</Recordings>").toString();
		}
		case "motrec/getRecordings": {
			String date = need(q, "date");
			StringBuilder out = new StringBuilder("<Recordings>");
			TreeMap<String, List<Interval>> days = recordings.get(recordedCamera(q));
			if (days != null && days.containsKey(date)) {
				out.append("<Record date=\"").append(date).append("\">");
				for (Interval in : days.get(date)) {
					out.append("<Interval start=\"").append(in.start).append("\" end=\"").append(in.end)
							.append("\" content-type=\"").append(in.contentType).append("\"")
							.append(in.server == null ? "" : " server=\"" + in.server + "\"").append("/>");
				}
				out.append("</Record>");
			}
			return out.append("</Recordings>").toString();
		}
		case "mobile/getNotifications":
			need(q, "application_id");
			return "<Notifications>" + els(notifications) + "</Notifications>";
		case "mobile/setNotifications": {
			String cameraPeriods = q.containsKey("camera_periods") ? q.get("camera_periods") : "";
			String lsuPeriods = q.containsKey("lsu_periods") ? q.get("lsu_periods") : "";
			if (!cameraPeriods.matches("h?d?w?m?") || !lsuPeriods.matches("h?d?w?m?") || !need(q, "motion").matches("yes|no")) {
				throw new Failure(400, "Bad notification settings");
			}
			notifications.put("motion", q.get("motion"));
			notifications.put("cameraDown", "yes".equals(q.get("camera_down")) ? "yes" : "no");
			notifications.put("lsuDown", "yes".equals(q.get("lsu_down")) ? "yes" : "no");
			notifications.put("cameraDownPeriods", cameraPeriods);
			notifications.put("lsuDownPeriods", lsuPeriods);
			return "<Ok/>";
		}
		case "mobile/addAndroidRegistrationId":
			registrations.put(need(q, "imei"), need(q, "registration_id"));
			return "<Ok/>";
		case "mobile/deleteRegistrationId":
			if (registrations.remove(need(q, "imei")) == null) {
				throw new Failure(404, "No registration for this device");
			}
			return "<Ok/>";
		}
		throw new Failure(404, "Unknown call " + call);
	}

	/** The folders, then the cameras, in the parent folder, each by name. */
	String tree(String parent) {
		TreeMap<String, String> items = new TreeMap<String, String>();
		for (Folder f : folders.values()) {
			if (f.parent.equals(parent)) {
				items.put("0" + f.name + f.id, "<Folder>" + el("FolderId", f.id) + el("ParentId", f.parent) + el("Name", f.name)
						+ tree(f.id) + "</Folder>");
			}
		}
		for (Camera c : cameras.values()) {
			if (c.get("FolderId").equals(parent)) {
				items.put("1" + c.get("Name") + c.get("CameraId"), "<Camera>" + els(c.fields) + "</Camera>");
			}
		}
		StringBuilder out = new StringBuilder();
		for (String item : items.values()) {
			out.append(item);
		}
		return out.toString();
	}

	String folder(String id) throws Failure {
		if (!id.equals("0") && !folders.containsKey(id)) {
			throw new Failure(404, "No such folder");
		}
		return id;
	}

	static String folderName(Map<String, String> q) throws Failure {
		String name = need(q, "name").trim();
		if (name.length() < 2) {
			throw new Failure(400, "The folder name is too short");
		}
		return name;
	}

	/** addCamera and updateCamera: the name, URL and character rules, then the camera saved. */
	Camera saveCamera(Map<String, String> q, boolean update) throws Failure {
		Camera c = update ? camera(q) : new Camera();
		String name = need(q, "name").trim();
		String folder = folder(need(q, "folder_id"));
		for (Camera other : cameras.values()) {
			if (other != c && other.get("FolderId").equals(folder) && other.get("Name").equalsIgnoreCase(name)) {
				throw new Failure(420, "A camera with this name is in the folder");
			}
		}
		String global = q.get("global_url");
		String local = q.get("local_url");
		if (global != null && isLocal(global)) {
			throw new Failure(419, "The global URL must be reachable from the internet");
		}
		if (local != null && !isLocal(local)) {
			throw new Failure(451, "The local URL must be in the local network");
		}
		for (String key : new String[] { "username", "password" }) {
			if (q.containsKey(key) && !q.get(key).matches("[A-Za-z0-9_.-]*")) {
				throw new Failure(422, "Illegal characters in " + key);
			}
		}
		if (!update) {
			String id = newId();
			c.fields.put("CameraId", id);
			c.fields.put("IsAvailable", "yes");
			c.fields.put("SupportsPanTilt", "no");
			c.fields.put("SupportsZoom", "no");
			c.fields.put("CanRelayIO", "no");
			c.fields.put("RecVideoMode", "jpeg");
			boolean inLsu = folder.equals(lsu.get("LocationId"));
			c.fields.put("ServerId", inLsu ? lsu.get("ServerId") : "0");
			cameras.put(id, c);
		}
		c.fields.put("FolderId", folder);
		c.fields.put("Name", name);
		c.fields.put("Username", q.containsKey("username") ? q.get("username") : "");
		c.fields.put("Password", q.containsKey("password") ? q.get("password") : "");
		c.fields.put("LocalURL", local == null ? "" : local);
		c.fields.put("GlobalURL", global == null ? "" : global);
		c.fields.put("Brand", need(q, "brand"));
		c.fields.put("Model", q.containsKey("model") ? q.get("model") : "");
		return c;
	}

	/** A host in a private range, loopback, or with no dot in its name. */
	static boolean isLocal(String url) {
		String host = url.replaceFirst("^[a-zA-Z]+://", "").replaceFirst("[:/].*$", "");
		return !host.contains(".") || host.startsWith("10.") || host.startsWith("192.168.") || host.startsWith("127.")
				|| host.matches("172\\.(1[6-9]|2\\d|3[01])\\..*");
	}

	// ---------------------------------------------------------------------------------------
	// Snapshots and streams

	synchronized String cameraName(String id) {
		if (cameras.containsKey(id)) {
			return cameras.get(id).get("Name");
		}
		return publicCameras.get(id);
	}

	void snapshot(HttpExchange exchange, Map<String, String> q) throws IOException {
		String name = cameraName(q.get("camera_id"));
		if (name == null) {
			send(exchange, 404, "text/plain", "no such camera".getBytes("UTF-8"));
			return;
		}
		send(exchange, 200, "image/jpeg", frame(name, System.currentTimeMillis()));
	}

	/**
	 * Live streams run until the client goes (at most ten minutes), for available cameras only; a
	 * recording stream starts at its date and ends at the end of the interval holding it, one
	 * recorded second a frame.
	 */
	void stream(HttpExchange exchange, String path, Map<String, String> q) throws Exception {
		String name = cameraName(q.get("camera_id"));
		long from = System.currentTimeMillis();
		long to = from + 600000;
		boolean recording = path.startsWith("/stream/jpeg/recording/");
		if (recording) {
			SimpleDateFormat moment = new SimpleDateFormat(MOMENT);
			from = moment.parse(q.get("date")).getTime();
			to = -1;
			synchronized (this) {
				TreeMap<String, List<Interval>> days = recordings.get(q.get("camera_id"));
				String day = new SimpleDateFormat(DAY).format(new Date(from));
				for (Interval in : days == null || days.get(day) == null ? new ArrayList<Interval>() : days.get(day)) {
					long start = moment.parse(day + " " + in.start).getTime();
					long end = in.end.isEmpty() ? -1 : moment.parse(day + " " + in.end).getTime();
					if (start <= from && from <= end) {
						to = end;
					}
				}
			}
		}
		if (name == null || to < 0) {
			send(exchange, 404, "text/plain", "no such stream".getBytes("UTF-8"));
			return;
		}
		synchronized (this) {
			Camera camera = cameras.get(q.get("camera_id"));
			if (!recording && camera != null && "no".equals(camera.get("IsAvailable"))) {
				send(exchange, 503, "text/plain", "camera unavailable".getBytes("UTF-8"));
				return;
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		boolean stamps = "true".equals(q.get("include_timestamps"));
		try {
			for (long time = from; time <= to; time += recording ? 1000 : 200) {
				long stamp = recording ? time : System.currentTimeMillis();
				byte[] jpeg = frame(name, stamp);
				out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n"
						+ (stamps ? "X-Timestamp: " + stamp + "\r\n" : "") + "\r\n").getBytes("ISO-8859-1"));
				out.write(jpeg);
				out.write("\r\n".getBytes("ISO-8859-1"));
				out.flush();
				Thread.sleep(recording ? 50 : 200);
			}
		} catch (IOException gone) {
			// The client closed the stream.
		}
		out.close();
	}

	/** A JPEG with the camera's name and the time on a plain background. */
	static byte[] frame(String name, long time) throws IOException {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x30, 0x50, 0x70));
		g.fillRect(0, 0, 320, 240);
		g.setColor(new Color(0xF0, 0xF0, 0xF0));
		g.fillRect(20, 20, (int) (time / 1000 % 280), 8);
		try {
			g.drawString(name, 20, 120);
			g.drawString(new SimpleDateFormat(MOMENT).format(new Date(time)), 20, 140);
		} catch (Throwable noFonts) {
			// A machine without fonts still gets the plain frame.
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
