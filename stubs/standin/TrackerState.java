/*
 * STAND-IN: the in-memory state of the stand-in tracker server (TrackerServer), seeded from
 * seed.json beside this file: accounts, devices with positions, history, fences, SIM data,
 * warnings, voice items and their files, and the SIM package catalogue. Not the real service.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackerState {
	public final JsonObject app, packages, accounts;
	public final List<JsonObject> users, devices, warnings, voices;
	public final List<JsonObject> commands = new ArrayList<>(), orders = new ArrayList<>();
	/** Served at /files/name: voice clips and pictures. */
	public final Map<String, byte[]> files = new HashMap<>();
	/** The last SMS code issued per phone number. */
	public final Map<String, String> smsCodes = new HashMap<>();
	private int nextId = 1000;

	public TrackerState(JsonObject seed) {
		app = seed.getAsJsonObject("app");
		packages = seed.getAsJsonObject("packages");
		accounts = seed.getAsJsonObject("accounts");
		users = list(seed, "users");
		devices = list(seed, "devices");
		warnings = list(seed, "warnings");
		voices = list(seed, "voices");
		for (Map.Entry<String, JsonElement> f : seed.getAsJsonObject("files").entrySet()) {
			files.put(f.getKey(), Base64.getDecoder().decode(f.getValue().getAsString()));
		}
	}

	public static TrackerState seed() {
		try (Reader in = new InputStreamReader(TrackerState.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
			return new TrackerState(JsonParser.parseReader(in).getAsJsonObject());
		} catch (Exception e) {
			throw new IllegalStateException("standin/seed.json not on the class path", e);
		}
	}

	private static List<JsonObject> list(JsonObject seed, String key) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : seed.getAsJsonArray(key)) {
			out.add(e.getAsJsonObject());
		}
		return out;
	}

	public int nextId() {
		return nextId++;
	}

	public static String string(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	public static JsonObject find(List<JsonObject> list, String key, String value) {
		for (JsonObject o : list) {
			if (string(o, key).equals(value)) {
				return o;
			}
		}
		return null;
	}

	public JsonObject user(String id) {
		return find(users, "id", id);
	}

	public JsonObject userByLogin(String loginName) {
		return find(users, "loginName", loginName);
	}

	public JsonObject device(String id) {
		return find(devices, "id", id);
	}

	public JsonObject deviceBySn(String sn) {
		return find(devices, "sn", sn);
	}

	/** The devices a user account sees. */
	public List<JsonObject> devicesOf(String userId) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject d : devices) {
			if (string(d, "owner").equals(userId)) {
				out.add(d);
			}
		}
		return out;
	}
}
