/*
 * Stand-in for the job board's server, which cannot be had here. It answers the app's HTTP API
 * on 127.0.0.1:443 (https, with the key store the build makes), where the app calls it, for every
 * hostname the app names: the Host header gives the country. It searches the offers of
 * offers.tsv for real (an offer's date is its age in days before today) and keeps each token's
 * alerts in memory. The JVM settings in pom.xml's argLine point the hostnames at this machine.
 */
package jobboard;

import com.dorlevo.searchjobs.helper.CountryHelper;
import com.dorlevo.searchjobs.utils.SearchJobsUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobBoardServer {

	static final int PAGE_SIZE = 20;

	/** Refine keys of a search, in the order of their facets. */
	static final String[] REFINE_KEYS = {"company", "title", "jobType", "category", "location", "salary", "date"};

	private static final List<Offer> offers = new ArrayList<Offer>();
	private static final Map<String, List<JSONObject>> alertsByToken = new ConcurrentHashMap<String, List<JSONObject>>();
	private static HttpsServer https;

	static class Offer {
		String country, idHash, title, company, location, salary, jobType, category, site, description;
		int age;
		boolean expired;

		LocalDate date() {
			return LocalDate.now().minusDays(age);
		}

		String field(String key) {
			switch (key) {
			case "company": return company;
			case "title": return title;
			case "jobType": return jobType;
			case "category": return category;
			case "location": return location;
			default: return salary;
			}
		}
	}

	public static void main(String[] args) throws Exception {
		start();
	}

	/**
	 * Loads the offers (system property jobboard.data) and listens on port 443; does
	 * nothing when already listening.
	 */
	public static synchronized void start() throws Exception {
		if (https != null) {
			return;
		}
		offers.clear();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("jobboard.data")), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t", -1);
			if (line.startsWith("#") || f.length < 12) {
				continue;
			}
			Offer o = new Offer();
			o.country = f[0]; o.idHash = f[1]; o.age = Integer.parseInt(f[2]); o.expired = "1".equals(f[3]);
			o.title = f[4]; o.company = f[5]; o.location = f[6]; o.salary = f[7]; o.jobType = f[8];
			o.category = f[9]; o.site = f[10]; o.description = f[11];
			offers.add(o);
		}
		HttpHandler handler = new HttpHandler() {
			public void handle(HttpExchange exchange) {
				answer(exchange);
			}
		};
		try {
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		} catch (BindException alreadyServed) {
			return;
		}
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", handler);
		https.start();
	}

	/**
	 * Stops listening, as a dead server would; start() listens again.
	 */
	public static synchronized void stop() {
		if (https != null) {
			https.stop(0);
			https = null;
		}
	}

	/**
	 * The alerts last synchronised for the token, as the app sent them (what, where, cou, date).
	 */
	public static List<JSONObject> alertsOf(String token) {
		List<JSONObject> alerts = alertsByToken.get(token);
		return alerts == null ? new ArrayList<JSONObject>() : alerts;
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("jobboard.keystore"));
		try {
			keyStore.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void answer(HttpExchange exchange) {
		int status = 200;
		String body;
		try {
			String path = exchange.getRequestURI().getPath();
			String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			String country = CountryHelper.getCountry(host.replaceFirst("^www\\.dorlevo", ""));
			String text = SearchJobsUtils.convertStreamToString(exchange.getRequestBody());
			JSONObject request = new JSONObject(text.trim().isEmpty() ? "{}" : text);
			JSONObject result;
			if (path.equals("/app/v1.1/offers")) {
				result = search(country, request);
			} else if (path.startsWith("/app/v1.1/offers/")) {
				result = offerDetails(country, path.substring("/app/v1.1/offers/".length()));
			} else if (path.equals("/app/v1.1/notifications/badges")) {
				result = badges(request);
			} else if (path.equals("/app/v1.1/notifications/offers")) {
				result = alertOffers(country, request);
			} else if (path.equals("/app/v1.1/notifications/syncall") || path.equals("/app/v1.1/notifications/syncone")) {
				result = sync(request, path.endsWith("syncall"));
			} else {
				result = null;
			}
			if (result == null) {
				status = 404;
				body = "{\"error\":\"not found\"}";
			} else {
				body = result.toString();
			}
		} catch (Exception e) {
			status = 500;
			body = JSONObject.quote(e.toString());
		}
		try {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(status, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception ignored) {
			exchange.close();
		}
	}

	/**
	 * A search; a reverseUri (the searchUri of an earlier answer) gives what and where. When
	 * nothing matches what, a known word close to it is suggested as didYouWrite "word|count" and
	 * the offers matching where alone are listed.
	 */
	static JSONObject search(String country, JSONObject request) throws Exception {
		String what = request.optString("what", "");
		String where = request.optString("where", "");
		String reverseUri = request.optString("reverseUri", "");
		if (!reverseUri.isEmpty()) {
			URI uri = new URI(reverseUri);
			if (!"/search".equals(uri.getPath())) {
				return null;
			}
			Map<String, String> query = parseQuery(uri.getRawQuery());
			what = query.containsKey("what") ? query.get("what") : "";
			where = query.containsKey("where") ? query.get("where") : "";
		}
		List<Offer> found = find(country, what, where, request, null);
		String didYouWrite = null;
		if (found.isEmpty() && !words(what).isEmpty()) {
			String term = suggestion(country, what);
			if (term != null) {
				didYouWrite = term + "|" + find(country, term, where, request, null).size();
				found = find(country, "", where, request, null);
			}
		}
		JSONObject result = page(found, request.optInt("pageInt", 1), what, where);
		JSONObject searchData = new JSONObject();
		searchData.put("distance", request.optInt("distanceInt", 0));
		searchData.put("what", what);
		searchData.put("where", where);
		result.put("searchData", searchData);
		result.put("searchUri", "/search?what=" + URLEncoder.encode(what, "UTF-8") + "&where=" + URLEncoder.encode(where, "UTF-8"));
		result.put("facets", facets(found, request));
		if (didYouWrite != null) {
			result.put("didYouWrite", didYouWrite);
		}
		return result;
	}

	static JSONObject offerDetails(String country, String idHash) throws Exception {
		for (Offer o : offers) {
			if (o.country.equals(country) && o.idHash.equals(idHash)) {
				JSONObject offer = summary(o);
				offer.put("offDescr", o.description);
				offer.put("offDate", o.date().toString());
				offer.put("diffDays", o.age);
				offer.put("expired", o.expired);
				offer.put("offSite", o.site);
				offer.put("offUrl", "https://" + o.site + "/apply/" + o.idHash);
				offer.put("jijUrl", CountryHelper.getCountryUrl(country, "http://") + "/offer/" + o.idHash);
				if (!o.salary.isEmpty()) {
					offer.put("offSalary", o.salary);
				}
				if (!o.jobType.isEmpty()) {
					offer.put("offJobType", o.jobType);
				}
				return new JSONObject().put("offer", offer);
			}
		}
		return null;
	}

	/**
	 * For each alert sent, the number of its offers newer than its date.
	 */
	static JSONObject badges(JSONObject request) throws Exception {
		JSONArray alerts = request.getJSONArray("notifications");
		JSONArray counts = new JSONArray();
		for (int i = 0; i < alerts.length(); i++) {
			JSONObject alert = alerts.getJSONObject(i);
			JSONObject count = new JSONObject();
			count.put("what", alert.optString("what", ""));
			count.put("where", alert.optString("where", ""));
			count.put("cou", alert.getString("cou"));
			count.put("results", String.valueOf(find(alert.getString("cou"), alert.optString("what", ""),
					alert.optString("where", ""), null, alert.optString("date", "")).size()));
			count.put("date", LocalDate.now().toString());
			counts.put(count);
		}
		return new JSONObject().put("notifications", counts);
	}

	static JSONObject alertOffers(String country, JSONObject request) throws Exception {
		String what = request.optString("what", "");
		String where = request.optString("where", "");
		List<Offer> found = find(country, what, where, null, request.optString("date", ""));
		return page(found, request.optInt("pageInt", 1), what, where);
	}

	static JSONObject sync(JSONObject request, boolean all) throws Exception {
		String token = request.getString("token");
		JSONArray sent = request.getJSONArray("notifications");
		List<JSONObject> alerts = all ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(alertsOf(token));
		for (int i = 0; i < sent.length(); i++) {
			JSONObject alert = sent.getJSONObject(i);
			for (int j = alerts.size() - 1; j >= 0; j--) {
				if (alertKey(alerts.get(j)).equals(alertKey(alert))) {
					alerts.remove(j);
				}
			}
			alerts.add(alert);
		}
		alertsByToken.put(token, alerts);
		return new JSONObject();
	}

	private static String alertKey(JSONObject alert) {
		return (alert.optString("what", "") + "|" + alert.optString("where", "") + "|" + alert.optString("cou", "")).toLowerCase(Locale.ROOT);
	}

	/**
	 * The country's offers matching what (every word in the title or description) and where (in
	 * the location), each refine value of the request (values joined by ^, one of them matching)
	 * and, when newerThan is a date, dated after it; newest first.
	 */
	static List<Offer> find(String country, String what, String where, JSONObject refine, String newerThan) {
		Set<String> whatWords = words(what);
		String place = where.trim().toLowerCase(Locale.ROOT);
		LocalDate after = null;
		if (newerThan != null && newerThan.length() >= 10) {
			after = LocalDate.parse(newerThan.substring(0, 10));
		}
		List<Offer> found = new ArrayList<Offer>();
		for (Offer o : offers) {
			if (o.country.equals(country)
					&& words(o.title + " " + o.description).containsAll(whatWords)
					&& o.location.toLowerCase(Locale.ROOT).contains(place)
					&& (after == null || o.date().isAfter(after))
					&& matchesRefine(o, refine)) {
				found.add(o);
			}
		}
		found.sort((a, b) -> a.age - b.age);
		return found;
	}

	private static boolean matchesRefine(Offer o, JSONObject refine) {
		if (refine == null) {
			return true;
		}
		for (String key : REFINE_KEYS) {
			String values = refine.optString(key, "");
			if (values.isEmpty()) {
				continue;
			}
			boolean matches = false;
			for (String value : values.split("\\^")) {
				matches |= key.equals("date") ? o.age <= Integer.parseInt(value) : o.field(key).equals(value);
			}
			if (!matches) {
				return false;
			}
		}
		return true;
	}

	private static JSONObject page(List<Offer> found, int page, String what, String where) throws Exception {
		JSONArray list = new JSONArray();
		int from = (Math.max(page, 1) - 1) * PAGE_SIZE;
		for (int i = from; i < found.size() && i < from + PAGE_SIZE; i++) {
			list.put(summary(found.get(i)));
		}
		JSONObject result = new JSONObject();
		result.put("totalResults", found.size());
		result.put("offers", list);
		String search = (what + " " + where).trim();
		result.put("searchTitle", found.size() + " offers" + (search.isEmpty() ? "" : ": " + search));
		result.put("date", LocalDate.now().toString());
		return result;
	}

	private static JSONObject summary(Offer o) throws Exception {
		JSONObject offer = new JSONObject();
		offer.put("offTitle", o.title);
		offer.put("offCompany", o.company);
		offer.put("offLocation", o.location);
		offer.put("idHash", o.idHash);
		return offer;
	}

	/**
	 * A facet per refine key over the offers found: one item per value with its count (the date
	 * facet counts the offers of the last 1, 7 and 30 days); filtering marks the chosen values.
	 */
	private static JSONObject facets(List<Offer> found, JSONObject request) throws Exception {
		JSONObject facets = new JSONObject();
		for (String key : REFINE_KEYS) {
			Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
			if (key.equals("date")) {
				for (int days : new int[] {1, 7, 30}) {
					int count = 0;
					for (Offer o : found) {
						count += o.age <= days ? 1 : 0;
					}
					counts.put(String.valueOf(days), count);
				}
			} else {
				for (Offer o : found) {
					String value = o.field(key);
					if (!value.isEmpty()) {
						counts.put(value, counts.containsKey(value) ? counts.get(value) + 1 : 1);
					}
				}
			}
			List<String> chosen = Arrays.asList(request.optString(key, "").split("\\^"));
			JSONArray items = new JSONArray();
			for (Map.Entry<String, Integer> entry : counts.entrySet()) {
				String name = key.equals("date") ? "Last " + entry.getKey() + " days" : entry.getKey();
				JSONObject item = new JSONObject();
				item.put("name", name);
				item.put("shortName", name);
				item.put("type", key);
				item.put("count", String.valueOf(entry.getValue()));
				item.put("filtering", String.valueOf(chosen.contains(entry.getKey())));
				item.put("urlParameter", entry.getKey());
				items.put(item);
			}
			facets.put(key + "Facet", items);
		}
		return facets;
	}

	/**
	 * what with each word the country's offers do not know replaced by the closest known word (at
	 * most two edits away); null when a word has none or nothing changes.
	 */
	static String suggestion(String country, String what) {
		Set<String> known = new TreeSet<String>();
		for (Offer o : offers) {
			if (o.country.equals(country)) {
				known.addAll(words(o.title + " " + o.description));
			}
		}
		List<String> term = new ArrayList<String>();
		boolean changed = false;
		for (String word : words(what)) {
			String best = null;
			int bestDistance = 3;
			for (String candidate : known) {
				int distance = editDistance(word, candidate);
				if (distance < bestDistance) {
					best = candidate;
					bestDistance = distance;
				}
			}
			if (best == null) {
				return null;
			}
			changed |= !best.equals(word);
			term.add(best);
		}
		return changed ? String.join(" ", term) : null;
	}

	static int editDistance(String a, String b) {
		int[] previous = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) {
			previous[j] = j;
		}
		for (int i = 1; i <= a.length(); i++) {
			int[] current = new int[b.length() + 1];
			current[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int substitution = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
				current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
			}
			previous = current;
		}
		return previous[b.length()];
	}

	static Set<String> words(String text) {
		Set<String> words = new TreeSet<String>();
		for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
			if (!word.isEmpty()) {
				words.add(word);
			}
		}
		return words;
	}

	private static Map<String, String> parseQuery(String rawQuery) throws Exception {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return query;
	}
}
