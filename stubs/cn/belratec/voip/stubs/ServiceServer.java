// Stand-in for the call-back service's HTTP server (accounts, verification codes, call-back, call and
// charge lists, update check, files), reached through the JVM's http.proxyHost/http.proxyPort.
package cn.belratec.voip.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.json.JSONObject;

public class ServiceServer {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final BigDecimal MINUTE_FEE = new BigDecimal("0.10"), GIFT = new BigDecimal("5.00");
	private static final String NO_LIST = "{\"rc\":1,\"data\":[]}";

	private static class User {
		long id;
		String phone;
		BigDecimal balance;
	}

	private static class Session {
		String phone, code;
		boolean smsVerified, used;
	}

	private static class Call {
		long userid;
		LocalDateTime start = LocalDateTime.now();
		String called;
		int seconds;
		BigDecimal fee = BigDecimal.ZERO;
	}

	private record Charge(long userid, LocalDateTime time, BigDecimal amount, String soc) {
	}

	private record Card(String password, BigDecimal value) {
	}

	private final Map<Long, User> users = new HashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, String> lastCodes = new HashMap<>();
	private final List<Call> calls = new ArrayList<>();
	private final List<Charge> charges = new ArrayList<>();
	private final Map<String, Card> cards = new HashMap<>(); // unused cards only
	private final Map<String, byte[]> files = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private long nextUserid = 1000;
	private String version = "1,当前版本,http://update.example/app.apk";
	private HttpServer server;

	/** Starts on a free port of 127.0.0.1 and points the JVM's http proxy at it; returns the port. */
	public int start() {
		HttpServer s;
		try {
			s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s.createContext("/", this::handle);
		s.start();
		synchronized (this) {
			server = s;
		}
		int port = s.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	public void stop() {
		HttpServer s;
		synchronized (this) {
			s = server;
			server = null;
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (s != null) {
			s.stop(0);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String text = answer(path, params(ex.getRequestURI().getRawQuery()));
		byte[] body = text != null ? text.getBytes(UTF_8) : file(path);
		ex.getResponseHeaders().set("Content-Type", text == null ? "application/octet-stream"
				: path.equals("/vo/list") ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body == null ? new byte[0] : body);
		}
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> p = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			p.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
		}
		return p;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** The reply text for path, or null when path is no request of the service. */
	private synchronized String answer(String path, Map<String, String> p) {
		String act = p.getOrDefault("act", "");
		User u = user(p.getOrDefault(path.equals("/vo/callback") ? "id" : "userid", ""));
		switch (path) {
		case "/vo/voip":
			switch (act) {
			case "sendvcode":
				return sendCode(p.getOrDefault("phone", ""));
			case "checkvcode":
				return checkCode(sessions.get(p.getOrDefault("sid", "")), p.get("vcode"));
			case "userqry":
				return u == null ? "ERR,用户不存在,-1,,0" : ok("查询成功", u);
			case "charge":
				return charge(u, p);
			case "transfer":
				return transfer(u, byPhone(p.getOrDefault("to", "")), amount(p.get("amount")));
			default:
				return "ERR,未知操作";
			}
		case "/vo/callback":
			return callback(u, p.getOrDefault("ca", ""));
		case "/vo/list":
			return list(act, u, p.get("st"), p.get("et"));
		case "/np/update/ver2.jsp":
			return version;
		default:
			return null;
		}
	}

	private String sendCode(String phone) {
		if (!phone.matches("\\d{11}")) {
			return "ERR,号码错误";
		}
		Session s = new Session();
		s.phone = phone;
		s.code = String.format("%06d", random.nextInt(1000000));
		String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		sessions.put(sid, s);
		lastCodes.put(phone, s.code);
		System.out.println("SMS to " + phone + ": code " + s.code);
		return "OK,验证码已发送," + sid;
	}

	private String checkCode(Session s, String vcode) {
		if (s == null || s.used || !(s.code.equals(vcode) || ("111111".equals(vcode) && s.smsVerified))) {
			return "ERR,验证码错误,-1,,0";
		}
		s.used = true;
		User u = byPhone(s.phone);
		if (u == null) {
			u = newUser(s.phone, GIFT);
			charges.add(new Charge(u.id, LocalDateTime.now(), GIFT, "2"));
		}
		return ok("绑定成功", u);
	}

	private String callback(User u, String called) {
		if (u == null) {
			return "-1," + URLEncoder.encode("用户不存在", UTF_8);
		}
		if (u.balance.signum() <= 0) {
			return "FEELESS,余额不足," + u.id + "," + called + "," + money(u.balance);
		}
		Call c = new Call();
		c.userid = u.id;
		c.called = called;
		calls.add(c);
		return "OK,正在回拨," + u.id + "," + called + "," + money(u.balance);
	}

	private String list(String act, User u, String st, String et) {
		LocalDate from, to;
		try {
			from = LocalDate.parse(st);
			to = LocalDate.parse(et);
		} catch (RuntimeException e) {
			return NO_LIST;
		}
		boolean talk = act.equals("listtalk");
		if (u == null || !(talk || act.equals("listcharge"))) {
			return NO_LIST;
		}
		StringJoiner data = new StringJoiner(",", "{\"rc\":0,\"data\":[", "]}");
		if (talk) {
			for (Call c : calls) {
				if (c.userid == u.id && within(c.start, from, to)) {
					data.add("{\"starttime\":\"" + TIME.format(c.start) + "\",\"talktimelen\":\"" + c.seconds
							+ "\",\"called\":" + JSONObject.quote(c.called) + ",\"show_talkfee\":\"" + money(c.fee) + "\"}");
				}
			}
		} else {
			for (Charge c : charges) {
				if (c.userid() == u.id && within(c.time(), from, to)) {
					data.add("{\"chargetime\":\"" + TIME.format(c.time()) + "\",\"show_chargefee\":\""
							+ money(c.amount()) + "\",\"soc\":\"" + c.soc() + "\"}");
				}
			}
		}
		return data.toString();
	}

	private static boolean within(LocalDateTime t, LocalDate from, LocalDate to) {
		return !t.toLocalDate().isBefore(from) && !t.toLocalDate().isAfter(to);
	}

	private String charge(User u, Map<String, String> p) {
		if ("-11".equals(p.get("type"))) {
			return "UNPAID,尚未支付";
		}
		String serial = p.getOrDefault("cardno", "");
		Card card = cards.get(serial);
		BigDecimal amount = amount(p.get("amount"));
		if (u == null) {
			return "ERR,用户不存在";
		} else if (card == null || !card.password().equals(p.get("cardpwd"))) {
			return "ERR,卡号或密码错误";
		} else if (amount == null || card.value().compareTo(amount) != 0) {
			return "ERR,充值金额与卡面值不符";
		}
		cards.remove(serial);
		u.balance = u.balance.add(amount);
		charges.add(new Charge(u.id, LocalDateTime.now(), amount, "1"));
		return ok("充值成功", u);
	}

	private String transfer(User u, User to, BigDecimal amount) {
		if (u == null) {
			return "ERR,用户不存在";
		} else if (to == null || to == u) {
			return "ERR,对方号码无效";
		} else if (amount == null || amount.signum() <= 0 || amount.compareTo(u.balance) > 0) {
			return "ERR,转账金额无效";
		}
		u.balance = u.balance.subtract(amount);
		to.balance = to.balance.add(amount);
		return ok("转账成功", u);
	}

	private static BigDecimal amount(String s) {
		try {
			return new BigDecimal(s);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private User user(String id) {
		try {
			return users.get(Long.parseLong(id));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private User byPhone(String phone) {
		return users.values().stream().filter(u -> u.phone.equals(phone)).findFirst().orElse(null);
	}

	private User newUser(String phone, BigDecimal balance) {
		User u = new User();
		u.id = nextUserid++;
		u.phone = phone;
		u.balance = balance;
		users.put(u.id, u);
		return u;
	}

	private static String ok(String msg, User u) {
		return "OK," + msg + "," + u.id + "," + u.phone + "," + money(u.balance);
	}

	private static String money(BigDecimal b) {
		return b.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private synchronized byte[] file(String path) {
		return files.get(path);
	}

	/** The code last "texted" to phone, or null. */
	public synchronized String lastCode(String phone) {
		return lastCodes.get(phone);
	}

	/** The carrier delivering the user's SMS, Base64 of "sid=<sid>" then 【请勿修改】: false if it names no session. */
	public synchronized boolean deliverSms(String fromPhone, String body) {
		Session s;
		try {
			String text = new String(Base64.getMimeDecoder().decode(body.replace("【请勿修改】", "").trim()), UTF_8);
			s = text.startsWith("sid=") ? sessions.get(text.substring(4)) : null;
		} catch (IllegalArgumentException e) {
			return false;
		}
		if (s != null) {
			s.smsVerified = true;
			s.phone = fromPhone;
		}
		return s != null;
	}

	/** Ends userid's last call: 0.10 per started minute off the balance. False without a call. */
	public synchronized boolean hangUp(long userid, int seconds) {
		for (int i = calls.size() - 1; i >= 0; i--) {
			Call c = calls.get(i);
			if (c.userid == userid) {
				c.seconds = seconds;
				c.fee = MINUTE_FEE.multiply(BigDecimal.valueOf((seconds + 59) / 60));
				users.get(userid).balance = users.get(userid).balance.subtract(c.fee);
				return true;
			}
		}
		return false;
	}

	public synchronized void addCard(String serial, String password, int value) {
		cards.put(serial, new Card(password, BigDecimal.valueOf(value)));
	}

	public synchronized void setLatestVersion(int code, String text, String url) {
		version = code + "," + text + "," + url;
	}

	/** Serves bytes at path (e.g. "/files/splash.png") on every host. */
	public synchronized void putFile(String path, byte[] bytes) {
		files.put(path, bytes.clone());
	}

	/** A bound user with that phone and balance ("12.50"), or the existing one given that balance; returns its id. */
	public synchronized long addUser(String phone, String balance) {
		User u = byPhone(phone);
		if (u == null) {
			u = newUser(phone, BigDecimal.ZERO);
		}
		u.balance = new BigDecimal(balance);
		return u.id;
	}

	/** The balance as "0.00", or null for an unknown user. */
	public synchronized String balance(long userid) {
		User u = users.get(userid);
		return u == null ? null : money(u.balance);
	}
}
