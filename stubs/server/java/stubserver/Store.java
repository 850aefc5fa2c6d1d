package stubserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in server's store, in memory: the seed data (campaigns, funds, organisations, companies,
 * payments, sponsor places) loaded from seed.json, and what the app adds through the endpoints
 * (members, SMS-validated phones, supports, sponsor payments, donations, votes, uploaded images).
 * Every answer is computed from it. Callers hold the store's lock (StubServer does).
 */
final class Store {

	/** The one time format of the server, and of the app's DateUtils. */
	static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	// ---- seed data ----

	static final class Company {
		int id;
		String name, logo, horiLogo, website;
		List<String> pages = new ArrayList<>();
	}

	static final class Org {
		String id, name, logo, website, longIntro;
	}

	/** A seed event of a campaign or a fund; html/page are plain HTML that the server sends as Base64. */
	static final class Event {
		String id;
		int type;
		String date, content, html, page;
		Integer percent;
		/** Only the row's HTML (htmlIntroMode), the page opens by its type. */
		boolean introOnly;
	}

	static final class Fund {
		int id;
		String title, introShort, photo, bg, orgId, created, end;
		int status;
		double baseTotal;
		List<String> story = new ArrayList<>();
		List<Event> events = new ArrayList<>();
	}

	static final class Camp {
		int id;
		String title, introShort, introLong, photo, adPhoto, province, city, district, start, end, question;
		double lat, lon, perSupport;
		int cycles = 1, cycleDays, period = 1, status = 1, targetType, maxDonation, actionType, supportsBefore;
		int[] people = new int[0], donation = new int[0];
		boolean isPublic = true;
		Map<String, String> answers;
		List<Integer> sponsors = new ArrayList<>(), funds = new ArrayList<>();
		Map<String, Integer> votesBefore = new HashMap<>();
		List<Event> events = new ArrayList<>();
	}

	/** Money that a campaign's sponsor gave a fund (a fund event "supported by a campaign"). */
	static final class CampSupport {
		int fundId, campId, companyId;
		double amount;
		String date, id;
	}

	static final class Donor {
		String nickname, photo;
		double amount;
	}

	/** A payment that carried a fund's money out: from a campaign's sponsors (campId) or from donors. */
	static final class Payment {
		String id, photo, created, paid;
		int fundId;
		Integer campId;
		double amount;
		List<Donor> donors = new ArrayList<>();
		List<String> decisionIds = new ArrayList<>();
	}

	/** A sponsor's place, whose QR code a member scans (WatchAdsActivity tag 2). */
	static final class Location {
		String id, adPhoto;
		int campId, companyId;
		double amount;
	}

	static final class Seed {
		Map<String, String> images = new HashMap<>();
		Map<String, String> helpPages = new HashMap<>();
		String donationGraph, charityStatGraph, paymentPhoto;
		List<Company> companies = new ArrayList<>();
		List<Org> orgs = new ArrayList<>();
		List<Fund> funds = new ArrayList<>();
		List<Camp> campaigns = new ArrayList<>();
		List<CampSupport> campSupports = new ArrayList<>();
		List<Payment> payments = new ArrayList<>();
		List<Location> locations = new ArrayList<>();
	}

	// ---- what the app adds ----

	static final class Member {
		String id, vid, phone, nickname, pw, birthday, gender, photoId, token, created;
		double balance;
		int pushStatus;
	}

	/** A member's support of a campaign's period (setCharityCompleted). */
	static final class Support {
		String memberId, content, time;
		int campId, period, actionType;
	}

	/** A sponsor's payment into a member's balance for a support at its place. */
	static final class SponsorPay {
		String memberId, locationId, time;
		int campId, companyId;
		double amount;
	}

	/** A donation from a member's balance to a fund (its decision id is also its donation id). */
	static final class Decision {
		String id, memberId, time, paymentId;
		int fundId;
		double amount;
	}

	static final class Vote {
		String memberId, time;
		int campId, period, fundId;
	}

	final Seed seed;
	final Map<Integer, Company> companies = new LinkedHashMap<>();
	final Map<String, Org> orgs = new LinkedHashMap<>();
	final Map<Integer, Fund> funds = new LinkedHashMap<>();
	final Map<Integer, Camp> camps = new LinkedHashMap<>();
	final Map<String, Payment> payments = new LinkedHashMap<>();
	final Map<String, Location> locations = new LinkedHashMap<>();

	final List<Member> members = new ArrayList<>();
	final Set<String> validatedPhones = new HashSet<>();
	final Set<String> pushTokens = new HashSet<>();
	final List<Support> supports = new ArrayList<>();
	final List<SponsorPay> sponsorPays = new ArrayList<>();
	final List<Decision> decisions = new ArrayList<>();
	final List<Vote> votes = new ArrayList<>();
	/** Supports, sponsor payments and donations in the order they were made. */
	final List<Object> log = new ArrayList<>();
	final Map<String, byte[]> uploads = new HashMap<>();
	private int uploadCount, decisionCount, paymentCount;

	private Store(Seed seed) {
		this.seed = seed;
		for (Company c : seed.companies) companies.put(c.id, c);
		for (Org o : seed.orgs) orgs.put(o.id, o);
		for (Fund f : seed.funds) {
			f.created = date(f.created);
			f.end = date(f.end);
			int n = 0;
			for (Event e : f.events) {
				e.date = date(e.date);
				e.id = "F" + f.id + "-" + (++n);
			}
			funds.put(f.id, f);
		}
		for (Camp c : seed.campaigns) {
			c.start = date(c.start);
			c.end = date(c.end);
			int n = 0;
			for (Event e : c.events) {
				e.date = date(e.date);
				e.id = "C" + c.id + "-" + (++n);
			}
			camps.put(c.id, c);
		}
		Map<Integer, Integer> fundSupports = new HashMap<>();
		for (CampSupport s : seed.campSupports) {
			s.date = date(s.date);
			// its donation id: the fund history's event id of it
			s.id = "F" + s.fundId + "-support-" + fundSupports.merge(s.fundId, 1, Integer::sum);
		}
		for (Payment p : seed.payments) {
			p.created = date(p.created);
			p.paid = date(p.paid);
			payments.put(p.id, p);
		}
		for (Location l : seed.locations) locations.put(l.id, l);
	}

	/** Loads the seed file: the system property stubserver.seed, else stubs/server/seed.json from the working directory. */
	static Store load() throws IOException {
		String name = System.getProperty("stubserver.seed", "stubs/server/seed.json");
		Path path = Path.of(name);
		if (!Files.exists(path)) {
			throw new IOException("seed data not found: " + path.toAbsolutePath()
					+ " (run from the project root or set -Dstubserver.seed=PATH)");
		}
		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			return new Store(new Gson().fromJson(reader, Seed.class));
		}
	}

	// ---- time, money, hashing ----

	static String now() {
		return new SimpleDateFormat(TIME_FORMAT).format(new Date());
	}

	/** A seed time: the text itself, or "+Nd"/"-Nd" as N days from now. */
	static String date(String text) {
		if (text == null || !text.matches("[+-]\\d+d")) {
			return text;
		}
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(0, text.length() - 1)));
		return new SimpleDateFormat(TIME_FORMAT).format(cal.getTime());
	}

	/** True when the time text falls in the current month. */
	static boolean thisMonth(String time) {
		return time != null && time.startsWith(new SimpleDateFormat("yyyy-MM").format(new Date()));
	}

	/** A birthday as the app may send it, in the server format; the text itself when it can't be read. */
	static String normalizeDate(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		String t = text.replace('\u202f', ' ').trim();
		String[] patterns = {TIME_FORMAT, "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd", "yyyy年MM月dd日", "yyyy.MM.dd",
				"MMM d, yyyy, h:mm:ss a", "MMM d, yyyy h:mm:ss a"};
		for (String p : patterns) {
			SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
			f.setLenient(false);
			try {
				return new SimpleDateFormat(TIME_FORMAT).format(f.parse(t));
			} catch (ParseException ignored) {
				// next pattern
			}
		}
		return text;
	}

	/** Money as text: "120", "12.5". */
	static String money(double amount) {
		BigDecimal d = BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
		return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
	}

	/** The MD5 hex of a text, as the app's EncryptUtils makes it. */
	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String base64(String html) {
		return html == null ? null : Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8));
	}

	/** Items [from, from + count) of a list, or none. */
	static <T> List<T> slice(List<T> list, int from, int count) {
		if (from < 0) from = 0;
		if (count <= 0 || from >= list.size()) return new ArrayList<>();
		return new ArrayList<>(list.subList(from, Math.min(list.size(), from + count)));
	}

	/** A 1-based page (0 or less is the first). */
	static <T> List<T> page(List<T> list, int page, int rows) {
		return slice(list, (Math.max(page, 1) - 1) * rows, rows);
	}

	// ---- members ----

	Member memberById(String id) {
		for (Member m : members) if (m.id.equals(id)) return m;
		return null;
	}

	Member memberByPhone(String phone) {
		for (Member m : members) if (m.phone != null && m.phone.equals(phone)) return m;
		return null;
	}

	Member memberByVid(String vid) {
		for (Member m : members) if (m.vid.equals(vid)) return m;
		return null;
	}

	Member addMember(String phone, String nickname, String pwHash, String birthday, String gender) {
		Member m = new Member();
		m.id = String.valueOf(1001 + members.size());
		m.vid = String.valueOf(10000001 + members.size());
		m.phone = phone;
		m.nickname = nickname;
		m.pw = pwHash;
		m.birthday = normalizeDate(birthday);
		m.gender = gender;
		m.created = now();
		members.add(m);
		return m;
	}

	/** The app's login hash: MD5(stored password hash + time), compared as hex in any case. */
	static boolean checkPassword(Member m, String pw, String time) {
		return pw != null && time != null && md5(m.pw + time).equalsIgnoreCase(pw);
	}

	String storeUpload(byte[] bytes) {
		String id = "upload-" + (++uploadCount);
		uploads.put(id, bytes);
		return id;
	}

	// ---- campaigns ----

	int supportCount(Camp c, int period) {
		int n = period == c.period ? c.supportsBefore : 0;
		for (Support s : supports) if (s.campId == c.id && s.period == period) n++;
		return n;
	}

	Support support(String memberId, int campId, int period) {
		for (Support s : supports) {
			if (s.memberId.equals(memberId) && s.campId == campId && s.period == period) return s;
		}
		return null;
	}

	int voteCount(Camp c, int period, int fundId) {
		Integer before = period == c.period ? c.votesBefore.get(String.valueOf(fundId)) : null;
		int n = before == null ? 0 : before;
		for (Vote v : votes) if (v.campId == c.id && v.period == period && v.fundId == fundId) n++;
		return n;
	}

	/** The campaign's money as its detail shows it: the goal of its target. */
	static int campAmount(Camp c) {
		if (c.targetType == 0) return at(c.donation, 0);
		if (c.targetType == 1) return at(c.donation, 2);
		return c.maxDonation;
	}

	/** How far the period's supports reach the target, in percent (0 to 100). */
	int reachRate(Camp c, int period) {
		int count = supportCount(c, period);
		double rate;
		if (c.targetType == 0) rate = ratio(count, at(c.people, 0));
		else if (c.targetType == 1) rate = ratio(count, at(c.people, 2));
		else rate = ratio(count * c.perSupport, c.maxDonation);
		return (int) Math.min(100, Math.floor(rate * 100));
	}

	private static double ratio(double part, double whole) {
		return whole <= 0 ? 0 : part / whole;
	}

	static int at(int[] values, int i) {
		return values != null && i < values.length ? values[i] : 0;
	}

	// ---- funds ----

	double fundTotal(Fund f) {
		double total = f.baseTotal;
		for (CampSupport s : seed.campSupports) if (s.fundId == f.id) total += s.amount;
		for (Decision d : decisions) if (d.fundId == f.id) total += d.amount;
		return total;
	}

	Decision decision(String id) {
		for (Decision d : decisions) if (d.id.equals(id)) return d;
		return null;
	}

	Decision addDecision(Member m, Fund f, double amount) {
		Decision d = new Decision();
		d.id = "FD" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", ++decisionCount);
		d.memberId = m.id;
		d.fundId = f.id;
		d.amount = amount;
		d.time = now();
		m.balance -= amount;
		decisions.add(d);
		log.add(d);
		return d;
	}

	/** The fund pays out the donations not yet paid, as one payment; null when there are none. */
	Payment payOut(int fundId) {
		List<Decision> unpaid = new ArrayList<>();
		for (Decision d : decisions) if (d.fundId == fundId && d.paymentId == null) unpaid.add(d);
		if (unpaid.isEmpty()) return null;
		Payment p = new Payment();
		String time = now();
		p.id = "PR-" + time.substring(0, 4) + "-" + time.substring(5, 7) + time.substring(8, 10) + "-"
				+ String.format("%04d", fundId) + "-" + String.format("%02d", 50 + (++paymentCount));
		p.fundId = fundId;
		p.photo = seed.paymentPhoto;
		p.created = time;
		p.paid = time;
		for (Decision d : unpaid) {
			d.paymentId = p.id;
			p.amount += d.amount;
			p.decisionIds.add(d.id);
		}
		payments.put(p.id, p);
		return p;
	}

	// ---- figures ----

	/** The key-values of the data update: the data version and the month figures of MonthlyWelfareFragment. */
	Map<String, String> monthFigures(int dataVersion) {
		double total = 0, month = 0;
		int running = 0;
		for (Fund f : funds.values()) {
			total += fundTotal(f);
			if (f.status == 1) running++;
		}
		for (CampSupport s : seed.campSupports) if (thisMonth(s.date)) month += s.amount;
		for (Decision d : decisions) if (thisMonth(d.time)) month += d.amount;
		int successCamps = 0;
		for (Camp c : camps.values()) if (c.status == 3 && thisMonth(c.end)) successCamps++;
		Map<String, String> v = new LinkedHashMap<>();
		v.put("DataVersion", String.valueOf(dataVersion));
		v.put("CurrentNumOfFund", String.valueOf(funds.size()));
		v.put("TotalDonationAmount", money(total));
		v.put("CurrentMonth", String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1));
		v.put("CurrentMonthDonation", money(month));
		v.put("CurrentMonthSuccessCampNum", String.valueOf(successCamps));
		v.put("CurrentMonthFundNum", String.valueOf(running));
		v.put("DonationGraph", seed.donationGraph);
		v.put("CharityStatGraph", seed.charityStatGraph);
		return v;
	}
}
