/*
 * STAND-IN for the tracker server, which commands real tracker devices and cannot be had here,
 * and for the vendor services the app names (PayService.asmx, SimPayService.asmx, upload.aspx).
 * Not the real service: a small in-memory HTTP server on the JDK's com.sun.net.httpserver.
 * - POST <base>/<Operation> (also <base>/PayService.asmx/<Operation>, <base>/SimPayService.asmx/<Operation>):
 *   form-encoded parameters in, the reply text out, computed from the request and TrackerState.
 *   Positions are kept as GPS (WGS84) and go out and come in in the system of the request's MapType.
 * - POST <base>/upload.aspx?ID=<sn>&Img=<1..4>: a multipart picture (part "pic") for GetDeviceAnzhuangImg.
 * - GET <base>/files/<name>: the stored voice clips, pictures and the SIM recharge page whose URLs the replies carry.
 * Tests start it in-process (StandInRule); README shows how to run it alone.
 */
package standin;

import static standin.TrackerState.string;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import app.map.GeoCoordinate;

public class TrackerServer {
	public final TrackerState state;
	private final HttpServer http;
	private final Random random = new Random();

	public TrackerServer(TrackerState state, int port) throws IOException {
		this.state = state;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server on the seeded state; port 0 picks a free one. */
	public static TrackerServer start(int port) throws IOException {
		return new TrackerServer(TrackerState.seed(), port);
	}

	public static void main(String[] args) throws IOException {
		TrackerServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		String base = server.baseUrl();
		System.out.println("Stand-in tracker server at " + base + "\n  serverUrl " + base + "\n  payServiceUrl " + base
				+ "/PayService.asmx\n  simPayServiceUrl " + base + "/SimPayService.asmx\n  uploadUrl " + base + "/upload.aspx");
	}

	public String baseUrl() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String op = path.substring(path.lastIndexOf('/') + 1);
		byte[] out;
		String type = "text/plain; charset=utf-8";
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			synchronized (state) {
				if (path.startsWith("/files/")) {
					out = state.files.get(op);
					type = URLConnection.guessContentTypeFromName(op);
				} else {
					String text = op.equals("upload.aspx")
							? upload(form(exchange.getRequestURI().getRawQuery()), body, exchange.getRequestHeaders().getFirst("Content-Type"))
							: dispatch(op, form(new String(body, StandardCharsets.UTF_8)));
					out = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			return;
		}
		if (out == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream o = exchange.getResponseBody()) {
				o.write(out);
			}
		}
		exchange.close();
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> p = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	/** The reply to one operation; null (404) for a name it does not know. */
	String dispatch(String op, Map<String, String> p) {
		switch (op) {
			case "LoginByAndroidALL": return login(p);
			case "GetAppVersion": return obj("state", "0", "version", string(state.app, "version"), "url", string(state.app, "url"),
					"instructions", string(state.app, "instructions"), "shouhou", string(state.app, "shouhou")).toString();
			case "GetDeviceList": return deviceList(p);
			case "SINMAODelDevice": return delDevice(p);
			case "SINMAOAddDevice": return addDevice(p);
			case "SINMAOCheckCode": return checkCode(p);
			case "SINMAORegsiter": return register(p);
			case "SINMAOForgotPass": return forgotPass(p);
			case "UpdateUserPass": return changePass(state.user(param(p, "UserID")), p);
			case "UpdateDevicePass": return changePass(state.device(param(p, "DeviceID")), p);
			case "GetUserList": return userList(p);
			case "GetDeviceStatus": return deviceStatus(p);
			case "GetMonitorByUserIDSINMO": return monitor(p);
			case "GetTracking": return tracking(p);
			case "GetAddressByLatlng": return address(p);
			case "SendCommandByAPP": return sendCommand(p);
			case "GetResponse": return response(p);
			case "GetCommandList": return commandList(p);
			case "GetDeviceSetInfo": return setInfo(p);
			case "GetDeviceDetail": return detail(p);
			case "UpdateDevice3": return updateDevice(p);
			case "GetSimInfoBySeeworld": return simSeeworld(p);
			case "GetWarnList": return warnList(p);
			case "ClearExceptionMessageByID": return warningsFor(p) != null && state.warnings.remove(find(warningsFor(p), param(p, "ExceptionID")))
					? code("0") : code("2002");
			case "GetNewWarn": return newWarn(p);
			case "SetWarn": return setWarn(p);
			case "GetVoiceList": return voiceList(p);
			case "GetVoiceNew": return voiceNew(p);
			case "DelDeviceAllVoice": return deleteVoices(param(p, "DeviceID"), null, null);
			case "DelDeviceVoice": return deleteVoices(null, "voice", param(p, "VoiceID"));
			case "DelVoiceImg": return deleteVoices(param(p, "DevieID"), "image", param(p, "ImgID"));
			case "SendVoice": return sendVoice(p);
			case "GetDeviceAnzhuangImg": return installImages(p);
			case "GetDevicesHistory": return history(p);
			case "GetGeofence": return geofence(p);
			case "SaveGeofence": return saveGeofence(p);
			case "DelGeofence": return delGeofence(p);
			case "GetSIMInfoNew": return simInfo(p);
			case "GetSIMMeal": return simMeal(p);
			case "WxPay": return wxPay(p);
			default: return null;
		}
	}

	// ---- accounts ----

	private String login(Map<String, String> p) {
		String name = param(p, "Name"), pass = param(p, "Pass"), key = UUID.randomUUID().toString();
		JsonObject u = state.userByLogin(name);
		if (u != null && pass.equals(string(u, "password"))) {
			u.addProperty("key2018", key);
			JsonObject info = obj("userID", string(u, "id"), "warnStr", string(u, "warnStr"), "timeZone", string(state.app, "timeZone"), "key2018", key);
			if (u.has("new201710")) {
				info.add("new201710", u.get("new201710"));
			}
			return obj("state", "0", "loginType", "0", "userType", string(u, "userType"), "userInfo", info.toString()).toString();
		}
		JsonObject d = u == null ? state.deviceBySn(name) : null;
		if (d != null && pass.equals(string(d, "password"))) {
			d.addProperty("key2018", key);
			JsonObject info = obj("deviceID", string(d, "id"), "deviceName", string(d, "name"), "model", string(d, "model"),
					"sendCommand", string(d, "sendCommand"), "warnStr", string(d, "warnStr"), "timeZone", string(state.app, "timeZone"), "key2018", key);
			return obj("state", "0", "loginType", "1", "deviceInfo", info.toString()).toString();
		}
		return code("-1");
	}

	private String deviceList(Map<String, String> p) {
		List<JsonObject> mine = state.devicesOf(param(p, "ID"));
		if (mine.isEmpty()) {
			return code("2002");
		}
		JsonArray arr = new JsonArray();
		for (JsonObject d : page(mine, p)) {
			arr.add(copy(d, "id", "sn", "model", "isXm", "icon", "icon2", "sendCommand", "name", "status", "VIPAddress", "VIPUpload", "IsVIP"));
		}
		return obj("state", "0", "resSize", mine.size(), "arr", arr).toString();
	}

	private String delDevice(Map<String, String> p) {
		JsonObject u = state.user(param(p, "UserID")), d = state.device(param(p, "DeviceID"));
		JsonObject above = u == null ? null : state.user(string(u, "parentId"));
		if (d == null) {
			return code("-2");
		}
		// in a sub-account's list the account above it unbinds with its own password
		if (u == null || !string(u, "password").equals(param(p, "UserPass")) && (above == null || !string(above, "password").equals(param(p, "UserPass")))) {
			return code("-4");
		}
		if (!string(d, "owner").equals(string(u, "id"))) {
			return code("-3");
		}
		d.addProperty("owner", 0);
		return code("1");
	}

	private String addDevice(Map<String, String> p) {
		JsonObject u = state.user(param(p, "UserID")), d = state.deviceBySn(param(p, "SN"));
		String code = u == null ? "-5" : d == null ? "-1" : !string(d, "password").equals(param(p, "DevicePass")) ? "-2"
				: string(d, "owner").equals(string(u, "id")) ? "-3" : !string(d, "owner").equals("0") ? "-4" : "1";
		if (code.equals("1")) {
			d.addProperty("owner", u.get("id").getAsInt());
		}
		return code(code);
	}

	private String checkCode(Map<String, String> p) {
		String phone = param(p, "PhoneNumber");
		if (!phone.matches("\\d{6,15}")) {
			return code("-2");
		}
		boolean known = state.userByLogin(phone) != null;
		if (known == param(p, "TypeID").equals("0")) {
			return code("-3");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		state.smsCodes.put(phone, code);
		System.out.println("stand-in SMS to " + phone + ": " + code);
		return code("1");
	}

	private String register(Map<String, String> p) {
		String phone = param(p, "PhoneNumber");
		JsonObject d = state.deviceBySn(param(p, "SN"));
		String code = !param(p, "CheckNumber").equals(state.smsCodes.get(phone)) ? "-3" : state.userByLogin(phone) != null ? "-4"
				: d == null || !string(d, "password").equals(param(p, "DevicePass")) ? "0" : !string(d, "owner").equals("0") ? "-5" : "1";
		if (code.equals("1")) {
			int id = state.nextId();
			state.users.add(obj("id", id, "loginName", phone, "name", phone, "password", param(p, "UserPass"), "userType", "1",
					"warnStr", "", "parentId", "0"));
			if (d != null) {
				d.addProperty("owner", id);
			}
			state.smsCodes.remove(phone);
		}
		return code(code);
	}

	private String forgotPass(Map<String, String> p) {
		String phone = param(p, "PhoneNumber");
		JsonObject u = state.userByLogin(phone);
		if (!param(p, "CheckNumber").equals(state.smsCodes.get(phone))) {
			return code("-3");
		}
		if (u == null) {
			return code("-4");
		}
		u.addProperty("password", param(p, "NewPass"));
		state.smsCodes.remove(phone);
		return code("1");
	}

	/** UpdateUserPass and UpdateDevicePass: "1", or "0" when OldPass is wrong. */
	private String changePass(JsonObject account, Map<String, String> p) {
		if (account == null || !string(account, "password").equals(param(p, "OldPass"))) {
			return "0";
		}
		account.addProperty("password", param(p, "NewPass"));
		return "1";
	}

	private String userList(Map<String, String> p) {
		JsonArray arr = new JsonArray();
		for (JsonObject u : state.users) {
			if (string(u, "parentId").equals(param(p, "UserID"))) {
				arr.add(obj("id", string(u, "id"), "name", string(u, "name"), "loginName", string(u, "loginName")));
			}
		}
		return arr.size() == 0 ? code("2002") : obj("state", "0", "arr", arr).toString();
	}

	// ---- positions ----

	private String deviceStatus(Map<String, String> p) {
		JsonObject d = state.device(param(p, "DeviceID"));
		if (d == null) {
			return code("3001");
		}
		// FilterWarn: four flags, "1" hides the warnings whose "filter" (0-3) names that place.
		String filter = param(p, "FilterWarn");
		JsonObject last = null;
		for (JsonObject w : state.warnings) {
			int f = string(w, "filter").isEmpty() ? -1 : Integer.parseInt(string(w, "filter"));
			if (string(w, "deviceId").equals(string(d, "id")) && (f < 0 || f >= filter.length() || filter.charAt(f) != '1')) {
				last = w;
			}
		}
		return obj("state", "0", "status", string(d, "status"), "yinshen", string(d, "yinshen").isEmpty() ? "0" : string(d, "yinshen"),
				"warnTxt", string(last, "text"), "warnTime", string(last, "createDate")).toString();
	}

	private static final String[] POSITION = {"positionTime", "lng", "lat", "course", "altitude", "speed", "isGPS", "isStop", "stm",
			"status", "work"};

	private String monitor(Map<String, String> p) {
		List<String> hidden = Arrays.asList(param(p, "DeviceIDs").split(","));
		JsonArray arr = new JsonArray();
		for (JsonObject d : state.devicesOf(param(p, "UserID"))) {
			if (!hidden.contains(string(d, "id"))) {
				JsonObject o = onMap(copy(d, POSITION), p);
				copyInto(o, d, "id", "name", "model", "sn");
				o.addProperty("qfbj", outsideFence(d) ? "1" : "0");
				arr.add(o);
			}
		}
		return arr.size() == 0 ? code("2002") : obj("state", "0", "devices", arr).toString();
	}

	private String tracking(Map<String, String> p) {
		JsonObject d = state.device(param(p, "DeviceID"));
		if (d == null) {
			return code("2002");
		}
		JsonObject o = onMap(copy(d, POSITION), p);
		copyInto(o, d, "ofl", "iccid");
		o.addProperty("qfbj", outsideFence(d) ? "1" : "0");
		o.addProperty("state", "0");
		return o.toString();
	}

	private boolean outsideFence(JsonObject d) {
		JsonObject f = d.getAsJsonObject("fence");
		return f != null && !string(d, "lat").isEmpty() && metres(num(string(d, "lat")), num(string(d, "lng")), num(string(f, "lat")), num(string(f, "lng")))
				> num(string(f, "radius"));
	}

	private static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** GeoCoordinate's system of the map the request names: 3 BD09 (Baidu), 2 GCJ02 (Google, Amap), else 1 GPS (WGS84). */
	private static int system(Map<String, String> p) {
		String map = param(p, "MapType");
		return map.equals("Baidu") ? 3 : map.equals("Google") || map.equals("Amap") ? 2 : 1;
	}

	/** Writes the stored GPS (WGS84) lat and lng of o in the system of the map the request names; returns o. */
	private static JsonObject onMap(JsonObject o, Map<String, String> p) {
		GeoCoordinate c = new GeoCoordinate(1, num(string(o, "lat")), num(string(o, "lng")));
		if (!string(o, "lat").isEmpty() && system(p) > 1) {
			o.addProperty("lat", String.valueOf(system(p) == 3 ? c.getBd09Lat() : c.getGcj02Lat()));
			o.addProperty("lng", String.valueOf(system(p) == 3 ? c.getBd09Lon() : c.getGcj02Lon()));
		}
		return o;
	}

	/** The request's Lat and Lng, given in the system of the map it names. */
	private static GeoCoordinate point(Map<String, String> p) {
		return new GeoCoordinate(system(p), Double.parseDouble(param(p, "Lat")), Double.parseDouble(param(p, "Lng")));
	}

	/** Plain text from the coordinates, as GPS (WGS84); empty when they are not numbers. */
	private String address(Map<String, String> p) {
		try {
			double lat = point(p).getWgs84Lat(), lng = point(p).getWgs84Lon();
			return String.format(Locale.US, "%s %.5f, %s %.5f", lat < 0 ? "S" : "N", Math.abs(lat), lng < 0 ? "W" : "E", Math.abs(lng));
		} catch (NumberFormatException e) {
			return "";
		}
	}

	private String history(Map<String, String> p) {
		JsonObject d = state.device(param(p, "DeviceID"));
		JsonArray arr = new JsonArray();
		if (d != null && d.has("history")) {
			for (JsonElement e : d.getAsJsonArray("history")) {
				String pt = string(e.getAsJsonObject(), "pt");
				if (pt.compareTo(param(p, "StartTime")) >= 0 && pt.compareTo(param(p, "EndTime")) <= 0) {
					arr.add(onMap(e.getAsJsonObject().deepCopy(), p));
				}
			}
		}
		return arr.size() == 0 ? code("2002") : obj("state", "0", "devices", arr).toString();
	}

	private String geofence(Map<String, String> p) {
		JsonObject f = state.device(param(p, "DeviceID")) == null ? null : state.device(param(p, "DeviceID")).getAsJsonObject("fence");
		if (f == null) {
			return code("2002");
		}
		return onMap(obj("state", "0", "lat", string(f, "lat"), "lng", string(f, "lng"), "radius", string(f, "radius")), p).toString();
	}

	private String saveGeofence(Map<String, String> p) {
		JsonObject d = state.device(param(p, "DeviceID"));
		GeoCoordinate c;
		try {
			c = point(p);
			if (d == null || Double.parseDouble(param(p, "Radius")) <= 0) {
				return "0";
			}
		} catch (NumberFormatException e) {
			return "0";
		}
		d.add("fence", obj("lat", c.getWgs84Lat(), "lng", c.getWgs84Lon(), "radius", param(p, "Radius")));
		return "1";
	}

	private String delGeofence(Map<String, String> p) {
		JsonObject d = state.device(param(p, "DeviceID"));
		return d != null && d.remove("fence") != null ? "1" : "0";
	}

	// ---- commands and settings ----

	private String sendCommand(Map<String, String> p) {
		JsonObject d = state.device(param(p, "DeviceID"));
		if (d == null) {
			return "-1";
		}
		if (!online(d)) {
			return "-2";
		}
		if (param(p, "CommandType").isEmpty()) {
			return "-4";
		}
		int id = state.nextId();
		state.commands.add(obj("id", id, "deviceId", string(d, "id"), "type", param(p, "CommandType"), "param", param(p, "Paramter"),
				"sendDate", now(), "responseDate", ""));
		return String.valueOf(id);
	}

	private static boolean online(JsonObject d) {
		String code = string(d, "status").split("-")[0];
		return code.equals("1") || code.equals("2");
	}

	/** An online device answers a command by the first GetResponse about it. */
	private String response(Map<String, String> p) {
		JsonObject c = find(state.commands, param(p, "CommandID"));
		if (c == null) {
			return code("2002");
		}
		if (string(c, "responseDate").isEmpty()) {
			JsonObject d = state.device(string(c, "deviceId"));
			if (d != null && online(d)) {
				c.addProperty("responseDate", now());
				applySetting(d, string(c, "type"), string(c, "param"));
			}
		}
		return obj("state", "0", "isResponse", string(c, "responseDate").isEmpty() ? "0" : "1").toString();
	}

	private static void applySetting(JsonObject d, String type, String param) {
		if (!d.has("settings")) {
			d.add("settings", new JsonObject());
		}
		JsonObject set = d.getAsJsonObject("settings");
		if (type.equals("S7101")) {
			set.addProperty("centerPhone", param);
		} else if (type.equals("S7102")) {
			String[] sos = (param + "-").split("-", -1);
			set.addProperty("sos1", sos[0]);
			set.addProperty("sos2", sos[1]);
		} else if (type.equals("SLXKDSKGJ")) {
			// the device reports the first of its three on/off slots, "start#end"
			set.addProperty(type, param.split("-")[0]);
		} else {
			set.addProperty(type, param);
		}
	}

	private String commandList(Map<String, String> p) {
		List<JsonObject> mine = new ArrayList<>();
		for (JsonObject c : state.commands) {
			if (string(c, "deviceId").equals(param(p, "DeviceID"))) {
				mine.add(0, c);
			}
		}
		JsonArray arr = new JsonArray();
		for (JsonObject c : page(mine, p)) {
			arr.add(obj("commandName", string(c, "type"), "sendInfos", string(c, "param"), "sendDate", string(c, "sendDate"),
					"responseDate", string(c, "responseDate")));
		}
		return obj("state", "0", "resSize", mine.size(), "commandArr", arr).toString();
	}

	private String setInfo(Map<String, String> p) {
		JsonObject d = state.device(param(p, "DeviceID"));
		if (d == null) {
			return code("2002");
		}
		JsonObject o = d.has("settings") ? d.getAsJsonObject("settings").deepCopy() : new JsonObject();
		o.addProperty("state", "0");
		return o.toString();
	}

	private String detail(Map<String, String> p) {
		JsonObject d = state.device(param(p, "DeviceID"));
		if (d == null) {
			return code("2002");
		}
		JsonObject o = copy(d, "name", "sn", "carNum", "hireExpireTime", "desc", "type", "phone", "userName", "cellPhone", "iccid",
				"glLbs", "glWifi");
		o.addProperty("state", "0");
		return o.toString();
	}

	private String updateDevice(Map<String, String> p) {
		JsonObject d = state.device(param(p, "DeviceID"));
		if (d == null) {
			return code("2002");
		}
		if (string(d, "hireExpireTime").compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) < 0) {
			return code("2003");
		}
		String[] fields = {"name", "DeviceName", "carNum", "CarNum", "phone", "PhoneNumbe", "userName", "CarUserName",
				"cellPhone", "CellPhone", "desc", "Desc", "glLbs", "GlLBS", "glWifi", "GlWIFI"};
		for (int i = 0; i < fields.length; i += 2) {
			d.addProperty(fields[i], param(p, fields[i + 1]));
		}
		return code("2005");
	}

	// ---- SIM, packages and pay ----

	private String simSeeworld(Map<String, String> p) {
		JsonObject d = state.device(param(p, "DeviceID"));
		JsonObject sim = d == null ? null : d.getAsJsonObject("sim");
		if (d == null || sim == null || string(d, "iccid").isEmpty()) {
			return obj("Status", d == null ? "-1" : "0").toString();
		}
		return obj("Status", "1", "Data", obj("CardNo", string(sim, "cNo"), "Corresponding", string(d, "sn"), "ExpireTime", string(sim, "tEDate"),
				"Abnormal", string(sim, "suspend").equals("1") ? "2" : "0")).toString();
	}

	/** A user's login and password, or a device's number and password. */
	private boolean account(String name, String pass) {
		JsonObject u = state.userByLogin(name), d = state.deviceBySn(name);
		return (u != null && string(u, "password").equals(pass)) || (d != null && string(d, "password").equals(pass));
	}

	private String simInfo(Map<String, String> p) {
		if (!account(param(p, "loginName"), param(p, "password"))) {
			return obj("code", "40001", "msg", "Wrong login name or password").toString();
		}
		JsonObject d = state.device(param(p, "DeviceID"));
		if (d == null || !d.has("sim")) {
			return obj("code", "40004", "msg", "No SIM card on this device").toString();
		}
		if (string(d.getAsJsonObject("sim"), "suspend").equals("1")) {
			// a suspended card is recharged on the vendor's web page
			return obj("code", "50000", "url", fileUrl("recharge.html")).toString();
		}
		return obj("code", "10000", "data", d.getAsJsonObject("sim")).toString();
	}

	private String simMeal(Map<String, String> p) {
		if (!account(param(p, "LoginName"), param(p, "Password"))) {
			return obj("code", "40001", "msg", "Wrong login name or password").toString();
		}
		return obj("code", state.device(param(p, "DeviceID")) == null ? "40004" : "10000", "data", state.packages).toString();
	}

	/** Books an unpaid order for a package of the catalogue; nothing here ever marks it paid. */
	private String wxPay(Map<String, String> p) {
		JsonObject meal = null;
		for (Map.Entry<String, JsonElement> group : state.packages.entrySet()) {
			for (JsonElement e : group.getValue().getAsJsonArray()) {
				JsonObject m = e.getAsJsonObject();
				if (string(m, "package_no").equals(param(p, "MealCode")) && string(m, "package_type").equals(param(p, "MealType"))
						&& String.valueOf(Math.round(m.get("renewals_price").getAsDouble() * 100)).equals(param(p, "TotalFee"))) {
					meal = m;
				}
			}
		}
		if (!account(param(p, "LoginName"), param(p, "Password")) || state.device(param(p, "DeviceID")) == null || meal == null) {
			return obj("Code", "1", "Message", "Order refused").toString();
		}
		int id = state.nextId();
		state.orders.add(obj("id", id, "deviceId", param(p, "DeviceID"), "mealCode", param(p, "MealCode"), "fee", param(p, "TotalFee"), "paid", "0"));
		String nonce = Long.toHexString(random.nextLong()), time = String.valueOf(System.currentTimeMillis() / 1000);
		// In this stub, sign is only the Java hashCode of id, nonce and timestamp in hex, and
		// prepay_id is just "wx" plus the order id. WeChat Pay's app payment instead signs the
		// sorted payment parameters with the merchant's key (MD5 or HMAC-SHA256), and it issues
		// its own prepay_id.
		return obj("Code", "0", "partnerid", "standin", "prepay_id", "wx" + id, "nonce_str", nonce, "timestamp", time,
				"package", "Sign=WXPay", "sign", Integer.toHexString((id + nonce + time).hashCode())).toString();
	}

	// ---- warnings ----

	/** The warnings of the user's devices (TypeID 0) or of one device; null when the ID is unknown. */
	private List<JsonObject> warningsFor(Map<String, String> p) {
		List<String> ids = new ArrayList<>();
		if (param(p, "TypeID").equals("0")) {
			if (state.user(param(p, "ID")) == null) {
				return null;
			}
			for (JsonObject d : state.devicesOf(param(p, "ID"))) {
				ids.add(string(d, "id"));
			}
		} else if (state.device(param(p, "ID")) != null) {
			ids.add(param(p, "ID"));
		} else {
			return null;
		}
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject w : state.warnings) {
			if (ids.contains(string(w, "deviceId"))) {
				out.add(w);
			}
		}
		return out;
	}

	private String warnList(Map<String, String> p) {
		List<JsonObject> mine = warningsFor(p);
		if (mine == null) {
			return code("2002");
		}
		Collections.reverse(mine);
		JsonArray arr = new JsonArray();
		for (JsonObject w : page(mine, p)) {
			JsonObject o = copy(w, "id", "createDate", "deviceDate");
			o.addProperty("name", string(state.device(string(w, "deviceId")), "name"));
			o.addProperty("warn", string(w, "text"));
			arr.add(o);
		}
		return obj("state", "0", "resSize", mine.size(), "arr", arr).toString();
	}

	/** One warning per reply: the first one after LastID; 3001 once the account's key2018 (its session) is gone. */
	private String newWarn(Map<String, String> p) {
		List<JsonObject> mine = warningsFor(p);
		if (mine == null || !(param(p, "TypeID").equals("0") ? state.user(param(p, "ID")) : state.device(param(p, "ID"))).has("key2018")) {
			return code("3001");
		}
		for (JsonObject w : mine) {
			if (num(string(w, "id")) > num(param(p, "LastID"))) {
				return obj("state", "0", "id", string(w, "id"), "warnTxt", string(w, "text"), "warnTime", string(w, "createDate"),
						"deviceID", string(w, "deviceId")).toString();
			}
		}
		return code("2002");
	}

	private String setWarn(Map<String, String> p) {
		JsonObject target = param(p, "TypeID").equals("0") ? state.user(param(p, "ID")) : state.device(param(p, "ID"));
		if (target == null) {
			return code("2002");
		}
		target.addProperty("warnStr", param(p, "WarnStr"));
		return code("0");
	}

	// ---- voice items, pictures and files ----

	private List<JsonObject> itemsOf(String deviceId) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject v : state.voices) {
			if (string(v, "deviceId").equals(deviceId)) {
				out.add(v);
			}
		}
		return out;
	}

	private JsonObject voiceItem(JsonObject v) {
		return obj("VoiceId", string(v, "id"), "Path", fileUrl(string(v, "file")), "CreateTime", string(v, "createTime"), "Length", string(v, "length"),
				"Source", string(v, "source"), "Flag", string(v, "kind").equals("voice") ? "1" : "2");
	}

	/** Newest first, paged. */
	private String voiceList(Map<String, String> p) {
		List<JsonObject> mine = itemsOf(param(p, "DeviceID"));
		Collections.reverse(mine);
		JsonArray arr = new JsonArray();
		for (JsonObject v : page(mine, p)) {
			arr.add(voiceItem(v));
		}
		return arr.size() == 0 ? code("2002") : obj("state", "0", "arr", arr).toString();
	}

	/** The items after VoiceId, oldest first. */
	private String voiceNew(Map<String, String> p) {
		JsonArray arr = new JsonArray();
		for (JsonObject v : itemsOf(param(p, "DeviceID"))) {
			if (num(string(v, "id")) > num(param(p, "VoiceId"))) {
				arr.add(voiceItem(v));
			}
		}
		return arr.size() == 0 ? code("2002") : obj("state", "0", "arr", arr).toString();
	}

	/**
	 * DelDeviceAllVoice (all items of a device), DelDeviceVoice (voice clips by id) and DelVoiceImg
	 * (pictures by id, or every picture of the device for id 0). Ids may be joined by commas.
	 */
	private String deleteVoices(String deviceId, String kind, String ids) {
		if (deviceId != null && state.device(deviceId) == null) {
			return "0";
		}
		boolean all = ids == null || (deviceId != null && ids.equals("0"));
		List<String> wanted = Arrays.asList(String.valueOf(ids).split(","));
		boolean removed = state.voices.removeIf(v -> (deviceId == null || string(v, "deviceId").equals(deviceId))
				&& (kind == null || string(v, "kind").equals(kind)) && (all || wanted.contains(string(v, "id"))));
		return removed || all ? "1" : "0";
	}

	private String sendVoice(Map<String, String> p) {
		JsonObject d = state.device(param(p, "DeviceID"));
		byte[] clip;
		try {
			clip = Base64.getMimeDecoder().decode(param(p, "Voice"));
		} catch (IllegalArgumentException e) {
			return "0";
		}
		if (d == null || clip.length == 0) {
			return "0";
		}
		int id = state.nextId();
		state.files.put("voice-" + id + ".amr", clip);
		state.voices.add(obj("id", id, "deviceId", string(d, "id"), "kind", "voice", "file", "voice-" + id + ".amr", "createTime", now(),
				"length", param(p, "Length"), "source", "0"));
		return "1";
	}

	private String installImages(Map<String, String> p) {
		JsonObject d = state.device(param(p, "DeviceID"));
		if (d == null) {
			return code("2002");
		}
		JsonObject o = obj("state", "0");
		for (int i = 1; i <= 4; i++) {
			String file = "install-" + string(d, "id") + "-" + i + ".jpg";
			o.addProperty("img" + i, state.files.containsKey(file) ? fileUrl(file) : "");
		}
		return o.toString();
	}

	/** upload.aspx?ID=<sn>&Img=<slot>: keeps the multipart part "pic" as that slot's picture. */
	private String upload(Map<String, String> query, byte[] body, String contentType) {
		JsonObject d = state.deviceBySn(param(query, "ID"));
		String slot = param(query, "Img");
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (d == null || !slot.matches("[1-4]") || b < 0) {
			return null;
		}
		byte[] boundary = ("--" + contentType.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
		int part = indexOf(body, "name=\"pic\"".getBytes(StandardCharsets.ISO_8859_1), 0);
		int start = part < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), part);
		int end = start < 0 ? -1 : indexOf(body, boundary, start);
		if (end < 0) {
			return null;
		}
		state.files.put("install-" + string(d, "id") + "-" + slot + ".jpg", Arrays.copyOfRange(body, start + 4, end - 2));
		return "ok";
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private String fileUrl(String name) {
		return baseUrl() + "/files/" + name;
	}

	// ---- helpers ----

	private static String param(Map<String, String> p, String key) {
		return p.getOrDefault(key, "");
	}

	private static double num(String v) {
		try {
			return Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static JsonObject find(List<JsonObject> list, String id) {
		return TrackerState.find(list, "id", id);
	}

	private static List<JsonObject> page(List<JsonObject> list, Map<String, String> p) {
		int size = (int) num(param(p, "PageCount")), no = Math.max(1, (int) num(param(p, "PageNo")));
		if (size <= 0) {
			return list;
		}
		return list.subList(Math.min(list.size(), (no - 1) * size), Math.min(list.size(), no * size));
	}

	/** A JSON object of key/value pairs; values other than JSON are written as strings. */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : new JsonPrimitive(String.valueOf(v)));
		}
		return o;
	}

	private static JsonObject copy(JsonObject from, String... keys) {
		return copyInto(new JsonObject(), from, keys);
	}

	private static JsonObject copyInto(JsonObject to, JsonObject from, String... keys) {
		for (String k : keys) {
			to.addProperty(k, string(from, k));
		}
		return to;
	}

	/** {"state": code}: the success codes (0, 1, 2005) come out the same way as the failures. */
	private static String code(String code) {
		return obj("state", code).toString();
	}
}
