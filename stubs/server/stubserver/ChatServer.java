// Stand-in for the school's chat server (TCP login, relay, offline store, kick, class-group relay; protocol below).
package stubserver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * One JSON object per line. Client: login {user, pwd, maxLen}, send {to, type, detail}, offline {type 327: kept
 * personal chats as type 102 (sender id padded to maxLen + detail), 328: other kept messages with their own type},
 * offlineInfo {userType}: kept notices (101). Server: login {result 0/1}, msg {from, type, detail}, kick.
 * detail is base64.
 */
public class ChatServer {
	private static final int PERSONAL = 0, NOTICE = 101, OFFLINE_CHAT = 102, GROUP = 337;

	private final BiPredicate<String, String> checkLogin;
	private final Function<String, List<String>> groupMembers;
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, List<Kept>> kept = new HashMap<String, List<Kept>>();
	private ServerSocket serverSocket;

	public ChatServer(BiPredicate<String, String> checkLogin,
			Function<String, List<String>> groupMembers) {
		this.checkLogin = checkLogin;
		this.groupMembers = groupMembers;
	}

	public int start() throws IOException {
		serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					new Session(serverSocket.accept()).start();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}, "ChatServer");
		acceptor.setDaemon(true);
		acceptor.start();
		return serverSocket.getLocalPort();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			// already closed
		}
		List<Session> all;
		synchronized (this) {
			all = new ArrayList<Session>(sessions.values());
			sessions.clear();
		}
		for (Session s : all) {
			s.close();
		}
	}

	/** Delivers a message from the server ("" as sender) now, or keeps it for the offline query. */
	public void push(String toUserId, int type, byte[] detail) {
		deliver(toUserId, "", type, detail);
	}

	private synchronized void deliver(String to, String from, int type, byte[] detail) {
		Session s = sessions.get(to);
		if (s != null && s.send(frame("cmd", "msg", "from", from, "type", type, "detail",
				Base64.getEncoder().encodeToString(detail)))) {
			return;
		}
		kept.computeIfAbsent(to, k -> new ArrayList<Kept>()).add(new Kept(from, type, detail));
	}

	// takes the kept messages of user whose type is wanted
	private synchronized List<Kept> take(String user, int query) {
		List<Kept> taken = new ArrayList<Kept>();
		List<Kept> list = kept.get(user);
		if (list != null) {
			for (Iterator<Kept> it = list.iterator(); it.hasNext();) {
				Kept k = it.next();
				boolean wanted = query == PERSONAL ? k.type == PERSONAL : query == NOTICE
						? k.type == NOTICE : k.type != PERSONAL && k.type != NOTICE;
				if (wanted) {
					taken.add(k);
					it.remove();
				}
			}
		}
		return taken;
	}

	private static class Kept {
		final String from;
		final int type;
		final byte[] detail;

		Kept(String from, int type, byte[] detail) {
			this.from = from;
			this.type = type;
			this.detail = detail;
		}
	}

	private class Session extends Thread {
		private final Socket socket;
		private BufferedWriter out;
		private String user;
		private int maxLen = 11;

		Session(Socket socket) {
			this.socket = socket;
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						socket.getInputStream(), StandardCharsets.UTF_8));
				out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(),
						StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					JSONObject f = new JSONObject(line);
					String cmd = f.optString("cmd");
					if ("login".equals(cmd)) {
						login(f);
					} else if (user == null) {
						// not logged in: ignored
					} else if ("send".equals(cmd)) {
						relay(f.optString("to"), f.getInt("type"),
								Base64.getDecoder().decode(f.getString("detail")));
					} else if ("offline".equals(cmd)) {
						boolean personal = f.optInt("type") == 327;
						for (Kept k : take(user, personal ? PERSONAL : GROUP)) {
							deliver(user, k.from, personal ? OFFLINE_CHAT : k.type,
									personal ? padded(k) : k.detail);
						}
					} else if ("offlineInfo".equals(cmd)) {
						for (Kept k : take(user, NOTICE)) {
							deliver(user, k.from, NOTICE, k.detail);
						}
					}
				}
			} catch (Exception e) {
				// connection lost
			}
			close();
		}

		private void login(JSONObject f) {
			String id = f.optString("user", null);
			if (id == null || !checkLogin.test(id, f.optString("pwd"))) {
				send(frame("cmd", "login", "result", 1));
				close();
				return;
			}
			maxLen = f.optInt("maxLen", maxLen);
			Session old;
			synchronized (ChatServer.this) {
				user = id;
				old = sessions.put(id, this);
				// the reply once registered: what is sent to the user after it reaches this session
				send(frame("cmd", "login", "result", 0));
			}
			if (old != null && old != this) {
				old.send(frame("cmd", "kick"));
				old.close();
			}
		}

		private void relay(String to, int type, byte[] detail) {
			if (type == GROUP) {
				List<String> members = groupMembers.apply(to);
				if (members != null) {
					for (String m : members) {
						if (!m.equals(user)) {
							deliver(m, user, type, detail);
						}
					}
				}
			} else {
				deliver(to, user, type, detail);
			}
		}

		// sender id right-padded with spaces to maxLen bytes, then the original detail
		private byte[] padded(Kept k) {
			byte[] id = k.from.getBytes(StandardCharsets.UTF_8);
			byte[] b = new byte[maxLen + k.detail.length];
			java.util.Arrays.fill(b, 0, maxLen, (byte) ' ');
			System.arraycopy(id, 0, b, 0, Math.min(id.length, maxLen));
			System.arraycopy(k.detail, 0, b, maxLen, k.detail.length);
			return b;
		}

		synchronized boolean send(String line) {
			try {
				out.write(line);
				out.write('\n');
				out.flush();
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		void close() {
			synchronized (ChatServer.this) {
				if (user != null && sessions.get(user) == this) {
					sessions.remove(user);
				}
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private static String frame(Object... kv) {
		return SchoolApi.obj(kv).toString();
	}
}
