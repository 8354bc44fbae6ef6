// MobileApi stub (stubs/mobileapi): the stub's data store. It is seeded from the plain JSON files in
// stubs/mobileapi/data/ and then holds, in memory, everything the app sends (sessions,
// registrations, work orders, statuses, uploaded files, vehicle logins, activities, feedback...).
// Every answer of the stub is computed from this store and the request.
package stubs.mobileapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class Store {

    /** One file the app uploaded (photo, signature, attachment, status image, GPS trail, voice, feedback log). */
    public static final class Upload {
        public final String kind;
        public final String guid;
        public final String fileName;
        public final byte[] content;
        public final JsonObject data;
        public final int userId;
        public final String time;

        Upload(String kind, String guid, String fileName, byte[] content, JsonObject data, int userId) {
            this.kind = kind;
            this.guid = guid;
            this.fileName = fileName;
            this.content = content;
            this.data = data;
            this.userId = userId;
            this.time = Js.now();
        }
    }

    final Path dataDir;
    private final AtomicInteger ids = new AtomicInteger(5000);

    // seed
    final JsonObject users;
    final JsonObject metadata;
    final JsonObject permissions;
    final JsonObject projects;
    final JsonObject vehicles;
    final JsonObject objectDb;
    final JsonObject nvdb;
    final JsonObject roadMap;
    final JsonObject prices;

    // state
    final Map<String, Integer> sessions = new HashMap<>();
    /** Registrations and work orders (FunctionData) by guid, as the stub keeps them. */
    final Map<String, JsonObject> functionData = new LinkedHashMap<>();
    final List<JsonObject> statusHistory = new ArrayList<>();
    final List<Upload> uploads = new ArrayList<>();
    final List<JsonObject> vehicleLogins = new ArrayList<>();
    final List<JsonObject> activityWorks = new ArrayList<>();
    final List<JsonObject> feedback = new ArrayList<>();
    final Map<Integer, JsonObject> deviceData = new HashMap<>();
    final Map<Integer, String> firebaseKeys = new HashMap<>();
    final List<JsonObject> acknowledgedMessages = new ArrayList<>();
    /** Per user: metadata version last confirmed by sync/synccompleted. */
    final Map<Integer, Integer> syncedMetaVersion = new HashMap<>();
    /** Per user: counties of the last road-database download, and the road update version the user holds. */
    final Map<Integer, List<Integer>> roadCounties = new HashMap<>();
    final Map<Integer, Integer> roadVersion = new HashMap<>();
    final Map<Integer, Integer> pendingRoadVersion = new HashMap<>();
    /** Object database: rows per table name (by Id) and the change log, both starting from the seed. */
    final Map<String, Map<Integer, JsonObject>> odbTables = new LinkedHashMap<>();
    final List<JsonObject> odbChanges = new ArrayList<>();

    Store(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        users = read("users.json");
        metadata = read("metadata.json");
        permissions = read("permissions.json");
        projects = read("projects.json");
        vehicles = read("vehicles.json");
        objectDb = read("objectdb.json");
        nvdb = read("nvdb.json");
        roadMap = read("roadmap.json");
        prices = read("prices.json");
        for (JsonObject wo : Js.objects(Js.arr(read("workorders.json"), "WorkOrders"))) {
            wo.addProperty("FunctionType", 3);
            functionData.put(Js.str(wo, "UniqueId", ""), wo);
            ids.set(Math.max(ids.get(), Js.integer(wo, "Id", 0)));
        }
        for (JsonObject reg : Js.objects(Js.arr(read("registrations.json"), "Registrations"))) {
            functionData.put(Js.str(reg, "Guid", ""), reg);
            ids.set(Math.max(ids.get(), Js.integer(reg, "Id", 0)));
        }
        loadObjectDb();
    }

    private JsonObject read(String name) throws IOException {
        String text = Files.readString(dataDir.resolve(name), StandardCharsets.UTF_8);
        return Js.parse(text).getAsJsonObject();
    }

    int nextId() {
        return ids.incrementAndGet();
    }

    // ---------------------------------------------------------------- users and sessions

    synchronized JsonObject userByName(String userName) {
        for (JsonObject u : Js.objects(Js.arr(users, "Users"))) {
            if (Js.str(u, "UserName", "").equalsIgnoreCase(userName == null ? "" : userName.trim())) return u;
        }
        return null;
    }

    synchronized JsonObject user(int userId) {
        for (JsonObject u : Js.objects(Js.arr(users, "Users"))) {
            if (Js.integer(u, "UserId", -1) == userId) return u;
        }
        return null;
    }

    synchronized JsonObject company(int companyId) {
        for (JsonObject c : Js.objects(Js.arr(users, "Companies"))) {
            if (Js.integer(c, "CompanyId", -1) == companyId) return c;
        }
        return null;
    }

    synchronized String openSession(int userId) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, userId);
        return key;
    }

    /** The user of a session key, or null when the key is unknown, logged off or the user is gone. */
    synchronized JsonObject sessionUser(String key) {
        Integer userId = key == null ? null : sessions.get(key);
        return userId == null ? null : user(userId);
    }

    synchronized boolean closeSession(String key) {
        return sessions.remove(key) != null;
    }

    static List<Integer> roles(JsonObject user) {
        return Js.ints(Js.arr(user, "Roles"));
    }

    // ---------------------------------------------------------------- metadata

    List<JsonObject> metadataRows(String table) {
        return Js.objects(Js.arr(Js.child(metadata, "Tables"), table));
    }

    synchronized JsonObject function(int functionId) {
        for (JsonObject f : metadataRows("Function")) if (Js.integer(f, "_id", -1) == functionId) return f;
        return null;
    }

    synchronized JsonObject dataField(long dataFieldId) {
        for (JsonObject f : metadataRows("DataField")) if (Js.integer(f, "_id", -1) == dataFieldId) return f;
        return null;
    }

    // ---------------------------------------------------------------- function data (registrations and work orders)

    /** The stored registration or work order with this guid (the live object), or null. */
    public synchronized JsonObject functionData(String guid) {
        return guid == null ? null : functionData.get(guid);
    }

    /** Copies of every registration and work order (callers read them outside the lock). */
    synchronized List<JsonObject> allFunctionData() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : functionData.values()) list.add(o.deepCopy());
        return list;
    }

    /** A copy of one collection of the store as JSON (MobileApiStub.query). */
    synchronized JsonElement snapshot(String collection) {
        switch (collection) {
            case "functionData": return Js.el(new ArrayList<>(functionData.values())).deepCopy();
            case "statusHistory": return Js.el(statusHistory).deepCopy();
            case "vehicleLogins": return Js.el(vehicleLogins).deepCopy();
            case "activityWorks": return Js.el(activityWorks).deepCopy();
            case "feedback": return Js.el(feedback).deepCopy();
            case "acknowledgedMessages": return Js.el(acknowledgedMessages).deepCopy();
            case "deviceData": return Js.GSON.toJsonTree(deviceData);
            case "firebaseKeys": return Js.GSON.toJsonTree(firebaseKeys);
            case "sessions": return Js.GSON.toJsonTree(sessions);
            case "uploads": {
                JsonArray a = new JsonArray();
                for (Upload u : uploads) {
                    a.add(Js.obj("Kind", u.kind, "Guid", u.guid, "FileName", u.fileName, "Size", u.content.length,
                            "Data", u.data, "UserId", u.userId, "Time", u.time));
                }
                return a;
            }
            default: throw new IllegalArgumentException("Unknown collection " + collection);
        }
    }

    synchronized void putFunctionData(String guid, JsonObject record) {
        functionData.put(guid, record);
    }

    synchronized void addStatus(JsonObject status) {
        statusHistory.add(status);
    }

    // ---------------------------------------------------------------- uploads

    synchronized Upload addUpload(String kind, String guid, String fileName, byte[] content, JsonObject data, int userId) {
        Upload u = new Upload(kind, guid, fileName, content, data, userId);
        uploads.add(u);
        return u;
    }

    /** The newest upload of a file with this name under this guid (any kind), or null. */
    synchronized Upload findUpload(String guid, String fileName) {
        for (int i = uploads.size() - 1; i >= 0; i--) {
            Upload u = uploads.get(i);
            if (u.guid != null && u.guid.equals(guid) && u.fileName != null && u.fileName.equals(fileName)) return u;
        }
        return null;
    }

    public synchronized List<Upload> uploads() {
        return Collections.unmodifiableList(new ArrayList<>(uploads));
    }

    // ---------------------------------------------------------------- object database

    private void loadObjectDb() {
        String prefix = Js.str(Js.child(objectDb, "Database"), "DatabaseSystemName", "ODB") + "_";
        odbTables.put("ObjectCategory", byId(Js.arr(objectDb, "ObjectCategory")));
        odbTables.put("ObjectType", byId(Js.arr(objectDb, "ObjectType")));
        odbTables.put("ObjectDatabaseDropdown", byId(Js.arr(objectDb, "ObjectDatabaseDropdown")));
        odbTables.put("ObjectCustomListItem", byId(Js.arr(objectDb, "ObjectCustomListItem")));
        JsonObject objects = Js.child(objectDb, "Objects");
        for (Map.Entry<String, JsonElement> e : objects.entrySet()) {
            odbTables.put(prefix + e.getKey(), byId(e.getValue().getAsJsonArray()));
        }
        for (JsonObject change : Js.objects(Js.arr(objectDb, "Changes"))) {
            JsonObject c = change.deepCopy();
            String table = Js.str(c, "Table", "");
            if (table.startsWith("OTB")) c.addProperty("Table", prefix + table);
            applyOdbChange(c);
        }
    }

    private static Map<Integer, JsonObject> byId(JsonArray rows) {
        Map<Integer, JsonObject> map = new LinkedHashMap<>();
        for (JsonObject r : Js.objects(rows)) map.put(Js.integer(r, "Id", 0), r);
        return map;
    }

    /** Applies one change (Table, Kind Meta/Data, Version, Qtype 1 add, 2 edit, 3 delete, 4 clear, RowData) and logs it. */
    synchronized void applyOdbChange(JsonObject change) {
        String table = Js.str(change, "Table", "");
        Map<Integer, JsonObject> rows = odbTables.computeIfAbsent(table, t -> new LinkedHashMap<>());
        JsonObject row = Js.child(change, "RowData");
        int qtype = Js.integer(change, "Qtype", 1);
        int id = Js.integer(row, "Id", 0);
        switch (qtype) {
            case 1:
                rows.put(id, row);
                break;
            case 2:
                JsonObject merged = rows.containsKey(id) ? rows.get(id).deepCopy() : new JsonObject();
                for (Map.Entry<String, JsonElement> e : row.entrySet()) merged.add(e.getKey(), e.getValue());
                rows.put(id, merged);
                break;
            case 3:
                rows.remove(id);
                break;
            case 4:
                rows.clear();
                break;
            default:
                return;
        }
        odbChanges.add(change);
    }

    synchronized int odbVersion(String kind) {
        int v = Js.integer(objectDb, "Meta".equals(kind) ? "MetaVersion" : "DataVersion", 1);
        for (JsonObject c : odbChanges) {
            if (kind.equals(Js.str(c, "Kind", "Data"))) v = Math.max(v, Js.integer(c, "Version", 0));
        }
        return v;
    }

    synchronized List<JsonObject> odbChangesSince(String kind, int version) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : odbChanges) {
            if (kind.equals(Js.str(c, "Kind", "Data")) && Js.integer(c, "Version", 0) > version) list.add(c);
        }
        return list;
    }

    synchronized Map<String, List<JsonObject>> odbSnapshot() {
        Map<String, List<JsonObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Integer, JsonObject>> e : odbTables.entrySet()) {
            copy.put(e.getKey(), new ArrayList<>(e.getValue().values()));
        }
        return copy;
    }

    // ---------------------------------------------------------------- vehicles and activities

    synchronized List<JsonObject> activeVehicleLogins() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject l : vehicleLogins) if (Js.bool(l, "Active", false)) list.add(l);
        return list;
    }

    synchronized JsonObject vehicleLogin(int vehicleLoginId) {
        for (JsonObject l : vehicleLogins) if (Js.integer(l, "VehicleLoginId", -1) == vehicleLoginId) return l;
        return null;
    }

    synchronized JsonObject activityWork(int activityWorkId) {
        for (JsonObject w : activityWorks) if (Js.integer(w, "ActivityWorkId", -1) == activityWorkId) return w;
        return null;
    }

    static LocalDateTime time(JsonObject o, String key) {
        return Js.date(Js.str(o, key, null));
    }
}
