// Stands in for the app's own content, media and log servers (and the Gmail atom feed): a small
// working server on 127.0.0.1 that answers the paths the app's API classes call. The catalogue and
// its media are read from stubs/stubserver/data (system property stubserver.data); uploads go to a
// temporary folder (stubserver.uploads). Start: java stubserver.ContentServer <port>.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ContentServer {
	private record Res(int code, String type, byte[] data) {}

	private static final int CUSTOM_GROUP_ID = 2000000;
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aaa", Locale.US);
	private final ServerSocket mServer;
	private final File mData;
	private final File mUploads;
	private final JsonArray mGroups = new JsonArray();
	private final JsonArray mPacks = new JsonArray();
	private long mUpdateTime;
	private final Map<String, JsonObject> mUsers = new LinkedHashMap<String, JsonObject>();
	private final List<JsonObject> mCustomPops = new ArrayList<JsonObject>();
	private final List<JsonObject> mPopOuts = new ArrayList<JsonObject>();
	private final List<JsonObject> mLandings = new ArrayList<JsonObject>();
	private final List<String> mTests = new ArrayList<String>();
	private final List<String> mStats = new ArrayList<String>();
	private final List<JsonObject> mMails = new ArrayList<JsonObject>();

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]));
		System.out.println("stub server on http://127.0.0.1:" + args[0] + "/");
		Thread.currentThread().join();
	}

	public static ContentServer start(int port) throws Exception {
		ContentServer server = new ContentServer(port);
		Thread accept = new Thread(() -> {
			while (!server.mServer.isClosed()) {
				try {
					Socket s = server.mServer.accept();
					new Thread(() -> server.serve(s)).start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "stubserver");
		accept.setDaemon(true);
		accept.start();
		return server;
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	public void stop() {
		try {
			mServer.close();
		} catch (IOException e) {
		}
	}

	private ContentServer(int port) throws Exception {
		mData = new File(System.getProperty("stubserver.data", "stubs/stubserver/data"));
		mUploads = new File(System.getProperty("stubserver.uploads",
				new File(System.getProperty("java.io.tmpdir"), "stubserver-" + port).getPath()));
		mUploads.mkdirs();
		load();
		mServer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	// Builds the groups (CommonPopGroup/CommonPop JSON) and packs (GetPackAPK JSON) from the data file.
	private void load() throws Exception {
		JsonObject cat = JsonParser.parseString(new String(Files.readAllBytes(new File(mData, "catalogue.json").toPath()), UTF_8)).getAsJsonObject();
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (JsonElement ge : cat.getAsJsonArray("groups")) {
			JsonObject g = ge.getAsJsonObject(), out = new JsonObject();
			int id = g.get("id").getAsInt();
			Date updated = day.parse(g.get("updated").getAsString());
			mUpdateTime = Math.max(mUpdateTime, updated.getTime());
			boolean featured = g.has("featured") && g.get("featured").getAsBoolean();
			out.addProperty("id", id);
			out.addProperty("name", g.get("name").getAsString());
			out.addProperty("updated_timestamp", mDateFormat.format(updated));
			out.addProperty("cover", "media/" + g.get("cover").getAsString());
			if (featured) out.addProperty("featuredCover", "media/" + g.get("cover").getAsString());
			out.addProperty("isFeatured", featured);
			out.addProperty("order", g.has("order") ? g.get("order").getAsInt() : 0);
			JsonArray pops = new JsonArray();
			for (JsonElement pe : g.getAsJsonArray("pops")) {
				JsonObject p = pe.getAsJsonObject();
				String file = "media/" + p.get("file").getAsString();
				JsonObject pop = pop(p.get("id").getAsInt(), id, p.get("name").getAsString(), file, file, updated,
						p.has("loop") && p.get("loop").getAsBoolean(), g.has("lock") ? g.get("lock").getAsInt() : 1);
				pop.addProperty("is_popular", p.has("popular"));
				if (p.has("popular")) pop.addProperty("popualrOrder", p.get("popular").getAsInt());
				pops.add(pop);
			}
			out.add("pops", pops);
			mGroups.add(out);
		}
		for (JsonElement pe : cat.getAsJsonArray("packs")) {
			JsonObject p = pe.getAsJsonObject(), out = new JsonObject(), cover = new JsonObject();
			JsonArray images = new JsonArray(), covers = new JsonArray();
			for (JsonElement i : p.getAsJsonArray("images")) images.add("media/" + i.getAsString());
			cover.addProperty("CDNFileId", "media/" + p.get("cover").getAsString());
			covers.add(cover);
			out.addProperty("packid", p.get("id").getAsInt());
			out.addProperty("packName", p.get("name").getAsString());
			out.addProperty("isFeatured", p.get("featured").getAsBoolean());
			out.add("images", images);
			out.add("cover", covers);
			out.addProperty("timedif", p.get("days").getAsInt());
			out.addProperty("title", p.get("title").getAsString());
			out.addProperty("msg", p.get("msg").getAsString());
			out.addProperty("url", p.get("url").getAsString());
			mPacks.add(out);
		}
	}

	private JsonObject pop(int id, int group, String name, String file, String image, Date updated, boolean loop, int lock) {
		JsonObject pop = new JsonObject();
		pop.addProperty("id", id);
		pop.addProperty("group_id", group);
		pop.addProperty("name", name);
		pop.addProperty("file_name", file);
		pop.addProperty("image_small", image);
		pop.addProperty("image_large", image);
		pop.addProperty("updated_timestamp", mDateFormat.format(updated));
		pop.addProperty("loop", loop);
		pop.addProperty("lock", lock);
		pop.addProperty("is_popular", false);
		return pop;
	}

	// One request per connection (answered with Connection: close); bodies by Content-Length or chunked.
	private void serve(Socket socket) {
		try (socket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String[] line = readLine(in).split(" ");
			if (line.length < 2) return;
			Map<String, String> headers = new HashMap<String, String>();
			for (String h = readLine(in); h.indexOf(':') > 0; h = readLine(in))
				headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(Locale.US), h.substring(h.indexOf(':') + 1).trim());
			if ("100-continue".equalsIgnoreCase(headers.get("expect"))) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(ISO_8859_1));
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
				for (int n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); n > 0; n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
					body.write(in.readNBytes(n));
					readLine(in);
				}
			} else if (headers.containsKey("content-length")) {
				body.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
			}
			Res res = handle(line[0], line[1], headers, body.toByteArray());
			out.write(("HTTP/1.1 " + res.code() + (res.code() == 200 ? " OK" : " Error") + "\r\nContent-Type: " + res.type()
					+ "\r\nContent-Length: " + res.data().length + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
			out.write(res.data());
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') line.write(c);
		return line.toString(ISO_8859_1);
	}

	private Res handle(String method, String uri, Map<String, String> headers, byte[] body) {
		try {
			int q = uri.indexOf('?');
			String path = (q < 0 ? uri : uri.substring(0, q)).replaceAll("/{2,}", "/");
			Map<String, String> p = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			if (q >= 0) form(uri.substring(q + 1), p);
			String type = headers.get("content-type");
			if (type != null && type.startsWith("multipart/")) multipart(body, type, p, files);
			else if (type != null && type.startsWith("application/x-www-form-urlencoded")) form(new String(body, UTF_8), p);
			synchronized (this) {
				return route("http://" + headers.get("host") + "/", "POST".equals(method), headers, path, p, files, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new Res(500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
	}

	private Res route(String host, boolean post, Map<String, String> headers, String path, Map<String, String> p,
			Map<String, byte[]> files, byte[] body) throws Exception {
		switch (path) {
		case "/api/user/registerUser": {
			JsonObject in = user(p);
			String login = str(in, "loginName");
			if (login == null || login.isEmpty()) return fail(1);
			JsonObject u = mUsers.get(login);
			if (u == null) {
				u = new JsonObject();
				u.addProperty("id", String.valueOf(mUsers.size() + 1));
				u.addProperty("loginName", login);
				u.add("devices", new JsonArray());
				u.add("services", new JsonArray());
				u.add("unlocked", new JsonArray());
				mUsers.put(login, u);
			}
			merge(u, in);
			return ok(u.get("id"));
		}
		case "/api/user/getUser": {
			JsonObject u = mUsers.get(p.get("loginName"));
			return u == null ? fail(2) : ok(u.get("id"));
		}
		case "/user": // read-only, for tests: what the server keeps of a user (devices, services)
			return mUsers.containsKey(p.get("loginName")) ? json(mUsers.get(p.get("loginName"))) : fail(2);
		case "/api/user/addService": case "/api/user/updateDevice": case "/api/user/updateDeviceSettings": {
			JsonObject in = user(p);
			JsonObject u = mUsers.get(str(in, "loginName"));
			if (u == null) return fail(2);
			merge(u, in);
			return ok(u.get("id"));
		}
		case "/api/pops/getPopGroups": {
			int limit = num(p.get("limit"), -1);
			JsonArray groups = new JsonArray();
			for (JsonElement g : mGroups) if (limit < 0 || groups.size() < limit) groups.add(g);
			return ok(groups);
		}
		case "/api/pops/getPopsByPopGroup": {
			JsonObject g = group(num(p.get("popGroupId"), 0));
			return ok(g == null ? new JsonArray() : g.get("pops"));
		}
		case "/api/pops/getPopById": {
			JsonObject pop = findPop(num(p.get("popId"), 0), Boolean.parseBoolean(p.get("custom")));
			return pop == null ? new Res(404, "application/json", fail(2).data()) : ok(pop);
		}
		case "/api/pops/lockTypePopCount": {
			int type = num(p.get("lockTypeId"), 0), count = 0;
			for (JsonElement g : mGroups)
				for (JsonElement pop : g.getAsJsonObject().getAsJsonArray("pops"))
					if (pop.getAsJsonObject().get("lock").getAsInt() == type) count++;
			return ok(count);
		}
		case "/api/pops/unlockUserLockType": {
			JsonObject u = mUsers.get(p.get("loginName"));
			if (u == null || p.get("lockTypeId") == null) return fail(2);
			JsonArray unlocked = u.getAsJsonArray("unlocked");
			JsonElement type = JsonParser.parseString(String.valueOf(num(p.get("lockTypeId"), 0)));
			if (!unlocked.contains(type)) unlocked.add(type);
			return ok(unlocked);
		}
		case "/api/pops/getPackApk":
			return ok(mPacks);
		case "/Services/UpdatedTime":
			return ok(mUpdateTime);
		case "/Services/TestAnalytics":
			mTests.add(p.get("testId") + "," + p.get("loginName") + "," + p.get("key"));
			return ok(mTests.size());
		case "/api/userPops/PostCustomPop": {
			if (!files.containsKey("pop") || !files.containsKey("thumb")) return fail(1);
			int id = mCustomPops.size() + 1;
			String file = save("custom_" + id + "." + p.getOrDefault("type", "bin").replaceAll("\\W", ""), files.get("pop"));
			String thumb = save("custom_" + id + "_thumb" + ext(p.get("thumb.filename")), files.get("thumb"));
			mCustomPops.add(pop(id, CUSTOM_GROUP_ID, "PopOut_" + id, "custom/" + file, "custom/" + thumb, new Date(), false, 1));
			return ok(id);
		}
		case "/api/userPops/assignPopOut": {
			JsonObject pop = findPop(num(p.get("popId"), 0), Boolean.parseBoolean(p.get("custom")));
			JsonObject res = new JsonObject();
			res.addProperty("sent", pop != null);
			if (pop != null) {
				JsonObject out = new JsonObject();
				for (String key : new String[] {"popId", "custom", "serviceType", "receiver", "sender", "text", "time"})
					out.addProperty(key, p.get(key));
				out.addProperty("image", pop.get("image_large").getAsString());
				mPopOuts.add(out);
				res.addProperty("webPopUrl", host + "w/" + mPopOuts.size());
			}
			return json(res);
		}
		case "/api/userPops/updateAssignPopOut": {
			Matcher m = Pattern.compile("/w/(\\d+)$").matcher(String.valueOf(p.get("url")));
			int n = m.find() ? Integer.parseInt(m.group(1)) : 0;
			if (n < 1 || n > mPopOuts.size()) return fail(2);
			mPopOuts.get(n - 1).addProperty("text", p.get("text"));
			return ok(n);
		}
		case "/api/userPops/getLandingPageUrl": {
			JsonObject pop = findPop(num(p.get("popId"), 0), false);
			if (pop == null) return fail(2);
			JsonObject page = new JsonObject();
			for (String key : new String[] {"popId", "email", "name", "from", "lastMessage"}) page.addProperty(key, p.get(key));
			page.addProperty("image", pop.get("image_large").getAsString());
			page.addProperty("text", pop.get("name").getAsString());
			mLandings.add(page);
			return ok(host + "l/" + mLandings.size());
		}
		case "/log": {
			if (!post) return new Res(200, "text/plain; charset=utf-8", String.join("\n", mStats).getBytes(UTF_8));
			String data = new String(body, ISO_8859_1);
			int added = 0;
			for (String line : data.split(";;")) if (!line.isEmpty()) { mStats.add(line); added++; }
			return ok(added);
		}
		case "/mail/feed/atom":
			return post ? addMail(p) : feed(headers.get("authorization"));
		}
		Matcher m = Pattern.compile("/(media|custom)/([\\w.-]+)").matcher(path);
		if (m.matches()) {
			File f = new File(m.group(1).equals("media") ? new File(mData, "media") : mUploads, m.group(2));
			if (f.isFile()) return new Res(200, Files.probeContentType(f.toPath()) == null ? "application/octet-stream"
					: Files.probeContentType(f.toPath()), Files.readAllBytes(f.toPath()));
		}
		m = Pattern.compile("/([wl])/(\\d+)").matcher(path);
		if (m.matches()) {
			List<JsonObject> list = m.group(1).equals("w") ? mPopOuts : mLandings;
			int n = Integer.parseInt(m.group(2));
			if (n >= 1 && n <= list.size()) {
				JsonObject page = list.get(n - 1);
				String html = "<html><body><img src=\"/" + page.get("image").getAsString() + "\"><p>"
						+ esc(str(page, "text")) + "</p></body></html>";
				return new Res(200, "text/html; charset=utf-8", html.getBytes(UTF_8));
			}
		}
		return new Res(404, "text/plain", ("not found: " + path).getBytes(UTF_8));
	}

	private JsonObject group(int id) {
		for (JsonElement g : mGroups) if (g.getAsJsonObject().get("id").getAsInt() == id) return g.getAsJsonObject();
		return null;
	}

	private JsonObject findPop(int id, boolean custom) {
		if (custom) return id >= 1 && id <= mCustomPops.size() ? mCustomPops.get(id - 1) : null;
		for (JsonElement g : mGroups)
			for (JsonElement pop : g.getAsJsonObject().getAsJsonArray("pops"))
				if (pop.getAsJsonObject().get("id").getAsInt() == id) return pop.getAsJsonObject();
		return null;
	}

	// The "user" form field holds a CommonUser as JSON; its keys are read with a lower-case first letter.
	private JsonObject user(Map<String, String> p) {
		JsonObject out = new JsonObject();
		if (p.get("user") != null)
			for (Map.Entry<String, JsonElement> e : JsonParser.parseString(p.get("user")).getAsJsonObject().entrySet())
				out.add(Character.toLowerCase(e.getKey().charAt(0)) + e.getKey().substring(1), e.getValue());
		return out;
	}

	// Keeps the partner, the device (by DeviceId, settings by key) and the services (by serviceType).
	private void merge(JsonObject u, JsonObject in) {
		if (in.has("partnerID") && in.get("partnerID").getAsInt() > 0) u.add("partnerID", in.get("partnerID"));
		if (in.has("commonDevice") && in.get("commonDevice").isJsonObject()) {
			JsonObject dev = in.getAsJsonObject("commonDevice");
			JsonObject old = put(u.getAsJsonArray("devices"), dev, "DeviceId", false);
			for (Map.Entry<String, JsonElement> e : dev.entrySet())
				if (!e.getKey().equals("commonDeviceSettings")) old.add(e.getKey(), e.getValue());
			if (!old.has("commonDeviceSettings")) old.add("commonDeviceSettings", new JsonArray());
			if (dev.has("commonDeviceSettings"))
				for (JsonElement s : dev.getAsJsonArray("commonDeviceSettings"))
					put(old.getAsJsonArray("commonDeviceSettings"), s.getAsJsonObject(), "key", true);
		}
		if (in.has("commonService"))
			for (JsonElement s : in.getAsJsonArray("commonService")) put(u.getAsJsonArray("services"), s.getAsJsonObject(), "serviceType", true);
	}

	// Returns the entry of list with the same key value (replaced by item when replace), else adds one.
	private JsonObject put(JsonArray list, JsonObject item, String key, boolean replace) {
		for (int i = 0; i < list.size(); i++) {
			if (String.valueOf(list.get(i).getAsJsonObject().get(key)).equals(String.valueOf(item.get(key)))) {
				if (replace) list.set(i, item);
				return list.get(i).getAsJsonObject();
			}
		}
		JsonObject added = replace ? item : new JsonObject();
		list.add(added);
		return added;
	}

	private Res addMail(Map<String, String> p) {
		JsonObject mail = new JsonObject();
		for (String key : new String[] {"name", "email", "title", "summary"}) mail.addProperty(key, p.getOrDefault(key, ""));
		SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
		mail.addProperty("modified", rfc3339.format(new Date()));
		mMails.add(0, mail);
		return ok(mMails.size());
	}

	// The Gmail atom feed, newest first; a request without an OAuth token is refused with 401.
	private Res feed(String auth) {
		// Any non-empty token other than "null" passes here, while Gmail answers 401 to a token it
		// does not accept.
		if (auth == null || !auth.startsWith("OAuth ") || auth.substring(6).trim().isEmpty() || auth.equals("OAuth null"))
			return new Res(401, "text/plain", "Unauthorized".getBytes(UTF_8));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed version=\"0.3\" xmlns=\"http://purl.org/atom/ns#\">")
				.append("<title>Gmail - Inbox</title><fullcount>").append(mMails.size()).append("</fullcount>");
		for (int i = 0; i < mMails.size(); i++) {
			JsonObject m = mMails.get(i);
			sb.append("<entry><title>").append(esc(str(m, "title"))).append("</title><summary>").append(esc(str(m, "summary")))
					.append("</summary><modified>").append(str(m, "modified")).append("</modified><id>tag:gmail.google.com,2004:")
					.append(mMails.size() - i).append("</id><author><name>").append(esc(str(m, "name"))).append("</name><email>")
					.append(esc(str(m, "email"))).append("</email></author></entry>");
		}
		return new Res(200, "application/atom+xml; charset=utf-8", sb.append("</feed>").toString().getBytes(UTF_8));
	}

	private String save(String name, byte[] data) throws IOException {
		Files.write(new File(mUploads, name).toPath(), data);
		return name;
	}

	private static String ext(String fileName) {
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		return dot < 0 ? ".jpg" : fileName.substring(dot).replaceAll("[^\\w.]", "");
	}

	private static void form(String s, Map<String, String> p) {
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
		}
	}

	// Text parts go to p (UTF-8), every part's bytes to files, and a file part's name to p as "<name>.filename".
	private static void multipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files) {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!b.find()) return;
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) continue;
			String head = part.substring(0, h);
			Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head), f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (!n.find()) continue;
			String value = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			files.put(n.group(1), value.getBytes(ISO_8859_1));
			if (f.find()) p.put(n.group(1) + ".filename", f.group(1));
			else p.put(n.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
		}
	}

	private static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Res ok(Object value) {
		JsonObject o = new JsonObject();
		o.addProperty("Success", true);
		o.addProperty("ResultCode", 0);
		o.add("Value", new Gson().toJsonTree(value));
		return json(o);
	}

	private static Res fail(int code) {
		JsonObject o = new JsonObject();
		o.addProperty("Success", false);
		o.addProperty("ResultCode", code);
		return json(o);
	}

	private static Res json(JsonObject o) {
		return new Res(200, "application/json; charset=utf-8", o.toString().getBytes(UTF_8));
	}
}
