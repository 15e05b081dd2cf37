// Stands in for the data behind the app's web API (controller/GayNL.java): members, messages,
// news, store items, sessions and the images the API hands out, held in memory. Loaded from
// stubs/api/seed.json at start and changed by the requests ApiServer answers.
package apistub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class State {

	/** A member. Names in the sets are the members' usernames as stored. */
	public static class Member {
		public int id;
		public String username, password, email, gender, orientation, country, region, city;
		/** HTML; "{root}" stands for the server's root URL */
		public String text;
		/** image names under img/ */
		public String image, imageLarge;
		public int age;
		/** 1 online, 2 away, 0 offline */
		public int status;
		public double lat, lng;
		public boolean gold, blocked, incognito;
		public String pushId, deviceId;
		public List<String[]> stats = new ArrayList<>();
		/** photo titles; photo i is img/<username>_p<i>.png with thumb <username>_p<i>_t.png */
		public List<String> photos = new ArrayList<>();
		public Set<String> friends = new LinkedHashSet<>(), favorites = new LinkedHashSet<>(), ignored = new LinkedHashSet<>();
		/** members who loaded this member's profile, oldest visit first */
		public Set<String> visitors = new LinkedHashSet<>();
		/** hot-or-not votes given: username to hot */
		public Map<String, Boolean> votes = new LinkedHashMap<>();
		/** saved gold memberships: the form fields of goldmember/save */
		public List<Map<String, String>> purchases = new ArrayList<>();
	}

	/** A message; file is the id of an attached picture, 0 for none. */
	public static class Message {
		public int id, file;
		public String from, to, text, time;
		public boolean read;
	}

	public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public int version;
	public final List<Member> members = new ArrayList<>();
	public final List<Message> messages = new ArrayList<>();
	/** news articles as in the seed: id, title, content */
	public final List<JSONObject> news = new ArrayList<>();
	/** memberships as in the seed: id and gifts (giftid, name, description) */
	public final List<JSONObject> memberships = new ArrayList<>();
	/** secret to username */
	public final Map<String, String> secrets = new HashMap<>();
	/** session cookie to secret */
	public final Map<String, String> sessions = new HashMap<>();
	/** picture files sent in messages: id to image name (the thumb is the name with "_t" before ".png") */
	public final Map<Integer, String> files = new HashMap<>();
	/** image name to PNG/JPEG bytes */
	public final Map<String, byte[]> images = new HashMap<>();

	private static final SecureRandom RANDOM = new SecureRandom();
	private int uploads;

	State(JSONObject seed) throws JSONException {
		version = seed.getInt("version");
		JSONArray a = seed.getJSONArray("members");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Member m = new Member();
			m.username = o.getString("username");
			m.password = o.getString("password");
			m.email = m.username.toLowerCase(Locale.US) + "@example.org";
			m.age = o.getInt("age");
			m.gender = o.getString("gender");
			m.orientation = o.getString("orientation");
			m.country = o.getString("country");
			m.region = o.getString("region");
			m.city = o.getString("city");
			m.lat = o.getDouble("lat");
			m.lng = o.getDouble("lng");
			m.status = o.getInt("status");
			m.blocked = o.optBoolean("blocked");
			m.text = o.optString("text");
			JSONArray s = o.optJSONArray("stats");
			for (int j = 0; s != null && j < s.length(); j++) {
				m.stats.add(new String[] { s.getJSONArray(j).getString(0), s.getJSONArray(j).getString(1) });
			}
			JSONArray p = o.optJSONArray("photos");
			for (int j = 0; p != null && j < p.length(); j++) {
				m.photos.add(p.getString(j));
				addImage(m.username + "_p" + j + ".png", 320);
				addImage(m.username + "_p" + j + "_t.png", 80);
			}
			m.image = m.username + ".png";
			m.imageLarge = m.username + "_l.png";
			addImage(m.image, 120);
			addImage(m.imageLarge, 320);
			add(m);
		}
		// relations name members, so they are read once all members exist
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Member m = members.get(i);
			names(o.optJSONArray("friends"), m.friends);
			names(o.optJSONArray("favorites"), m.favorites);
			names(o.optJSONArray("visitors"), m.visitors);
			Set<String> hot = new LinkedHashSet<>();
			names(o.optJSONArray("hot"), hot);
			for (String h : hot) m.votes.put(h, true);
		}
		for (Member m : members) {
			for (String f : m.friends) member(f).friends.add(m.username);
		}
		a = seed.getJSONArray("messages");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			int file = 0;
			if (o.optBoolean("picture")) {
				file = files.size() + 1;
				files.put(file, "att" + file + ".png");
				addImage("att" + file + ".png", 320);
				addImage("att" + file + "_t.png", 80);
			}
			addMessage(member(o.getString("from")), member(o.getString("to")), o.getString("text"), o.getString("time"), o.getBoolean("read"), file);
		}
		a = seed.getJSONArray("news");
		for (int i = 0; i < a.length(); i++) {
			news.add(a.getJSONObject(i));
			addImage("news" + a.getJSONObject(i).getInt("id") + ".png", 320);
		}
		a = seed.getJSONArray("memberships");
		for (int i = 0; i < a.length(); i++) memberships.add(a.getJSONObject(i));
	}

	private void names(JSONArray a, Set<String> into) throws JSONException {
		for (int i = 0; a != null && i < a.length(); i++) into.add(member(a.getString(i)).username);
	}

	/** Adds a member with the next id. */
	void add(Member m) {
		m.id = members.size() + 1;
		members.add(m);
	}

	/** The member of that name, ignoring case, or null. */
	public Member member(String name) {
		for (Member m : members) {
			if (m.username.equalsIgnoreCase(name)) return m;
		}
		return null;
	}

	/** The member logged in with that secret, or null. */
	public Member bySecret(String secret) {
		String name = secrets.get(secret);
		return name == null ? null : member(name);
	}

	/** The members that others see in lists: all but the given one and blocked accounts. */
	List<Member> others(Member me) {
		List<Member> list = new ArrayList<>();
		for (Member m : members) {
			if (m != me && !m.blocked) list.add(m);
		}
		return list;
	}

	/** Messages between two members, oldest first. */
	public List<Message> conversation(Member a, Member b) {
		List<Message> list = new ArrayList<>();
		for (Message m : messages) {
			if (m.from.equals(a.username) && m.to.equals(b.username) || m.from.equals(b.username) && m.to.equals(a.username)) list.add(m);
		}
		return list;
	}

	/** Unread messages to a member, from one sender or (from null) from anyone. */
	public int unread(Member to, Member from) {
		int n = 0;
		for (Message m : messages) {
			if (!m.read && m.to.equals(to.username) && (from == null || m.from.equals(from.username))) n++;
		}
		return n;
	}

	Message addMessage(Member from, Member to, String text, String time, boolean read, int file) {
		Message m = new Message();
		m.id = messages.size() + 1;
		m.from = from.username;
		m.to = to.username;
		m.text = text;
		m.time = time == null ? LocalDateTime.now().format(TIME) : time;
		m.read = read;
		m.file = file;
		messages.add(m);
		return m;
	}

	/** True when the password is the member's, plain or as the app's MD5 of its lowercased first 10 characters. */
	boolean passwordMatches(Member m, String password) {
		String pw = m.password.length() > 10 ? m.password.substring(0, 10) : m.password;
		return m.password.equals(password) || md5(pw.toLowerCase(Locale.US)).equalsIgnoreCase(password);
	}

	/** Logs a member in: a fresh secret, and the member shows online. */
	public String login(Member m) {
		String secret = hex(16);
		secrets.put(secret, m.username);
		m.status = 1;
		return secret;
	}

	/** Ends the session of a secret and the cookies bound to it. */
	void logout(String secret) {
		Member m = bySecret(secret);
		secrets.remove(secret);
		sessions.values().removeIf(secret::equals);
		if (m != null) m.status = 0;
	}

	/** Age in years on a birth date written D-M-YYYY, or -1. */
	static int age(String birthdate) {
		try {
			String[] d = birthdate.split("-");
			LocalDate born = LocalDate.of(Integer.parseInt(d[2].trim()), Integer.parseInt(d[1].trim()), Integer.parseInt(d[0].trim()));
			return born.until(LocalDate.now()).getYears();
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** Distance in km. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	/** Stores an uploaded picture as upN.jpg with a small PNG thumb upN_t.png; answers the name. */
	String upload(byte[] jpeg) {
		String name = "up" + ++uploads;
		images.put(name + ".jpg", jpeg);
		byte[] thumb = jpeg;
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(jpeg));
			if (src != null) {
				int w = Math.max(1, src.getWidth() * 80 / Math.max(src.getWidth(), src.getHeight()));
				int h = Math.max(1, src.getHeight() * 80 / Math.max(src.getWidth(), src.getHeight()));
				BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) t.setRGB(x, y, src.getRGB(x * src.getWidth() / w, y * src.getHeight() / h));
				}
				thumb = png(t);
			}
		} catch (IOException e) {
		}
		images.put(name + "_t.png", thumb);
		return name + ".jpg";
	}

	/** The thumb's name of an image name. */
	static String thumb(String image) {
		return image.substring(0, image.lastIndexOf('.')) + "_t.png";
	}

	/** Generates a plain square PNG whose colour follows from its name. */
	private void addImage(String name, int size) {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[size * size];
		Arrays.fill(px, name.hashCode() & 0xffffff);
		img.setRGB(0, 0, size, size, px, 0, size);
		images.put(name, png(img));
	}

	private static byte[] png(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Random lowercase hex, URL-safe. */
	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	static String md5(String s) {
		try {
			StringBuilder h = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) h.append(String.format("%02x", x));
			return h.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
