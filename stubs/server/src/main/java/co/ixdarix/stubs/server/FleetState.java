// The in-memory state of the fleet platform's stand-in (see FleetServer): users, teams, devices,
// assets, settings, firmware, signals, diagnostics and events, seeded from seed.json. Every answer
// is computed from this state and every write changes it, so later reads see it.
package co.ixdarix.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public final class FleetState {

    /** An HTTP status with its JSON body. */
    public record Reply(int status, JsonElement body) {}

    static final List<String> ASSET_STRINGS = List.of("vin", "plate", "internal_id", "fuel", "manufacturer",
            "model", "asset_type", "asset_subtype", "size", "speed_unit");
    static final List<String> ASSET_LISTS = List.of("bluetooth_sensors", "key_values", "data_sources");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final JsonObject client;
    final List<JsonObject> users = new ArrayList<>();
    final Map<Integer, JsonObject> teams = new LinkedHashMap<>();
    final Map<Integer, JsonObject> hardware = new LinkedHashMap<>();
    final Map<Integer, JsonObject> firmware = new LinkedHashMap<>();
    final Map<Integer, JsonObject> settings = new LinkedHashMap<>();
    final Map<Integer, JsonObject> devices = new LinkedHashMap<>();
    final Map<Integer, JsonObject> assets = new LinkedHashMap<>();
    final List<JsonObject> signals = new ArrayList<>();
    private int nextId = 1;

    private FleetState(JsonObject seed) {
        client = seed.getAsJsonObject("oauth_client");
        seed.getAsJsonArray("users").forEach(u -> users.add(u.getAsJsonObject()));
        index(seed, "teams", teams);
        index(seed, "hardware", hardware);
        index(seed, "firmware", firmware);
        index(seed, "settings", settings);
        index(seed, "devices", devices);
        index(seed, "assets", assets);
        seed.getAsJsonArray("signals").forEach(s -> signals.add(s.getAsJsonObject()));
        for (JsonObject d : devices.values()) {
            if (!d.has("events")) d.add("events", new JsonArray());
            if (!d.has("diagnostics")) d.add("diagnostics", new JsonArray());
        }
        for (JsonObject a : assets.values()) {
            for (String list : ASSET_LISTS) if (!isArray(a, list)) a.add(list, new JsonArray());
            if (!a.has("show_speed")) a.addProperty("show_speed", false);
        }
    }

    private void index(JsonObject seed, String key, Map<Integer, JsonObject> into) {
        for (JsonElement e : seed.getAsJsonArray(key)) {
            JsonObject o = e.getAsJsonObject();
            into.put(o.get("id").getAsInt(), o);
            nextId = Math.max(nextId, o.get("id").getAsInt() + 1);
        }
    }

    public static FleetState load(Path seedFile) throws IOException {
        return new FleetState(JsonParser.parseString(Files.readString(seedFile, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    // ---------------------------------------------------------------- users and teams

    /** The user with this email and password, or null. */
    public synchronized JsonObject authenticate(String email, String password) {
        for (JsonObject u : users) {
            if (u.get("email").getAsString().equalsIgnoreCase(email == null ? "" : email.trim())
                    && u.get("password").getAsString().equals(password)) return u;
        }
        return null;
    }

    public synchronized JsonObject user(int id) {
        return users.stream().filter(u -> u.get("id").getAsInt() == id).findFirst().orElse(null);
    }

    public synchronized JsonObject userByEmail(String email) {
        return users.stream().filter(u -> u.get("email").getAsString().equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private static boolean inTeam(JsonObject user, int teamId) {
        for (JsonElement t : user.getAsJsonArray("teams")) if (t.getAsInt() == teamId) return true;
        return false;
    }

    public synchronized Reply currentUser(JsonObject user) {
        JsonObject out = new JsonObject();
        out.add("id", user.get("id"));
        out.add("name", user.get("name"));
        out.add("email", user.get("email"));
        JsonArray ts = new JsonArray();
        for (JsonElement t : user.getAsJsonArray("teams")) ts.add(teams.get(t.getAsInt()).deepCopy());
        out.add("teams", ts);
        return new Reply(200, out);
    }

    // ---------------------------------------------------------------- lists

    public synchronized Reply teamDevices(JsonObject user, int teamId, String search, Set<String> includes, boolean lastPosition) {
        if (!inTeam(user, teamId)) return error(403, "This action is unauthorized.");
        String q = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        JsonArray data = new JsonArray();
        for (JsonObject d : devices.values()) {
            if (d.get("team_id").getAsInt() == teamId && str(d, "serial").toLowerCase(Locale.ROOT).contains(q)) {
                data.add(deviceView(d, includes, lastPosition));
            }
        }
        return list(data);
    }

    public synchronized Reply teamAssets(JsonObject user, int teamId, String search, Set<String> includes, boolean lastPosition) {
        if (!inTeam(user, teamId)) return error(403, "This action is unauthorized.");
        String q = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        JsonArray data = new JsonArray();
        for (JsonObject a : assets.values()) {
            if (a.get("team_id").getAsInt() != teamId) continue;
            boolean match = str(a, "vin").toLowerCase(Locale.ROOT).contains(q)
                    || str(a, "internal_id").toLowerCase(Locale.ROOT).contains(q)
                    || plateKey(str(a, "plate")).contains(plateKey(q));
            if (!match) continue;
            JsonObject out = assetView(a);
            JsonObject d = deviceOf(a);
            out.add("device", d == null ? JsonNull.INSTANCE : deviceView(d, includes, lastPosition));
            data.add(out);
        }
        return list(data);
    }

    /** Plates match whatever their separators: "ab123" finds "AB-123-CD". */
    private static String plateKey(String plate) {
        return plate.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private JsonObject deviceView(JsonObject d, Set<String> includes, boolean lastPosition) {
        JsonObject out = new JsonObject();
        for (String k : new String[]{"id", "serial", "team_id", "model_id", "imei", "nfc_mac_address",
                "bluetooth_address", "setting_id"}) {
            out.add(k, d.has(k) ? d.get(k) : JsonNull.INSTANCE);
        }
        JsonObject asset = assetOf(d.get("id").getAsInt());
        out.add("vehicle_id", asset == null ? JsonNull.INSTANCE : asset.get("id"));
        if (includes.contains("asset")) out.add("asset", asset == null ? JsonNull.INSTANCE : assetView(asset));
        if (includes.contains("firmware")) out.add("firmware", ref(firmware, d, "firmware_id"));
        if (includes.contains("hardware")) out.add("hardware", ref(hardware, d, "hardware_id"));
        if (includes.contains("setting")) out.add("setting", ref(settings, d, "setting_id"));
        if (includes.contains("team")) out.add("team", ref(teams, d, "team_id"));
        if (includes.contains("state")) {
            JsonObject state = new JsonObject();
            state.add("lifecycle", d.has("lifecycle") ? d.get("lifecycle").deepCopy() : JsonNull.INSTANCE);
            JsonArray diag = d.getAsJsonArray("diagnostics");
            state.add("last_diagnostic_at", diag.isEmpty() ? JsonNull.INSTANCE : last(diag).get("created_at"));
            out.add("state", state);
        }
        if (lastPosition) out.add("last_position", d.has("last_position") ? d.get("last_position").deepCopy() : JsonNull.INSTANCE);
        return out;
    }

    private static JsonElement ref(Map<Integer, JsonObject> table, JsonObject d, String key) {
        JsonObject o = isNull(d, key) ? null : table.get(d.get(key).getAsInt());
        if (o == null) return JsonNull.INSTANCE;
        return o.deepCopy();
    }

    /** An asset as the app reads it: its own fields, the linked device's id in id_devices. */
    private JsonObject assetView(JsonObject a) {
        JsonObject out = a.deepCopy();
        out.remove("device_id");
        out.add("id_devices", isNull(a, "device_id") ? JsonNull.INSTANCE : a.get("device_id"));
        return out;
    }

    private JsonObject deviceOf(JsonObject asset) {
        return isNull(asset, "device_id") ? null : devices.get(asset.get("device_id").getAsInt());
    }

    private JsonObject assetOf(int deviceId) {
        for (JsonObject a : assets.values()) if (!isNull(a, "device_id") && a.get("device_id").getAsInt() == deviceId) return a;
        return null;
    }

    private JsonObject visibleDevice(JsonObject user, int id) {
        JsonObject d = devices.get(id);
        return d != null && inTeam(user, d.get("team_id").getAsInt()) ? d : null;
    }

    // ---------------------------------------------------------------- assets

    public synchronized Reply createAsset(JsonObject user, JsonObject body) {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        JsonObject device = isNull(body, "device") ? null : linkableDevice(user, body.get("device"), null, errors);
        // Without a device the asset goes to the user's first team.
        int teamId = device != null ? device.get("team_id").getAsInt() : user.getAsJsonArray("teams").get(0).getAsInt();
        JsonObject asset = new JsonObject();
        asset.addProperty("id", nextId);
        asset.addProperty("team_id", teamId);
        asset.add("device_id", device == null ? JsonNull.INSTANCE : device.get("id"));
        for (String k : ASSET_STRINGS) asset.add(k, JsonNull.INSTANCE);
        asset.addProperty("show_speed", false);
        asset.add("mileage", JsonNull.INSTANCE);
        for (String k : ASSET_LISTS) asset.add(k, new JsonArray());
        merge(asset, body, errors);
        validateAsset(asset, null, errors);
        if (!errors.isEmpty()) return validation(errors);
        asset.addProperty("created_at", now());
        asset.addProperty("updated_at", now());
        assets.put(nextId++, asset);
        return new Reply(201, assetView(asset));
    }

    public synchronized Reply patchAsset(JsonObject user, int id, JsonObject body) {
        JsonObject stored = assets.get(id);
        if (stored == null || !inTeam(user, stored.get("team_id").getAsInt())) return error(404, "Asset not found.");
        JsonObject asset = stored.deepCopy();
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (body.has("device")) {
            JsonObject device = isNull(body, "device") ? null : linkableDevice(user, body.get("device"), id, errors);
            if (device != null && device.get("team_id").getAsInt() != asset.get("team_id").getAsInt()) {
                add(errors, "device", "The device belongs to another team.");
            }
            asset.add("device_id", device == null ? JsonNull.INSTANCE : device.get("id"));
        }
        merge(asset, body, errors);
        validateAsset(asset, id, errors);
        if (!errors.isEmpty()) return validation(errors);
        asset.addProperty("updated_at", now());
        assets.put(id, asset);
        return new Reply(200, assetView(asset));
    }

    /** The device a write wants to link, when the user sees it and no other asset holds it. */
    private JsonObject linkableDevice(JsonObject user, JsonElement ref, Integer assetId, Map<String, List<String>> errors) {
        JsonObject device = null;
        if (ref.isJsonPrimitive() && ref.getAsJsonPrimitive().isNumber()) device = visibleDevice(user, ref.getAsInt());
        if (device == null) {
            add(errors, "device", "The selected device is invalid.");
            return null;
        }
        JsonObject holder = assetOf(device.get("id").getAsInt());
        if (holder != null && (assetId == null || holder.get("id").getAsInt() != assetId)) {
            add(errors, "device", "The device is already linked to another asset.");
        }
        return device;
    }

    /** Copies the asset fields of a write into the asset, type-checking each. */
    private static void merge(JsonObject asset, JsonObject body, Map<String, List<String>> errors) {
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            String k = e.getKey();
            JsonElement v = e.getValue();
            if (ASSET_STRINGS.contains(k)) {
                if (v.isJsonNull() || (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString())) {
                    String s = v.isJsonNull() ? "" : v.getAsString().trim();
                    if (s.isEmpty()) asset.add(k, JsonNull.INSTANCE); else asset.addProperty(k, s);
                } else add(errors, k, "The " + k + " must be a string.");
            } else if (k.equals("show_speed")) {
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) asset.add(k, v);
                else add(errors, k, "The show speed field must be true or false.");
            } else if (k.equals("mileage")) {
                if (v.isJsonNull() || (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber())) asset.add(k, v);
                else add(errors, k, "The mileage must be a number.");
            } else if (ASSET_LISTS.contains(k)) {
                if (v.isJsonArray() && listOk(k, v.getAsJsonArray())) asset.add(k, v.deepCopy());
                else add(errors, k, "The " + k.replace('_', ' ') + " field is invalid.");
            }
        }
    }

    private static boolean listOk(String key, JsonArray list) {
        for (JsonElement e : list) {
            boolean ok = switch (key) {
                case "bluetooth_sensors" -> e.isJsonObject() && isText(e.getAsJsonObject(), "name")
                        && isText(e.getAsJsonObject(), "serial") && e.getAsJsonObject().has("type")
                        && e.getAsJsonObject().get("type").isJsonPrimitive()
                        && e.getAsJsonObject().get("type").getAsJsonPrimitive().isNumber();
                case "key_values" -> e.isJsonObject() && isText(e.getAsJsonObject(), "key")
                        && e.getAsJsonObject().has("value") && e.getAsJsonObject().get("value").isJsonPrimitive();
                default -> e.isJsonPrimitive() && e.getAsJsonPrimitive().isString();
            };
            if (!ok) return false;
        }
        return true;
    }

    private void validateAsset(JsonObject a, Integer selfId, Map<String, List<String>> errors) {
        String vin = str(a, "vin");
        if (vin.isEmpty() && str(a, "plate").isEmpty() && str(a, "internal_id").isEmpty()) {
            add(errors, "vin", "A vin, a plate or an internal id is required.");
        }
        if (!vin.isEmpty() && vin.length() != 17) add(errors, "vin", "The vin must be 17 characters.");
        for (String unique : new String[]{"vin", "plate", "internal_id"}) {
            String value = str(a, unique);
            if (value.isEmpty()) continue;
            for (JsonObject other : assets.values()) {
                if ((selfId == null || other.get("id").getAsInt() != selfId)
                        && other.get("team_id").getAsInt() == a.get("team_id").getAsInt()
                        && str(other, unique).equalsIgnoreCase(value)) {
                    add(errors, unique, "The " + unique.replace('_', ' ') + " has already been taken.");
                }
            }
        }
    }

    // ---------------------------------------------------------------- devices

    public synchronized Reply patchDevice(JsonObject user, int id, JsonObject body) {
        JsonObject d = visibleDevice(user, id);
        if (d == null) return error(404, "Device not found.");
        Map<String, List<String>> errors = new LinkedHashMap<>();
        JsonObject lifecycle = null;
        JsonObject fw = null;
        if (body.has("lifecycle")) {
            JsonElement l = body.get("lifecycle");
            if (l.isJsonObject() && isText(l.getAsJsonObject(), "name") && metadataOk(l.getAsJsonObject())) {
                lifecycle = new JsonObject();
                lifecycle.addProperty("name", l.getAsJsonObject().get("name").getAsString().trim());
                lifecycle.add("metadata", isArray(l.getAsJsonObject(), "metadata")
                        ? l.getAsJsonObject().get("metadata").deepCopy() : new JsonArray());
                lifecycle.addProperty("updated_at", now());
            } else add(errors, "lifecycle", "The lifecycle needs a name and metadata entries with a key and a content.");
        }
        if (body.has("firmware")) {
            JsonElement f = body.get("firmware");
            fw = f.isJsonPrimitive() && f.getAsJsonPrimitive().isNumber() ? firmware.get(f.getAsInt()) : null;
            if (fw == null) add(errors, "firmware", "The selected firmware is invalid.");
        }
        String nfc = null;
        if (body.has("nfc_mac_address")) {
            JsonElement n = body.get("nfc_mac_address");
            nfc = n.isJsonNull() ? "" : n.isJsonPrimitive() ? n.getAsString().trim().toUpperCase(Locale.ROOT) : null;
            if (nfc == null) add(errors, "nfc_mac_address", "The nfc mac address must be a string.");
            else if (!nfc.isEmpty()) {
                for (JsonObject other : devices.values()) {
                    if (other != d && str(other, "nfc_mac_address").equalsIgnoreCase(nfc)) {
                        add(errors, "nfc_mac_address", "The nfc mac address has already been taken.");
                    }
                }
            }
        }
        if (lifecycle == null && fw == null && nfc == null && errors.isEmpty()) {
            add(errors, "device", "Nothing to update: send lifecycle, firmware or nfc_mac_address.");
        }
        if (!errors.isEmpty()) return validation(errors);
        if (lifecycle != null) {
            d.add("lifecycle", lifecycle);
            event(d, "lifecycle_update", null);
        }
        if (fw != null) {
            d.add("firmware_id", fw.get("id"));
            event(d, "firmware_update", str(fw, "component") + "_fw_update");
        }
        if (nfc != null) {
            d.add("nfc_mac_address", nfc.isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(nfc));
            event(d, "nfc_update", null);
        }
        return new Reply(200, deviceView(d, Set.of("asset", "firmware", "setting", "team", "hardware", "state"), true));
    }

    private static boolean metadataOk(JsonObject lifecycle) {
        if (!lifecycle.has("metadata") || lifecycle.get("metadata").isJsonNull()) return true;
        if (!lifecycle.get("metadata").isJsonArray()) return false;
        for (JsonElement m : lifecycle.getAsJsonArray("metadata")) {
            if (!m.isJsonObject() || !isText(m.getAsJsonObject(), "key") || !m.getAsJsonObject().has("content")) return false;
        }
        return true;
    }

    /** The newest diagnostics of a device; 404 while it never reported any. */
    public synchronized Reply deviceStatus(JsonObject user, int id) {
        JsonObject d = visibleDevice(user, id);
        if (d == null) return error(404, "Device not found.");
        JsonArray diag = d.getAsJsonArray("diagnostics");
        if (diag.isEmpty()) return error(404, "No diagnostics for this device yet.");
        return new Reply(200, last(diag).deepCopy());
    }

    /** Newest first, page by page. */
    public synchronized Reply deviceEvents(JsonObject user, int id, int pageSize, int page) {
        JsonObject d = visibleDevice(user, id);
        if (d == null) return error(404, "Device not found.");
        JsonArray all = d.getAsJsonArray("events");
        JsonArray data = new JsonArray();
        int from = Math.max(0, (page - 1) * pageSize);
        for (int i = all.size() - 1 - from; i >= 0 && data.size() < pageSize; i--) data.add(all.get(i).deepCopy());
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.add("data", data);
        out.addProperty("page", page);
        out.addProperty("page_size", pageSize);
        out.addProperty("total", all.size());
        return new Reply(200, out);
    }

    /**
     * A diagnostics request: the device answers at once with its current readings (those of its
     * last report, or none at all if it never reported), stamped now.
     */
    public synchronized Reply requestDiagnostic(JsonObject user, JsonObject body) {
        JsonObject d = commandTarget(user, body);
        if (d == null) return validation(Map.of("device", List.of("The selected device is invalid.")));
        JsonArray diag = d.getAsJsonArray("diagnostics");
        JsonObject status = new JsonObject();
        status.addProperty("id", nextId++);
        for (Map.Entry<String, JsonElement> e : (diag.isEmpty() ? silentReadings() : last(diag)).entrySet()) {
            if (!e.getKey().equals("id") && !e.getKey().equals("created_at")) status.add(e.getKey(), e.getValue().deepCopy());
        }
        status.addProperty("created_at", now());
        diag.add(status);
        event(d, "diagnostic_request", null);
        return new Reply(201, command(d, "diagnostic"));
    }

    private static JsonObject silentReadings() {
        JsonObject s = new JsonObject();
        s.addProperty("gsm_error_rate", 99);
        s.addProperty("signal_strength", 0);
        s.addProperty("speed", "0");
        s.addProperty("satellite", 0);
        s.addProperty("can_status", 2);
        s.addProperty("io_status", 0);
        s.add("operator", JsonNull.INSTANCE);
        return s;
    }

    /** A GSM reboot: the device goes down and logs in again, both written to its events. */
    public synchronized Reply gsmReboot(JsonObject user, JsonObject body) {
        JsonObject d = commandTarget(user, body);
        if (d == null) return validation(Map.of("device", List.of("The selected device is invalid.")));
        event(d, "gsm_reboot", null);
        event(d, "login", null);
        return new Reply(201, command(d, "gsmreboot"));
    }

    private JsonObject commandTarget(JsonObject user, JsonObject body) {
        JsonElement ref = body.get("device");
        boolean isId = ref != null && ref.isJsonPrimitive() && ref.getAsJsonPrimitive().isNumber();
        return isId ? visibleDevice(user, ref.getAsInt()) : null;
    }

    private JsonObject command(JsonObject d, String type) {
        JsonObject c = new JsonObject();
        c.addProperty("id", nextId++);
        c.addProperty("type", type);
        c.add("device", d.get("id"));
        c.addProperty("created_at", now());
        return c;
    }

    private void event(JsonObject d, String name, String flag) {
        JsonObject meta = new JsonObject();
        if (flag != null && !flag.isEmpty()) meta.addProperty(flag, true);
        JsonObject e = new JsonObject();
        e.addProperty("id", "ev-" + nextId++);
        e.addProperty("event", name);
        e.add("metadata", meta);
        e.addProperty("created_at", now());
        d.getAsJsonArray("events").add(e);
    }

    // ---------------------------------------------------------------- signals

    public synchronized Reply teamSignals(JsonObject user, int teamId) {
        if (!inTeam(user, teamId)) return error(403, "This action is unauthorized.");
        JsonArray data = new JsonArray();
        for (JsonObject s : signals) {
            if (!isNull(s, "team_id") && s.get("team_id").getAsInt() == teamId) {
                JsonObject out = s.deepCopy();
                out.remove("team_id");
                data.add(out);
            }
        }
        return list(data);
    }

    // ---------------------------------------------------------------- helpers

    /** Looks a device up by id, for assertions in tests. */
    public synchronized JsonObject device(int id) {
        JsonObject d = devices.get(id);
        return d == null ? null : d.deepCopy();
    }

    /** Looks an asset up by id, for assertions in tests. */
    public synchronized JsonObject asset(int id) {
        JsonObject a = assets.get(id);
        return a == null ? null : a.deepCopy();
    }

    /** The assets matching a test, for assertions in tests. */
    public synchronized List<JsonObject> assets(Predicate<JsonObject> test) {
        return assets.values().stream().filter(test).map(JsonObject::deepCopy).toList();
    }

    static String now() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(TIME);
    }

    static boolean isNull(JsonObject o, String key) {
        return !o.has(key) || o.get(key).isJsonNull();
    }

    private static boolean isArray(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray();
    }

    private static boolean isText(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() && !o.get(key).getAsString().isBlank();
    }

    static String str(JsonObject o, String key) {
        return isNull(o, key) ? "" : o.get(key).getAsString();
    }

    private static JsonObject last(JsonArray a) {
        return a.get(a.size() - 1).getAsJsonObject();
    }

    private static void add(Map<String, List<String>> errors, String field, String message) {
        List<String> list = errors.computeIfAbsent(field, k -> new ArrayList<>());
        if (!list.contains(message)) list.add(message);
    }

    private static Reply list(JsonArray data) {
        JsonObject out = new JsonObject();
        out.add("data", data);
        return new Reply(200, out);
    }

    /** 422 with {"field":["message", ...]}, which the app shows with its brackets and quotes stripped. */
    private static Reply validation(Map<String, List<String>> errors) {
        JsonObject out = new JsonObject();
        errors.forEach((field, messages) -> {
            JsonArray a = new JsonArray();
            messages.forEach(a::add);
            out.add(field, a);
        });
        return new Reply(422, out);
    }

    static Reply error(int status, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("message", message);
        return new Reply(status, out);
    }
}
