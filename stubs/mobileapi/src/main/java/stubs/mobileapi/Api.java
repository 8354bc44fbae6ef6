// MobileApi stub (stubs/mobileapi): the endpoints the app calls under /MobileApi/, each written from
// its callers in the app (Retrofit services and DTOs, NetworkManager multipart uploads, the
// DownloadManager URLs and the Activity/ POST). Answers are the app's envelope
// {Data, ResponseGuid, ResponseStatus, Message}: ResponseStatus 1 success, 2 failure, 3 user or
// company deactivated, 4 unknown session key.
package stubs.mobileapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class Api {

    /** What goes back over HTTP. */
    static final class Reply {
        final int code;
        final String contentType;
        final byte[] body;
        final String fileName;

        Reply(int code, String contentType, byte[] body, String fileName) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
            this.fileName = fileName;
        }
    }

    /** Thrown to answer at once with an envelope (bad key, deactivated user, bad request). */
    private static final class Answer extends RuntimeException {
        final Reply reply;

        Answer(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    private static final int CREATED = 10;
    private static final int DELETED = 1000;

    private final Store store;

    Api(Store store) {
        this.store = store;
    }

    Reply handle(Request r) {
        try {
            return route(r);
        } catch (Answer a) {
            return a.reply;
        } catch (RuntimeException | IOException | java.sql.SQLException e) {
            return json(500, envelope(2, null, "Stub error: " + e));
        }
    }

    private Reply route(Request r) throws IOException, java.sql.SQLException {
        switch (r.route) {
            // user
            case "user": return login(r);
            case "user/logoff": return logOff(r);
            case "user/updatefirebasekey": return updateFirebaseKey(r);
            case "user/saveuserdevicedata": return saveUserDeviceData(r);
            // system and permission sync
            case "sync/checkforupdates": return checkForUpdates(r);
            case "sync/download": return syncDownload(r);
            case "sync/synccompleted": return syncCompleted(r);
            case "misc/getglobalsettings": return globalSettings(r);
            case "permission/permissions": return permissions(r);
            // projects, work orders, registrations
            case "functiondata/downloadprojects": return projects(r);
            case "functiondata/downloadworkorders": return downloadWorkOrders(r);
            case "functiondata/downloadworkorderdata": return downloadWorkOrderData(r);
            case "functiondata/downloaddeletedworkorders": return downloadDeletedWorkOrders(r);
            case "functiondata/save": return save(r);
            case "functiondata/updatestatus": return updateStatus(r);
            // multipart uploads
            case "functiondata/uploadgpstrails": return upload(r, "gpstrail");
            case "functiondata/uploadimage": return upload(r, "image");
            case "functiondata/uploadfile": return upload(r, "attachment");
            case "functiondata/uploadsignature": return upload(r, "signature");
            case "functiondata/uploadstatusimage": return upload(r, "statusimage");
            case "misc/savefeedback": return saveFeedback(r);
            case "attachmentfile/downloadfile": return downloadFile(r);
            // object database
            case "object/getinitialobjectdatabasefile": return objectDbFile(r);
            case "object/getobjectmetadatachangedset": return objectChangedSet(r, "Meta");
            case "object/getobjectdatachangedset": return objectChangedSet(r, "Data");
            // map, road objects, prices
            case "map/search": return mapSearch(r);
            case "nvdbobject/getnvdbobjecttypes": return nvdbObjectTypes(r);
            case "nvdbobject/getnvdbobjects": return nvdbObjects(r);
            case "pricelist/getpriceforconfiguration": return price(r);
            // road database
            case "county/roadmapdatabasedownloadv2": return roadDbDownloadUrl(r);
            case "county/downloadroadmapdatabasev2": return roadDbFile(r);
            case "county/checkroadmapdatabaseupdatesv2": return roadDbHasUpdates(r);
            case "county/downloadupdatesv2": return roadDbUpdateFile(r);
            case "county/nvdbupdatesdownloadcompletedv2": return roadDbUpdateCompleted(r);
            // vehicles, activities, trips
            case "vehicle/getdata": return vehicleData(r);
            case "vehicle/login": return vehicleLogin(r);
            case "vehicle/updatestatus": return vehicleStatus(r);
            case "vehicle/logoff": return vehicleLogOff(r);
            case "vehicle/updateposition": return vehiclePosition(r);
            case "externaldata/getvehiclelist": return externalList(r, "Vehicles");
            case "externaldata/getroderlist": return externalList(r, "Roder");
            case "externaldata/getactivitylist": return externalList(r, "Activities");
            case "activity": return activity(r);
            case "activity/checkvehicle": return checkVehicle(r);
            case "activity/checkactivitycompleted": return checkActivityCompleted(r);
            case "trip/getclosestvehicle": return closestVehicle(r);
            // push messages
            case "firebase/acknowledgemessage": return acknowledgeMessage(r);
            default:
                return json(404, envelope(2, null, "Unknown endpoint: " + r.route));
        }
    }

    // ================================================================ envelope and session

    private static JsonObject envelope(int status, Object data, String message) {
        return Js.obj("Data", data, "ResponseGuid", UUID.randomUUID().toString(), "ResponseStatus", status, "Message", message);
    }

    private static Reply json(int code, JsonObject o) {
        return new Reply(code, "application/json; charset=utf-8", Js.GSON.toJson(o).getBytes(StandardCharsets.UTF_8), null);
    }

    private static Reply ok(Object data) {
        return json(200, envelope(1, data, "OK"));
    }

    private static Reply failed(String message) {
        return json(200, envelope(2, null, message));
    }

    private static Reply file(byte[] content, String contentType, String fileName) {
        return new Reply(200, contentType, content, fileName);
    }

    /** The user of the key; an unknown key answers ResponseStatus 4, a deactivated user or company 3. */
    private JsonObject auth(String key) {
        JsonObject user = store.sessionUser(key);
        if (user == null) throw new Answer(json(200, envelope(4, null, "Invalid session")));
        JsonObject company = store.company(Js.integer(user, "CompanyId", -1));
        if (!Js.bool(user, "Active", true) || company == null || !Js.bool(company, "Active", true)) {
            throw new Answer(json(200, envelope(3, null, "User deactivated")));
        }
        return user;
    }

    /** Same check for DownloadManager URLs, which only see the HTTP status. */
    private JsonObject authFile(String key) {
        try {
            return auth(key);
        } catch (Answer a) {
            throw new Answer(new Reply(403, a.reply.contentType, a.reply.body, null));
        }
    }

    private static int userId(JsonObject user) {
        return Js.integer(user, "UserId", 0);
    }

    private static int companyId(JsonObject user) {
        return Js.integer(user, "CompanyId", 0);
    }

    private JsonObject body(Request r) {
        try {
            return r.json();
        } catch (RuntimeException e) {
            throw new Answer(json(400, envelope(2, null, "Body is not JSON")));
        }
    }

    // ================================================================ user

    private Reply login(Request r) {
        JsonObject b = body(r);
        JsonObject user = store.userByName(Js.str(b, "UserName", ""));
        int status;
        String key = "";
        if (user == null || !Js.str(user, "Password", "").equals(Js.str(b, "Password", null))) {
            status = 0;
        } else if (!Js.bool(user, "Active", true)) {
            status = 2;
        } else {
            JsonObject company = store.company(companyId(user));
            status = company == null || !Js.bool(company, "Active", true) ? 3 : 1;
        }
        if (status == 1) key = store.openSession(userId(user));
        JsonObject company = user == null ? null : store.company(companyId(user));
        JsonArray buttons = new JsonArray();
        if (status == 1) {
            JsonArray ids = user.has("Buttons") ? Js.arr(user, "Buttons") : Js.arr(company, "Buttons");
            for (JsonElement id : ids) buttons.add(Js.obj("Id", id.getAsString()));
        }
        boolean full = status == 1;
        return ok(Js.obj(
                "Status", status,
                "Key", key,
                "UserId", full ? userId(user) : 0,
                "CompanyId", full ? companyId(user) : 0,
                "FullName", full ? Js.str(user, "FullName", "") : "",
                "CompanyName", full ? Js.str(company, "CompanyName", "") : "",
                "Language", full ? Js.str(user, "Language", Js.str(company, "Language", "nb")) : "",
                "IsMapEnabled", full ? Js.integer(company, "IsMapEnabled", 0) : 0,
                "CoordinateType", full ? Js.integer(company, "CoordinateType", 1) : 0,
                "Buttons", buttons,
                "EnableMobileLogin", full ? Js.integer(company, "EnableMobileLogin", 0) : 0,
                "EnableProject", full ? Js.integer(company, "EnableProject", 0) : 0,
                "IsEnabledViewAllFunction", full && Js.bool(company, "IsEnabledViewAllFunction", false),
                "UserRoles", full ? Js.arr(user, "Roles") : null));
    }

    private Reply logOff(Request r) {
        auth(r.q("key"));
        return ok(store.closeSession(r.q("key")));
    }

    private Reply updateFirebaseKey(Request r) {
        JsonObject user = auth(r.q("key"));
        String firebaseKey = r.q("firebaseKey");
        if (firebaseKey == null || firebaseKey.isBlank()) return failed("firebaseKey missing");
        synchronized (store) {
            store.firebaseKeys.put(userId(user), firebaseKey);
        }
        return ok(true);
    }

    private Reply saveUserDeviceData(Request r) {
        JsonObject b = body(r);
        JsonObject user = auth(Js.str(b, "Key", null));
        JsonObject device = b.deepCopy();
        device.remove("Key");
        device.addProperty("ReceivedDate", Js.now());
        synchronized (store) {
            store.deviceData.put(userId(user), device);
        }
        return ok(true);
    }

    // ================================================================ system sync

    private int metaVersion() {
        return Js.integer(store.metadata, "Version", 1);
    }

    private Reply checkForUpdates(Request r) {
        JsonObject user = auth(r.q("key"));
        Integer synced;
        synchronized (store) {
            synced = store.syncedMetaVersion.get(userId(user));
        }
        return ok(synced == null || synced != metaVersion());
    }

    /** Rows of a seed table meant for this user: a row's UserId/CompanyId, when it has one, must match. */
    private static List<JsonObject> rowsFor(List<JsonObject> rows, JsonObject user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject row : rows) {
            if (row.has("UserId") && Js.integer(row, "UserId", -1) != userId(user)) continue;
            if (row.has("CompanyId") && Js.integer(row, "CompanyId", -1) != companyId(user)) continue;
            list.add(row);
        }
        return list;
    }

    private Reply syncDownload(Request r) throws IOException {
        JsonObject user = authFile(r.q("key"));
        Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> t : Js.child(store.metadata, "Tables").entrySet()) {
            tables.put(t.getKey(), rowsFor(Js.objects(t.getValue().getAsJsonArray()), user));
        }
        JsonObject update = Js.obj("Version", metaVersion(), "Data", Downloads.fullTables(tables));
        byte[] zip = Downloads.zip(Map.of("update.json", Js.GSON.toJson(update).getBytes(StandardCharsets.UTF_8)));
        return file(zip, "application/zip", "update.zip");
    }

    private Reply syncCompleted(Request r) {
        JsonObject user = auth(r.q("key"));
        synchronized (store) {
            store.syncedMetaVersion.put(userId(user), metaVersion());
        }
        return ok(true);
    }

    private Reply globalSettings(Request r) {
        JsonObject user = auth(r.q("key"));
        JsonObject company = store.company(companyId(user));
        return ok(Js.obj("LatestVersion", Js.str(company, "LatestVersion", "0"),
                "MinimumVersion", Js.str(company, "MinimumVersion", "0")));
    }

    private Reply permissions(Request r) {
        JsonObject user = auth(r.q("key"));
        int version = Js.integer(store.permissions, "Version", 1);
        List<Integer> roles = Store.roles(user);
        JsonArray data = new JsonArray();
        if (Js.toInt(r.q("Version"), -1) != version) {
            Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> t : Js.child(store.permissions, "Tables").entrySet()) {
                List<JsonObject> rows = new ArrayList<>();
                for (JsonObject row : rowsFor(Js.objects(t.getValue().getAsJsonArray()), user)) {
                    if (!row.has("RoleId") || roles.contains(Js.integer(row, "RoleId", -1))) rows.add(row);
                }
                tables.put(t.getKey(), rows);
            }
            data = Downloads.fullTables(tables);
        }
        return ok(Js.obj("Version", version, "Data", data));
    }

    // ================================================================ projects

    private Reply projects(Request r) {
        JsonObject user = auth(r.q("key"));
        JsonArray list = new JsonArray();
        for (JsonObject p : rowsFor(Js.objects(Js.arr(store.projects, "Projects")), user)) {
            list.add(Js.obj("Id", Js.integer(p, "Id", 0), "Title", Js.str(p, "Title", ""),
                    "Description", Js.str(p, "Description", ""), "UniqueId", Js.str(p, "UniqueId", ""),
                    "Status", Js.str(p, "Status", "")));
        }
        return ok(Js.obj("Projects", list));
    }

    private int projectId(JsonObject user, String project) {
        if (project == null || project.isBlank()) return 0;
        int id = Js.toInt(project, -1);
        for (JsonObject p : rowsFor(Js.objects(Js.arr(store.projects, "Projects")), user)) {
            if (Js.integer(p, "Id", -2) == id || Js.str(p, "Title", "").equalsIgnoreCase(project.trim())
                    || Js.str(p, "UniqueId", "").equalsIgnoreCase(project.trim())) return Js.integer(p, "Id", 0);
        }
        return Math.max(id, 0);
    }

    // ================================================================ work orders

    private static boolean isWorkOrder(JsonObject fd) {
        return Js.integer(fd, "FunctionType", 0) == 3;
    }

    private static boolean assignedTo(JsonObject wo, JsonObject user) {
        return Js.integer(wo, "CompanyId", companyId(user)) == companyId(user)
                && Js.ints(Js.arr(wo, "AssignedUserIds")).contains(userId(user));
    }

    private static boolean after(JsonObject o, String key, LocalDateTime since) {
        LocalDateTime t = Store.time(o, key);
        return since == null || (t != null && t.isAfter(since));
    }

    private JsonArray preview(JsonObject wo) {
        JsonArray preview = new JsonArray();
        JsonObject function = store.function(Js.integer(wo, "FunctionId", 0));
        int mainForm = Js.integer(function, "FormId", -1);
        for (JsonObject set : Js.objects(Js.arr(wo, "DataSet"))) {
            if (Js.integer(set, "FormId", -1) != mainForm || Js.lng(set, "Index", 0) != 0) continue;
            for (JsonObject value : Js.objects(Js.arr(set, "DataFieldData"))) {
                int type = Js.integer(value, "DataFieldTypeId", 0);
                String v = Js.str(value, "Value", "");
                if (v.isEmpty() || !(type == 1 || type == 4 || type == 7 || type == 16 || type == 19)) continue;
                JsonObject field = store.dataField(Js.integer(value, "DataFieldId", 0));
                preview.add(Js.obj("DfId", Js.integer(value, "DataFieldId", 0), "Title", Js.str(field, "Title", ""), "Value", v));
                if (preview.size() == 3) return preview;
            }
        }
        return preview;
    }

    private JsonArray files(JsonObject wo) {
        JsonArray files = new JsonArray();
        for (JsonElement f : Js.arr(wo, "Files")) files.add(f);
        return files;
    }

    private Reply downloadWorkOrders(Request r) {
        JsonObject b = body(r);
        JsonObject user = auth(Js.str(b, "Key", null));
        LocalDateTime since = Js.date(Js.str(b, "ModifiedDate", null));
        List<Integer> except = Js.ints(Js.arr(b, "ExceptStatuses"));
        JsonArray list = new JsonArray();
        String last = Js.str(b, "ModifiedDate", "");
        LocalDateTime lastTime = since;
        List<JsonObject> all = store.allFunctionData();
        all.sort(Comparator.comparing(o -> Js.str(o, "ModifiedDate", "")));
        for (JsonObject wo : all) {
            if (!isWorkOrder(wo) || !assignedTo(wo, user) || !after(wo, "ModifiedDate", since)) continue;
            int status = Js.integer(wo, "Status", CREATED);
            if (except.contains(status)) continue;
            list.add(Js.obj(
                    "Id", Js.integer(wo, "Id", 0),
                    "FunctionId", Js.integer(wo, "FunctionId", 0),
                    "Title", Js.str(wo, "Title", ""),
                    "Description", Js.str(wo, "Description", null),
                    "UniqueId", Js.str(wo, "UniqueId", ""),
                    "CreatedUserId", Js.integer(wo, "CreatedUserId", 0),
                    "CreatedDate", Js.str(wo, "CreatedDate", ""),
                    "ModifiedDate", Js.str(wo, "ModifiedDate", ""),
                    "Status", status,
                    "AssignedUserIds", Js.arr(wo, "AssignedUserIds"),
                    "EstimatedStartDate", Js.str(wo, "EstimatedStartDate", ""),
                    "EstimatedEndDate", Js.str(wo, "EstimatedEndDate", ""),
                    "ProjectId", Js.integer(wo, "ProjectId", 0),
                    "Preview", preview(wo),
                    "FunctionDataFiles", files(wo)));
            LocalDateTime t = Store.time(wo, "ModifiedDate");
            if (t != null && (lastTime == null || t.isAfter(lastTime))) {
                lastTime = t;
                last = Js.str(wo, "ModifiedDate", "");
            }
        }
        return ok(Js.obj("LastModifiedDate", last, "WorkOrders", list));
    }

    private Reply downloadWorkOrderData(Request r) {
        JsonObject b = body(r);
        JsonObject user = auth(Js.str(b, "Key", null));
        LocalDateTime since = Js.date(Js.str(b, "ModifiedDate", null));
        List<Integer> except = Js.ints(Js.arr(b, "ExceptStatuses"));
        JsonArray list = new JsonArray();
        String last = Js.str(b, "ModifiedDate", "");
        LocalDateTime lastTime = since;
        for (JsonObject wo : store.allFunctionData()) {
            if (!isWorkOrder(wo) || !assignedTo(wo, user) || !after(wo, "DataModifiedDate", since)) continue;
            if (except.contains(Js.integer(wo, "Status", CREATED))) continue;
            JsonArray sets = new JsonArray();
            for (JsonObject set : Js.objects(Js.arr(wo, "DataSet"))) {
                JsonArray values = new JsonArray();
                for (JsonObject v : Js.objects(Js.arr(set, "DataFieldData"))) {
                    values.add(Js.obj("DataFieldId", Js.integer(v, "DataFieldId", 0),
                            "DataFieldTypeId", Js.integer(v, "DataFieldTypeId", 0), "Value", Js.str(v, "Value", "")));
                }
                sets.add(Js.obj("Index", Js.lng(set, "Index", 0), "FormId", Js.integer(set, "FormId", 0),
                        "Priority", Js.integer(set, "Priority", Js.integer(wo, "FunctionId", 0)),
                        "DataFieldData", values, "Preview", Js.str(set, "Preview", "")));
            }
            list.add(Js.obj("Guid", Js.str(wo, "UniqueId", ""), "FunctionId", Js.integer(wo, "FunctionId", 0), "DataSet", sets));
            LocalDateTime t = Store.time(wo, "DataModifiedDate");
            if (t != null && (lastTime == null || t.isAfter(lastTime))) {
                lastTime = t;
                last = Js.str(wo, "DataModifiedDate", "");
            }
        }
        return ok(Js.obj("LastModifiedDate", last, "FunctionData", list));
    }

    private Reply downloadDeletedWorkOrders(Request r) {
        JsonObject b = body(r);
        JsonObject user = auth(Js.str(b, "Key", null));
        List<Integer> ids = Js.ints(Js.arr(b, "IdList"));
        JsonArray deleted = new JsonArray();
        for (JsonObject wo : store.allFunctionData()) {
            if (!isWorkOrder(wo) || !ids.contains(Js.integer(wo, "Id", Integer.MIN_VALUE))) continue;
            if (Js.integer(wo, "Status", CREATED) == DELETED || !assignedTo(wo, user)) {
                deleted.add(Js.obj("Guid", Js.str(wo, "UniqueId", "")));
            }
        }
        return ok(Js.obj("DeletedData", deleted));
    }

    /** functiondata/save: registrations, inspections, quick registrations and work orders (FunctionType 3). */
    private Reply save(Request r) {
        JsonObject b = body(r);
        JsonObject user = auth(Js.str(b, "Key", null));
        JsonArray functionData = Js.arr(b, "FunctionData");
        if (functionData.size() == 0) return failed("No FunctionData");
        int id = 0;
        for (JsonObject fd : Js.objects(functionData)) {
            String guid = Js.str(fd, "Guid", null);
            if (guid == null || guid.isBlank()) return failed("Guid missing");
            String now = Js.now();
            synchronized (store) {
                JsonObject record = store.functionData(guid);
                if (record == null) {
                    record = Js.obj("Id", store.nextId(), "Guid", guid, "UniqueId", guid,
                            "CompanyId", companyId(user), "CreatedUserId", userId(user),
                            "CreatedDate", Js.str(fd, "CreatedDate", now), "Status", CREATED,
                            "AssignedUserIds", Js.el(List.of(userId(user))), "DataSet", new JsonArray(),
                            "Files", new JsonArray());
                } else if (Js.integer(record, "CompanyId", -1) != companyId(user)) {
                    return failed("Guid belongs to another company");
                }
                int functionId = Js.integer(fd, "FunctionId", Js.integer(record, "FunctionId", 0));
                JsonObject function = store.function(functionId);
                record.addProperty("FunctionId", functionId);
                record.addProperty("FunctionType", Js.integer(fd, "FunctionType", Js.integer(function, "Type", 0)));
                record.addProperty("UserId", userId(user));
                record.addProperty("User", Js.str(user, "FullName", ""));
                record.addProperty("SavedDate", now);
                if (fd.has("Title") && !fd.get("Title").isJsonNull()) record.addProperty("Title", Js.str(fd, "Title", ""));
                if (fd.has("Description") && !fd.get("Description").isJsonNull()) record.addProperty("Description", Js.str(fd, "Description", ""));
                String start = Js.str(fd, "StartDate", null);
                String end = Js.str(fd, "EndDate", null);
                if (isWorkOrder(record)) {
                    if (start != null) record.addProperty("EstimatedStartDate", start);
                    if (end != null) record.addProperty("EstimatedEndDate", end);
                    record.addProperty("ModifiedDate", now);
                } else {
                    if (start != null) record.addProperty("StartDate", start);
                    if (end != null) record.addProperty("EndDate", end);
                }
                if (fd.has("Inspection") && !fd.get("Inspection").isJsonNull()) record.addProperty("Inspection", Js.str(fd, "Inspection", ""));
                String project = Js.str(fd, "ProjectId", null);
                if (project != null) record.addProperty("ProjectId", projectId(user, project));
                mergeDataSets(record, Js.arr(fd, "DataSet"));
                record.addProperty("DataModifiedDate", now);
                store.putFunctionData(guid, record);
                id = Js.integer(record, "Id", 0);
            }
        }
        return ok(Js.obj("Id", id));
    }

    /** A data set replaces the stored one with the same FormId and Index; others are added. */
    private static void mergeDataSets(JsonObject record, JsonArray incoming) {
        JsonArray sets = Js.arr(record, "DataSet");
        for (JsonObject in : Js.objects(incoming)) {
            JsonObject set = Js.obj("Index", Js.lng(in, "Index", 0), "FormId", Js.toInt(Js.str(in, "FormId", "0"), 0),
                    "Priority", Js.integer(in, "Priority", 0), "MobileCreatedTime", Js.str(in, "MobileCreatedTime", null),
                    "Preview", Js.str(in, "Preview", ""), "DataFieldData", Js.arr(in, "DataFieldData"));
            boolean replaced = false;
            for (int i = 0; i < sets.size(); i++) {
                JsonObject old = sets.get(i).getAsJsonObject();
                if (Js.integer(old, "FormId", -1) == Js.integer(set, "FormId", -2) && Js.lng(old, "Index", -1) == Js.lng(set, "Index", -2)) {
                    sets.set(i, set);
                    replaced = true;
                }
            }
            if (!replaced) sets.add(set);
        }
        record.add("DataSet", sets);
    }

    private Reply updateStatus(Request r) {
        JsonObject b = body(r);
        JsonObject user = auth(Js.str(b, "Key", null));
        JsonArray done = new JsonArray();
        for (JsonObject s : Js.objects(Js.arr(b, "Data"))) {
            String guid = Js.str(s, "Guid", null);
            int status = Js.integer(s, "Status", -1);
            synchronized (store) {
                JsonObject record = store.functionData(guid);
                // a status for data the stub has not got yet is not acknowledged, so the app sends it again later
                if (record == null || status < 0 || Js.integer(record, "CompanyId", -1) != companyId(user)) continue;
                record.addProperty("Status", status);
                record.addProperty("ModifiedDate", Js.now());
                store.addStatus(Js.obj("Guid", guid, "Status", status, "Comment", Js.str(s, "Comment", ""),
                        "CommentDate", Js.str(s, "CommentDate", null), "UserId", userId(user), "ReceivedDate", Js.now()));
            }
            done.add(Js.obj("Guid", guid, "Status", status));
        }
        return ok(done);
    }

    // ================================================================ uploads and attachments

    private Reply upload(Request r, String kind) {
        String dataText = r.partText("Data");
        JsonObject data;
        try {
            data = dataText == null ? new JsonObject() : Js.parse(dataText.substring(Math.max(0, dataText.indexOf('{')))).getAsJsonObject();
        } catch (RuntimeException e) {
            return failed("Data part is not JSON");
        }
        JsonObject user = auth(Js.str(data, "Key", null));
        Request.Part file = r.filePart();
        if (file == null || file.fileName == null || file.fileName.isBlank()) return failed("File part missing");
        String guid = Js.str(data, "Guid", null);
        if (guid == null || guid.isBlank()) return failed("Guid missing");
        JsonObject meta = data.deepCopy();
        meta.remove("Key");
        store.addUpload(kind, guid, file.fileName, file.content, meta, userId(user));
        if ("attachment".equals(kind)) {
            synchronized (store) {
                JsonObject record = store.functionData(guid);
                if (record != null && isWorkOrder(record)) {
                    JsonArray files = Js.arr(record, "Files");
                    String shown = file.fileName.contains("_-_") && file.fileName.contains(".")
                            ? file.fileName.substring(0, file.fileName.indexOf("_-_")) + file.fileName.substring(file.fileName.lastIndexOf('.'))
                            : file.fileName;
                    files.add(Js.obj("Id", store.nextId(), "FileName", shown, "FullName", file.fileName, "Type", 1));
                    record.add("Files", files);
                }
            }
        }
        return ok(true);
    }

    private Reply saveFeedback(Request r) {
        String dataText = r.partText("Data");
        JsonObject data;
        try {
            data = dataText == null ? new JsonObject() : Js.parse(dataText.substring(Math.max(0, dataText.indexOf('{')))).getAsJsonObject();
        } catch (RuntimeException e) {
            return failed("Data part is not JSON");
        }
        JsonObject user = auth(Js.str(data, "Key", null));
        Request.Part file = r.filePart();
        JsonObject entry = Js.obj("UserId", userId(user), "Comment", Js.str(data, "Comment", ""),
                "FileName", file == null ? null : file.fileName, "Size", file == null ? 0 : file.content.length, "ReceivedDate", Js.now());
        synchronized (store) {
            store.feedback.add(entry);
        }
        if (file != null) store.addUpload("feedback", "feedback-" + userId(user), file.fileName, file.content, entry, userId(user));
        return ok(true);
    }

    /** attachmentfile/downloadfile?guid&filename: seed attachment files (data/attachments/guid/) or files the app uploaded. */
    private Reply downloadFile(Request r) throws IOException {
        authFile(r.q("key"));
        String guid = r.q("guid");
        String name = r.q("filename");
        if (guid == null || name == null || guid.contains("..") || name.contains("..") || name.contains("/")) {
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
        }
        Path seed = store.dataDir.resolve("attachments").resolve(guid).resolve(name);
        if (Files.isRegularFile(seed)) return file(Files.readAllBytes(seed), contentType(name), name);
        Store.Upload u = store.findUpload(guid, name);
        if (u == null) return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
        return file(u.content, contentType(name), name);
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    // ================================================================ object database

    private Reply objectDbFile(Request r) throws IOException, java.sql.SQLException {
        authFile(r.q("key"));
        return file(Downloads.objectDbZip(store), "application/zip", "obdInitFile.zip");
    }

    private Reply objectChangedSet(Request r, String kind) {
        auth(r.q("key"));
        int version = r.qInt("version", 0);
        Map<String, JsonArray> byTable = new LinkedHashMap<>();
        for (JsonObject c : store.odbChangesSince(kind, version)) {
            byTable.computeIfAbsent(Js.str(c, "Table", ""), t -> new JsonArray())
                    .add(Js.obj("Qtype", Js.integer(c, "Qtype", 1), "RowData", Js.child(c, "RowData")));
        }
        JsonArray data = new JsonArray();
        for (Map.Entry<String, JsonArray> e : byTable.entrySet()) data.add(Js.obj("Table", e.getKey(), "TableData", e.getValue()));
        return ok(Js.obj("Version", store.odbVersion(kind), "Data", data));
    }

    // ================================================================ map search

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The first GPS field value (types 3 and 22: "lat,lon,speed,bearing,road") of the record's data. */
    private static double[] position(JsonObject record) {
        for (JsonObject set : Js.objects(Js.arr(record, "DataSet"))) {
            for (JsonObject v : Js.objects(Js.arr(set, "DataFieldData"))) {
                int type = Js.integer(v, "DataFieldTypeId", 0);
                if (type != 3 && type != 22) continue;
                String[] p = Js.str(v, "Value", "").split(",");
                if (p.length < 2) continue;
                double lat = Js.toDouble(p[0], 0), lon = Js.toDouble(p[1], 0);
                if (lat != 0 || lon != 0) return new double[]{lat, lon};
            }
        }
        return null;
    }

    private static String valueOf(JsonObject record, int dataFieldId) {
        for (JsonObject set : Js.objects(Js.arr(record, "DataSet"))) {
            for (JsonObject v : Js.objects(Js.arr(set, "DataFieldData"))) {
                if (Js.integer(v, "DataFieldId", -1) == dataFieldId) return Js.str(v, "Value", "");
            }
        }
        return null;
    }

    private static List<Integer> numbers(String text) {
        List<Integer> list = new ArrayList<>();
        if (text == null) return list;
        for (String s : text.split("[^0-9]+")) if (!s.isEmpty()) list.add(Js.toInt(s, -1));
        return list;
    }

    private boolean matches(JsonObject record, JsonObject criteriaItem, double[] here, JsonObject user) {
        JsonObject criteria = Js.child(criteriaItem, "Criteria");
        if (Js.integer(record, "CompanyId", -1) != companyId(user)) return false;
        if (Js.toInt(Js.str(criteriaItem, "FunctionType", "-1"), -1) != Js.integer(record, "FunctionType", -2)) return false;
        int function = Js.toInt(Js.str(criteriaItem, "Function", "0"), 0);
        if (function > 0 && function != Js.integer(record, "FunctionId", -1)) return false;
        List<Integer> statuses = numbers(Js.str(criteria, "Statuses", ""));
        if (!statuses.isEmpty() && !statuses.contains(Js.integer(record, "Status", CREATED))) return false;
        LocalDateTime saved = Store.time(record, "SavedDate");
        if (saved == null) saved = Store.time(record, "ModifiedDate");
        int range = Js.integer(criteria, "DateRange", 0);
        if (range > 0) {
            if (saved == null || saved.isBefore(LocalDateTime.now(ZoneOffset.UTC).minusWeeks(range))) return false;
        } else {
            LocalDateTime from = Js.date(Js.str(criteria, "FromDate", null));
            LocalDateTime to = Js.date(Js.str(criteria, "ToDate", null));
            if (from != null && (saved == null || saved.isBefore(from))) return false;
            if (to != null && (saved == null || saved.isAfter(to.plusDays(1)))) return false;
        }
        double[] pos = position(record);
        if (pos == null) return false;
        int radius = Js.integer(criteria, "SearchRadius", 0);
        if (radius > 0 && here != null && distanceKm(here[0], here[1], pos[0], pos[1]) > radius) return false;
        for (JsonObject f : Js.objects(Js.arr(criteria, "FieldData"))) {
            String wanted = Js.str(f, "Value", "");
            if (wanted.isBlank()) continue;
            String actual = valueOf(record, Js.integer(f, "DataFieldId", -1));
            if (actual == null || !actual.toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT))) return false;
        }
        return true;
    }

    private JsonObject mapInfo(JsonObject record) {
        JsonObject function = store.function(Js.integer(record, "FunctionId", 0));
        String funcName = Js.str(function, "Name", "");
        JsonArray text = new JsonArray();
        JsonArray images = new JsonArray();
        for (JsonObject set : Js.objects(Js.arr(record, "DataSet"))) {
            for (JsonObject v : Js.objects(Js.arr(set, "DataFieldData"))) {
                String value = Js.str(v, "Value", "");
                if (value.isEmpty()) continue;
                JsonObject field = store.dataField(Js.integer(v, "DataFieldId", 0));
                String title = Js.str(field, "Title", "");
                int type = Js.integer(v, "DataFieldTypeId", 0);
                if (type == 6) {
                    JsonArray names = new JsonArray();
                    for (String n : value.split(",")) if (!n.isBlank()) names.add(n.trim());
                    images.add(Js.obj("Title", title, "Images", names));
                } else if (type == 1 || type == 2 || type == 4 || type == 7 || type == 16 || type == 19) {
                    text.add(title + ": " + value);
                }
            }
        }
        String title = isWorkOrder(record) ? Js.str(record, "Title", funcName)
                : funcName + " " + Js.str(record, "SavedDate", "").replace('T', ' ').replaceAll("\\.\\d+$", "");
        return Js.obj("Title", title, "FuncName", funcName, "Text", text.toString(), "ImageInfo", images);
    }

    private Reply mapSearch(Request r) {
        JsonObject b = body(r);
        JsonObject user = auth(Js.str(b, "Key", null));
        double[] here = null;
        String[] c = Js.str(b, "Coordinate", "").split(",");
        if (c.length >= 2) here = new double[]{Js.toDouble(c[0], 0), Js.toDouble(c[1], 0)};
        JsonArray result = new JsonArray();
        for (JsonObject criteriaItem : Js.objects(Js.arr(b, "CriteriaList"))) {
            for (JsonObject record : store.allFunctionData()) {
                if (!matches(record, criteriaItem, here, user)) continue;
                double[] pos = position(record);
                result.add(Js.obj(
                        "LookupId", Js.toInt(Js.str(criteriaItem, "Id", "0"), 0),
                        "DataGuid", Js.str(record, "Guid", Js.str(record, "UniqueId", "")),
                        "DataId", Js.integer(record, "Id", 0),
                        "CompanyId", Js.integer(record, "CompanyId", 0),
                        "User", Js.str(record, "User", Js.str(store.user(Js.integer(record, "CreatedUserId", 0)), "FullName", "")),
                        "SavedDate", Js.str(record, "SavedDate", Js.str(record, "ModifiedDate", "")),
                        "Function", Js.integer(record, "FunctionId", 0),
                        "FunctionType", Js.integer(record, "FunctionType", 0),
                        "Lat", pos[0], "Lon", pos[1],
                        "Status", Js.integer(record, "Status", CREATED),
                        "MapInfo", mapInfo(record)));
            }
        }
        return ok(result);
    }

    // ================================================================ road objects (NVDB)

    private static int leadingInt(String s, int def) {
        if (s == null) return def;
        String digits = s.trim().replaceFirst("^([0-9]+).*$", "$1");
        return Js.toInt(digits, def);
    }

    private List<JsonObject> nvdbNear(double lat, double lon, int meters, int typeId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : Js.objects(Js.arr(store.nvdb, "Objects"))) {
            if (typeId > 0 && Js.integer(o, "TypeId", -1) != typeId) continue;
            if (distanceKm(lat, lon, Js.dbl(o, "Lat", 0), Js.dbl(o, "Lon", 0)) * 1000 <= meters) list.add(o);
        }
        return list;
    }

    private Reply nvdbObjectTypes(Request r) {
        auth(r.q("key"));
        double lat = Js.toDouble(r.q("lat"), Double.NaN), lon = Js.toDouble(r.q("lon"), Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon)) return failed("lat/lon missing");
        int meters = leadingInt(r.q("distanceInMeters"), 100);
        JsonArray list = new JsonArray();
        for (JsonObject type : Js.objects(Js.arr(store.nvdb, "ObjectTypes"))) {
            int id = Js.integer(type, "Id", 0);
            if (nvdbNear(lat, lon, meters, id).isEmpty()) continue;
            String url = String.format(Locale.ROOT, "nvdbobject/objects?type=%d&lat=%.6f&lon=%.6f&distance=%d", id, lat, lon, meters);
            list.add(Js.obj("Id", id, "Name", Js.str(type, "Name", ""), "Url", url));
        }
        return ok(list);
    }

    private Reply nvdbObjects(Request r) {
        auth(r.q("key"));
        String url = r.q("url");
        if (url == null || !url.contains("?")) return failed("url missing");
        Request inner = new Request("GET", url.substring(0, url.indexOf('?')), url.substring(url.indexOf('?') + 1), new byte[0], null);
        double lat = Js.toDouble(inner.q("lat"), 0), lon = Js.toDouble(inner.q("lon"), 0);
        JsonArray list = new JsonArray();
        for (JsonObject o : nvdbNear(lat, lon, inner.qInt("distance", 100), inner.qInt("type", -1))) {
            JsonArray attrs = new JsonArray();
            int id = Js.integer(o, "Id", 0);
            attrs.add(Js.obj("Identifier", "Id", "Name", "Id", "Value", String.valueOf(id)));
            attrs.add(Js.obj("Identifier", "Url", "Name", "Url", "Value", "nvdbobject/object/" + id));
            attrs.add(Js.obj("Identifier", "Name", "Name", "Navn", "Value", Js.str(o, "Name", "")));
            for (Map.Entry<String, JsonElement> p : Js.child(o, "Properties").entrySet()) {
                attrs.add(Js.obj("Identifier", p.getKey(), "Name", p.getKey(), "Value", p.getValue().isJsonNull() ? null : p.getValue().getAsString()));
            }
            list.add(attrs);
        }
        return ok(list);
    }

    // ================================================================ prices

    private Reply price(Request r) {
        auth(r.q("key"));
        JsonObject b = body(r);
        int formId = Js.integer(b, "FormId", -1);
        String item = Js.str(b, "ObjectItem", "");
        double amount = Js.toDouble(Js.str(b, "Amount", "0"), 0);
        JsonObject best = null;
        for (JsonObject p : Js.objects(Js.arr(store.prices, "Prices"))) {
            if (Js.integer(p, "FormId", -2) != formId) continue;
            String forItem = Js.str(p, "ObjectItem", "");
            if (!forItem.isEmpty() && !item.toLowerCase(Locale.ROOT).contains(forItem.toLowerCase(Locale.ROOT))) continue;
            if (best == null || (!forItem.isEmpty() && Js.str(best, "ObjectItem", "").isEmpty())) best = p;
        }
        if (best == null) return failed("No price for form " + formId);
        double quantity = amount > 0 ? amount : 1;
        double total = Js.dbl(best, "BasePrice", 0) + Js.dbl(best, "UnitPrice", 0) * quantity;
        return ok(Math.round(total * 100) / 100.0);
    }

    // ================================================================ road database

    /** Counties from "3,46": each is a County _id or Number of the metadata; answered as county numbers. */
    private List<Integer> counties(String text) {
        List<Integer> list = new ArrayList<>();
        for (int n : numbers(text)) {
            for (JsonObject c : store.metadataRows("County")) {
                if (Js.integer(c, "_id", -1) == n || Js.integer(c, "Number", -1) == n) {
                    int number = Js.integer(c, "Number", n);
                    if (!list.contains(number)) list.add(number);
                }
            }
        }
        return list;
    }

    private Reply roadDbDownloadUrl(Request r) {
        JsonObject user = auth(r.q("key"));
        List<Integer> counties = counties(r.q("counties"));
        if (counties.isEmpty()) return ok(Js.obj("Status", false, "DownloadUrl", ""));
        synchronized (store) {
            store.roadCounties.put(userId(user), counties);
        }
        StringBuilder list = new StringBuilder();
        for (int n : counties) list.append(list.length() > 0 ? "," : "").append(n);
        return ok(Js.obj("Status", true, "DownloadUrl", "county/DownloadRoadMapDatabaseV2?counties=" + list));
    }

    private Reply roadDbFile(Request r) throws IOException, java.sql.SQLException {
        JsonObject user = authFile(r.q("key"));
        List<Integer> counties = counties(r.q("counties"));
        if (counties.isEmpty()) return new Reply(404, "text/plain", "no counties".getBytes(StandardCharsets.UTF_8), null);
        byte[] db = Downloads.roadDb(store, counties);
        synchronized (store) {
            store.roadCounties.put(userId(user), counties);
            store.roadVersion.put(userId(user), Downloads.roadDbVersion(store));
        }
        return file(db, "application/x-sqlite3", "roaddb.sqlite");
    }

    private List<JsonObject> pendingRoadUpdates(JsonObject user) {
        synchronized (store) {
            List<Integer> counties = store.roadCounties.getOrDefault(userId(user), List.of());
            return Downloads.roadUpdates(store, counties, store.roadVersion.getOrDefault(userId(user), 0));
        }
    }

    private Reply roadDbHasUpdates(Request r) {
        JsonObject user = auth(r.q("key"));
        return ok(!pendingRoadUpdates(user).isEmpty());
    }

    private Reply roadDbUpdateFile(Request r) throws IOException {
        JsonObject user = authFile(r.q("key"));
        List<JsonObject> updates = pendingRoadUpdates(user);
        int version = 0;
        for (JsonObject u : updates) version = Math.max(version, Js.integer(u, "Version", 0));
        synchronized (store) {
            if (version > 0) store.pendingRoadVersion.put(userId(user), version);
        }
        return file(Downloads.roadUpdateZip(updates), "application/zip", "nvdbupdates.zip");
    }

    private Reply roadDbUpdateCompleted(Request r) {
        JsonObject user = auth(r.q("key"));
        synchronized (store) {
            Integer pending = store.pendingRoadVersion.remove(userId(user));
            if (pending == null) return ok(false);
            store.roadVersion.put(userId(user), Math.max(pending, store.roadVersion.getOrDefault(userId(user), 0)));
        }
        return ok(true);
    }

    // ================================================================ vehicles

    private List<JsonObject> companyRows(String list, JsonObject user) {
        return rowsFor(Js.objects(Js.arr(store.vehicles, list)), user);
    }

    private Reply vehicleData(Request r) {
        JsonObject user = auth(r.q("key"));
        if (r.qInt("companyId", companyId(user)) != companyId(user)) return failed("Wrong company");
        JsonArray vehicles = new JsonArray();
        for (JsonObject v : companyRows("Vehicles", user)) vehicles.add(Js.obj("Id", Js.integer(v, "Id", 0), "Description", Js.str(v, "Description", "")));
        JsonArray statuses = new JsonArray();
        for (JsonObject s : Js.objects(Js.arr(store.vehicles, "CarStatuses"))) statuses.add(Js.obj("Id", Js.integer(s, "Id", 0), "Description", Js.str(s, "Description", "")));
        JsonArray projects = new JsonArray();
        for (JsonObject p : rowsFor(Js.objects(Js.arr(store.projects, "Projects")), user)) projects.add(Js.obj("Id", Js.integer(p, "Id", 0), "Description", Js.str(p, "Title", "")));
        return ok(Js.obj("VehicleData", vehicles, "StatusData", statuses, "ProjectData", projects));
    }

    private JsonObject vehicle(JsonObject user, int vehicleId) {
        for (JsonObject v : companyRows("Vehicles", user)) if (Js.integer(v, "Id", -1) == vehicleId) return v;
        return null;
    }

    private static JsonObject carLogin(int status, int loginId, String userName) {
        return Js.obj("Status", status, "VehicleLoginId", loginId, "LoggedUserName", userName);
    }

    private Reply vehicleLogin(Request r) {
        JsonObject user = auth(r.q("key"));
        int loginType = r.qInt("loginType", 0);
        boolean mobile = loginType == 3;
        int vehicleId = r.qInt("vehicleId", 0);
        boolean driver = "true".equalsIgnoreCase(r.q("isDriver"));
        boolean kickOff = "true".equalsIgnoreCase(r.q("isKickOff"));
        if (!mobile && vehicle(user, vehicleId) == null) return ok(carLogin(0, 0, ""));
        synchronized (store) {
            int status = 1;
            // a driver takes a vehicle that has another user's driver only when kicking that user off
            for (JsonObject l : store.activeVehicleLogins()) {
                if (!mobile && driver && !kickOff && Js.integer(l, "UserId", -1) != userId(user)
                        && Js.bool(l, "IsDriver", false) && Js.integer(l, "VehicleId", -1) == vehicleId) {
                    JsonObject other = store.user(Js.integer(l, "UserId", -1));
                    return ok(carLogin(3, 0, Js.str(other, "FullName", "")));
                }
            }
            for (JsonObject l : store.activeVehicleLogins()) {
                if (Js.integer(l, "UserId", -1) == userId(user)) {
                    // a user holds one vehicle login at a time
                    l.addProperty("Active", false);
                    l.addProperty("LogOffDate", Js.now());
                } else if (!mobile && driver && Js.bool(l, "IsDriver", false) && Js.integer(l, "VehicleId", -1) == vehicleId) {
                    l.addProperty("Active", false);
                    l.addProperty("LogOffDate", Js.now());
                    l.addProperty("KickedOffBy", userId(user));
                    status = 2;
                }
            }
            int loginId = store.nextId();
            JsonObject login = Js.obj("VehicleLoginId", loginId, "UserId", userId(user), "CompanyId", companyId(user),
                    "VehicleId", mobile ? 0 : vehicleId, "IsDriver", !mobile && driver, "LoginType", loginType,
                    "ProjectId", r.q("projectId"), "StatusId", driver ? 1 : 9000, "Active", true,
                    "LoginDate", Js.now(), "Position", r.q("position"), "PositionDate", r.q("positionDate"));
            store.vehicleLogins.add(login);
            return ok(carLogin(status, loginId, Js.str(user, "FullName", "")));
        }
    }

    /** The caller's active login with this id, or null. */
    private JsonObject ownLogin(JsonObject user, int vehicleLoginId) {
        JsonObject l = store.vehicleLogin(vehicleLoginId);
        return l != null && Js.bool(l, "Active", false) && Js.integer(l, "UserId", -1) == userId(user) ? l : null;
    }

    private Reply vehicleStatus(Request r) {
        JsonObject user = auth(r.q("key"));
        synchronized (store) {
            JsonObject l = ownLogin(user, r.qInt("vehicleLoginId", -1));
            if (l == null) return ok(Js.obj("Status", 0));
            l.addProperty("StatusId", r.qInt("statusId", 0));
            l.addProperty("StatusDate", Js.now());
        }
        return ok(Js.obj("Status", 1));
    }

    private Reply vehicleLogOff(Request r) {
        JsonObject user = auth(r.q("key"));
        synchronized (store) {
            JsonObject l = ownLogin(user, r.qInt("vehicleLoginId", -1));
            if (l == null) return ok(Js.obj("Status", 0));
            l.addProperty("Active", false);
            l.addProperty("LogOffDate", Js.now());
        }
        return ok(Js.obj("Status", 1));
    }

    private Reply vehiclePosition(Request r) {
        JsonObject user = auth(r.q("key"));
        synchronized (store) {
            JsonObject l = ownLogin(user, r.qInt("vehicleLoginId", -1));
            if (l == null) return ok(Js.obj("Status", 0));
            l.addProperty("Position", r.q("position"));
            l.addProperty("PositionDate", r.q("positionDate"));
        }
        return ok(Js.obj("Status", 1));
    }

    /** Closest vehicle with a known position (a logged-in vehicle's last position, else its seed position). */
    private Reply closestVehicle(Request r) {
        JsonObject user = auth(r.q("key"));
        double lat = Js.toDouble(r.q("lat"), Double.NaN), lon = Js.toDouble(r.q("lon"), Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon)) return failed("lat/lon missing");
        JsonObject best = null;
        double bestKm = Double.MAX_VALUE;
        synchronized (store) {
            for (JsonObject v : companyRows("Vehicles", user)) {
                double vLat = Js.dbl(v, "Latitude", Double.NaN), vLon = Js.dbl(v, "Longitude", Double.NaN);
                for (JsonObject l : store.activeVehicleLogins()) {
                    if (Js.integer(l, "VehicleId", -1) != Js.integer(v, "Id", -2)) continue;
                    String[] p = Js.str(l, "Position", "").split(",");
                    if (p.length >= 2 && !Double.isNaN(Js.toDouble(p[0], Double.NaN))) {
                        vLat = Js.toDouble(p[0], vLat);
                        vLon = Js.toDouble(p[1], vLon);
                    }
                }
                if (Double.isNaN(vLat) || Double.isNaN(vLon)) continue;
                double km = distanceKm(lat, lon, vLat, vLon);
                if (km < bestKm) {
                    bestKm = km;
                    best = Js.obj("VehicleId", Js.integer(v, "Id", 0), "Latitude", vLat, "Longitude", vLon);
                }
            }
        }
        return ok(best == null ? Js.obj("VehicleId", null, "Latitude", null, "Longitude", null) : best);
    }

    // ================================================================ external data and worker activities

    private Reply externalList(Request r, String list) {
        JsonObject user = auth(r.q("key"));
        if (r.qInt("companyId", companyId(user)) != companyId(user)) return failed("Wrong company");
        JsonArray items = new JsonArray();
        for (JsonObject row : companyRows(list, user)) {
            switch (list) {
                case "Vehicles":
                    items.add(Js.obj("Id", Js.integer(row, "Id", 0), "Description", Js.str(row, "Description", "")));
                    break;
                case "Roder":
                    items.add(Js.obj("ID", Js.integer(row, "ID", 0), "Description", Js.str(row, "Description", "")));
                    break;
                default:
                    items.add(Js.obj("ID", Js.integer(row, "ID", 0), "Description", Js.str(row, "Description", ""),
                            "ShowAmount", Js.integer(row, "ShowAmount", 0)));
            }
        }
        return ok("Activities".equals(list) ? Js.obj("Status", 1, "Data", items) : Js.obj("Data", items));
    }

    private boolean vehicleInActivity(int vehicleId, int exceptUserId) {
        for (JsonObject w : store.activityWorks) {
            if (!Js.bool(w, "Completed", false) && Js.integer(w, "VehicleId", -1) == vehicleId && Js.integer(w, "UserId", -1) != exceptUserId) return true;
        }
        return false;
    }

    /** POST Activity/: ActivityType 0 start, 1 voice message (file part "data"), 2 stop. Answers {Data:{Status, ActivityWorkId}}. */
    private Reply activity(Request r) {
        if (!"POST".equals(r.method)) return json(405, envelope(2, null, "POST only"));
        JsonObject user = auth(r.partText("Key"));
        int type = Js.toInt(r.partText("ActivityType"), -1);
        int workId = Js.toInt(r.partText("ActivityWorkId"), 0);
        Request.Part voice = r.part("data");
        synchronized (store) {
            switch (type) {
                case 0: {
                    int activityId = Js.toInt(r.partText("ActivityId"), 0);
                    int vehicleId = Js.toInt(r.partText("ActivityVehicleId"), 0);
                    boolean knownActivity = false;
                    for (JsonObject a : companyRows("Activities", user)) knownActivity |= Js.integer(a, "ID", -1) == activityId;
                    if (!knownActivity) return ok(Js.obj("Status", 2, "ActivityWorkId", 0));
                    if (vehicleId > 0 && vehicleInActivity(vehicleId, userId(user))) return ok(Js.obj("Status", 3, "ActivityWorkId", 0));
                    for (JsonObject w : store.activityWorks) {
                        if (Js.integer(w, "UserId", -1) == userId(user) && !Js.bool(w, "Completed", false)) {
                            w.addProperty("Completed", true);
                            w.addProperty("StopDate", Js.now());
                        }
                    }
                    int id = store.nextId();
                    store.activityWorks.add(Js.obj("ActivityWorkId", id, "UserId", userId(user), "ActivityId", activityId,
                            "VehicleId", vehicleId, "RoderId", Js.toInt(r.partText("ActivityRoderId"), 0),
                            "StartDate", Js.now(), "Completed", false));
                    return ok(Js.obj("Status", 1, "ActivityWorkId", id));
                }
                case 1:
                case 2: {
                    JsonObject w = store.activityWork(workId);
                    if (w == null || Js.integer(w, "UserId", -1) != userId(user)) return ok(Js.obj("Status", 2, "ActivityWorkId", workId));
                    if (voice != null && voice.fileName != null) {
                        store.addUpload("voice", "activity-" + workId, voice.fileName, voice.content,
                                Js.obj("ActivityWorkId", workId, "audioUrl", r.partText("audioUrl")), userId(user));
                    } else if (type == 1) {
                        return ok(Js.obj("Status", 2, "ActivityWorkId", workId));
                    }
                    if (type == 2) {
                        if (Js.bool(w, "Completed", false)) return ok(Js.obj("Status", 2, "ActivityWorkId", workId));
                        w.addProperty("Completed", true);
                        w.addProperty("StopDate", Js.now());
                        w.addProperty("Amount", Js.toDouble(r.partText("ActivityAmount"), 0));
                        w.addProperty("IsEverythingOk", "true".equalsIgnoreCase(r.partText("IsEverythingOk")));
                    }
                    return ok(Js.obj("Status", 1, "ActivityWorkId", workId));
                }
                default:
                    return ok(Js.obj("Status", 2, "ActivityWorkId", 0));
            }
        }
    }

    private Reply checkVehicle(Request r) {
        JsonObject user = auth(r.q("key"));
        synchronized (store) {
            return ok(vehicleInActivity(r.qInt("vehicleId", -1), userId(user)));
        }
    }

    private Reply checkActivityCompleted(Request r) {
        auth(r.q("key"));
        synchronized (store) {
            JsonObject w = store.activityWork(r.qInt("activityWorkId", -1));
            return w == null ? failed("Unknown activity work") : ok(Js.bool(w, "Completed", false));
        }
    }

    // ================================================================ push messages

    private Reply acknowledgeMessage(Request r) {
        JsonObject b = body(r);
        JsonObject user = auth(Js.str(b, "Key", null));
        synchronized (store) {
            store.acknowledgedMessages.add(Js.obj("MessageId", Js.str(b, "MessageId", null), "UserId", userId(user), "Date", Js.now()));
        }
        return ok(true);
    }
}
