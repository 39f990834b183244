// Stand-in for the school's servers: school API, AppGetApi, chat-token endpoint, file host and chat server on 127.0.0.1, data from seed.json.
package stubserver;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServers {
	private static final String API = "/tsxt_p_api/v1/";

	/** One HTTP request: query pairs in sent order, all params (query + body), uploaded files as served URLs. */
	static final class Req {
		final List<String[]> query = new ArrayList<String[]>();
		final Map<String, List<String>> params = new HashMap<String, List<String>>();
		final Map<String, List<String>> files = new HashMap<String, List<String>>();
		String user;

		String get(String name) {
			List<String> v = params.get(name);
			return v == null ? null : v.get(0);
		}

		List<String> all(Map<String, List<String>> map, String name) {
			List<String> v = map.get(name);
			return v == null ? new ArrayList<String>() : v;
		}

		void add(Map<String, List<String>> map, String name, String value) {
			map.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
		}
	}

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final String base;
	private final Path dir;
	private final SchoolApi api;
	private final ChatServer chat;
	private final int chatPort;
	private int fileSeq;

	private StubServers() throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		dir = Files.createTempDirectory("stubserver");
		api = new SchoolApi(this, new JSONObject(seedText()));
		chat = new ChatServer(api::checkChatLogin, api::groupMembers);
		chatPort = chat.start();
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	public static StubServers start() throws Exception {
		return new StubServers();
	}

	public String baseUrl() {
		return base;
	}

	public String appGetApiUrl() {
		return base + "api/AppGetApi/";
	}

	public String chatTokenUrl() {
		return base + "api/ServerToken?reqTarget=GetTokenIp";
	}

	public int chatPort() {
		return chatPort;
	}

	public ChatServer chat() {
		return chat;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		chat.stop();
		for (File f : dir.toFile().listFiles()) {
			f.delete();
		}
		dir.toFile().delete();
	}

	/** The validate code last "sent by SMS" to this mobile (user/sendValidateCode), or null. */
	public String validateCode(String mobile) {
		return api.validateCode(mobile);
	}

	/** A copy of one of the school's tables (a seed.json key) as it is now, e.g. "notices" with their replies. */
	public org.json.JSONArray table(String key) {
		return api.table(key);
	}

	/** Adds a reminder (category 1) of school SCH01 sent daysAgo days ago, as the school would post one. */
	public void addReminder(String title, int daysAgo) {
		api.addReminder(title, daysAgo);
	}

	/** seed.json with "{base}" replaced by this server's URL and "{d+N}"/"{d-N}" by today +/- N days (yyyy-MM-dd);
	 *  every "{base}files/NAME" it names gets a placeholder file. */
	private String seedText() throws IOException {
		InputStream in = StubServers.class.getResourceAsStream("seed.json");
		String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		Matcher m = Pattern.compile("\\{base\\}files/([\\w.-]+)").matcher(text);
		while (m.find()) {
			placeholder(dir.resolve(m.group(1)).toFile());
		}
		StringBuffer sb = new StringBuffer();
		m = Pattern.compile("\\{d([+-]\\d+)\\}").matcher(text.replace("{base}", base));
		while (m.find()) {
			m.appendReplacement(sb, LocalDate.now().plusDays(Integer.parseInt(m.group(1).replace("+", ""))).toString());
		}
		return m.appendTail(sb).toString();
	}

	private static void placeholder(File f) throws IOException {
		String ext = ext(f.getName());
		if (ext.equals("jpg") || ext.equals("png")) {
			BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = img.getGraphics();
			g.setColor(new Color(f.getName().hashCode() | 0x404040));
			g.fillRect(0, 0, 160, 120);
			g.dispose();
			ImageIO.write(img, ext, f);
		} else {
			Files.write(f.toPath(), ("stand-in file " + f.getName()).getBytes(StandardCharsets.UTF_8));
		}
	}

	static String ext(String name) {
		String e = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		return e.equals("jpeg") ? "jpg" : e;
	}

	/** Keeps an uploaded file and returns the URL it is served at. */
	public synchronized String store(byte[] data, String fileName) throws IOException {
		String name = "up" + (++fileSeq) + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "");
		Files.write(dir.resolve(name), data);
		return base + "files/" + name;
	}

	/** A served file; NAME_min.EXT of an image NAME.EXT is made on first request as a thumbnail. */
	private byte[] file(String name) throws IOException {
		File f = dir.resolve(name).toFile();
		if (name.contains("/") || name.contains("..")) {
			return null;
		}
		if (!f.exists() && name.contains("_min.")) {
			File src = dir.resolve(name.replace("_min.", ".")).toFile();
			BufferedImage img = src.exists() ? ImageIO.read(src) : null;
			if (img == null) {
				return null;
			}
			int w = Math.min(200, img.getWidth()), h = Math.max(1, img.getHeight() * w / img.getWidth());
			BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			t.getGraphics().drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
			ImageIO.write(t, ext(name), f);
		}
		return f.exists() ? Files.readAllBytes(f.toPath()) : null;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			if (path.startsWith("/files/")) {
				out = file(path.substring(7));
				type = URLConnection.guessContentTypeFromName(path);
			} else {
				Req r = parse(ex);
				String text = null;
				if (path.startsWith(API)) {
					text = api.school(path.substring(API.length()), r);
				} else if (path.equals("/api/AppGetApi/")) {
					text = api.appGetApi(r);
				} else if (path.equals("/api/ServerToken")) {
					text = "{\"Result\":1,\"Rows\":{\"ServerIp\":\"127.0.0.1\",\"ServerPort\":" + chatPort + "}}";
				}
				out = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = null;
		}
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
		if (out != null) {
			OutputStream os = ex.getResponseBody();
			os.write(out);
		}
		ex.close();
	}

	private Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		form(ex.getRequestURI().getRawQuery(), r, true);
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.startsWith("multipart/form-data")) {
			multipart(body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""), r);
		} else {
			form(new String(body, StandardCharsets.UTF_8), r, false);
		}
		return r;
	}

	private static void form(String text, Req r, boolean query) throws IOException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			if (query) {
				r.query.add(new String[] { k, v });
			}
			r.add(r.params, k, v);
		}
	}

	private void multipart(byte[] body, String boundary, Req r) throws IOException {
		String s = new String(body, StandardCharsets.ISO_8859_1);
		String sep = "--" + boundary;
		for (int i = s.indexOf(sep); i >= 0 && !s.startsWith("--", i + sep.length());) {
			int head = i + sep.length() + 2, data = s.indexOf("\r\n\r\n", head) + 4;
			int end = s.indexOf("\r\n" + sep, data);
			String h = new String(Arrays.copyOfRange(body, head, data), StandardCharsets.UTF_8);
			String name = attr(h, "name"), fileName = attr(h, "filename");
			byte[] value = Arrays.copyOfRange(body, data, end);
			if (fileName == null) {
				r.add(r.params, name, new String(value, StandardCharsets.UTF_8));
			} else {
				r.add(r.files, name, store(value, fileName));
			}
			i = end + 2;
		}
	}

	private static String attr(String head, String name) {
		Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}
}
