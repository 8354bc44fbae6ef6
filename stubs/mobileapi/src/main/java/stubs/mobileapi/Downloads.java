// MobileApi stub (stubs/mobileapi): builds the files the app downloads, from the stub's store: the
// metadata zip that SystemSync unpacks, the object-database zip (ObjectDb.sqlite + Version.json),
// the road database (RoadSegments + Locations) and the road-update zip of SQL statements.
package stubs.mobileapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Downloads {
    private Downloads() {
    }

    /** Opens a SQLite file through the driver itself: DriverManager only offers drivers of the caller's class loader. */
    private static Connection sqlite(Path file) throws SQLException {
        return new org.sqlite.JDBC().connect("jdbc:sqlite:" + file, new java.util.Properties());
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * Sync tables as SystemSync/PermissionSync apply them: for each table a clear (Qtype 4) then one
     * insert (Qtype 1) per row, so the device ends up with exactly these rows.
     */
    static JsonArray fullTables(Map<String, List<JsonObject>> tables) {
        JsonArray data = new JsonArray();
        for (Map.Entry<String, List<JsonObject>> t : tables.entrySet()) {
            JsonArray tableData = new JsonArray();
            tableData.add(Js.obj("Qtype", 4, "RowData", null));
            for (JsonObject row : t.getValue()) tableData.add(Js.obj("Qtype", 1, "RowData", row));
            data.add(Js.obj("Table", t.getKey(), "TableData", tableData));
        }
        return data;
    }

    // ------------------------------------------------------------ object database

    private static final String[] ODB_META = {"ObjectCategory", "ObjectType", "ObjectDatabaseDropdown", "ObjectCustomListItem"};

    static byte[] objectDbZip(Store store) throws IOException, SQLException {
        Map<String, List<JsonObject>> tables = store.odbSnapshot();
        JsonObject database = Js.child(store.objectDb, "Database");
        Path tmp = Files.createTempFile("ObjectDb", ".sqlite");
        try {
            Files.deleteIfExists(tmp);
            try (Connection c = sqlite(tmp)) {
                try (Statement s = c.createStatement()) {
                    s.execute("CREATE TABLE ObjectDatabase (Id INTEGER PRIMARY KEY, DatabaseSystemName TEXT, Name TEXT)");
                    s.execute("CREATE TABLE ObjectCategory (Id INTEGER PRIMARY KEY, Name TEXT, Description TEXT, MasterIconPackName TEXT, IsDeleted INTEGER DEFAULT 0, ObjectDatabaseId INTEGER)");
                    s.execute("CREATE TABLE ObjectType (Id INTEGER PRIMARY KEY, ObjectCategoryId INTEGER, Name TEXT, Description TEXT, IsDeleted INTEGER DEFAULT 0, ColumnSpec TEXT, ObjectTypeSystemName TEXT)");
                    s.execute("CREATE TABLE ObjectDatabaseDropdown (Id INTEGER PRIMARY KEY, CompanyId INTEGER, Description TEXT, Name TEXT, DisplayName TEXT)");
                    s.execute("CREATE TABLE ObjectCustomListItem (Id INTEGER PRIMARY KEY, ObjectDatabaseDropdownId INTEGER, Description TEXT, Name TEXT)");
                }
                insertRow(c, "ObjectDatabase", Js.obj("Id", Js.integer(database, "Id", 1),
                        "DatabaseSystemName", Js.str(database, "DatabaseSystemName", "ODB"),
                        "Name", Js.str(database, "Name", "")), null);
                for (String meta : ODB_META) {
                    for (JsonObject row : tables.getOrDefault(meta, List.of())) {
                        JsonObject r = row.deepCopy();
                        if (r.has("ColumnSpec")) r.addProperty("ColumnSpec", r.get("ColumnSpec").toString());
                        insertRow(c, meta, r, null);
                    }
                }
                // one table per object type, named "<DatabaseSystemName>_<ObjectTypeSystemName>"
                String prefix = Js.str(database, "DatabaseSystemName", "ODB") + "_";
                for (JsonObject type : tables.getOrDefault("ObjectType", List.of())) {
                    String table = prefix + Js.str(type, "ObjectTypeSystemName", "");
                    JsonArray spec = Js.arr(type, "ColumnSpec");
                    Set<String> columns = new LinkedHashSet<>(List.of("Id", "SummaryText", "Icon", "IsDeleted"));
                    StringBuilder ddl = new StringBuilder("CREATE TABLE \"" + table + "\" (Id INTEGER PRIMARY KEY, SummaryText TEXT, Icon TEXT, IsDeleted INTEGER DEFAULT 0");
                    List<String> types = new ArrayList<>();
                    for (JsonObject col : Js.objects(spec)) {
                        String name = Js.str(col, "ColumnName", null);
                        if (name == null || !columns.add(name)) continue;
                        ddl.append(", \"").append(name).append("\" ").append(sqlType(Js.integer(col, "DataType", 0)));
                        types.add(name);
                    }
                    try (Statement s = c.createStatement()) {
                        s.execute(ddl.append(")").toString());
                    }
                    for (JsonObject row : tables.getOrDefault(table, List.of())) insertRow(c, table, row, columns);
                }
            }
            JsonObject version = Js.obj("MetaVersion", store.odbVersion("Meta"), "DataVersion", store.odbVersion("Data"));
            return zip(Map.of("ObjectDb.sqlite", Files.readAllBytes(tmp),
                    "Version.json", version.toString().getBytes(StandardCharsets.UTF_8)));
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    private static String sqlType(int dataType) {
        switch (dataType) {
            case 1: case 3: case 4: case 9: case 11: return "INTEGER";
            case 2: return "REAL";
            default: return "TEXT";
        }
    }

    /** Inserts the row's keys (only those in allowed, when given) as bound values. */
    private static void insertRow(Connection c, String table, JsonObject row, Set<String> allowed) throws SQLException {
        List<String> keys = new ArrayList<>();
        for (String k : row.keySet()) if (allowed == null || allowed.contains(k)) keys.add(k);
        if (keys.isEmpty()) return;
        StringBuilder sql = new StringBuilder("INSERT INTO \"" + table + "\" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            sql.append(i > 0 ? ", " : "").append('"').append(keys.get(i)).append('"');
            marks.append(i > 0 ? ", ?" : "?");
        }
        sql.append(") VALUES (").append(marks).append(")");
        try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
            for (int i = 0; i < keys.size(); i++) ps.setObject(i + 1, sqlValue(row.get(keys.get(i))));
            ps.executeUpdate();
        }
    }

    private static Object sqlValue(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive()) return e.toString();
        if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean() ? 1 : 0;
        if (e.getAsJsonPrimitive().isNumber()) {
            double d = e.getAsDouble();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) e.getAsLong() : (Object) d;
        }
        return e.getAsString();
    }

    // ------------------------------------------------------------ road database

    /** The update version that road-database files are built at (later updates are downloaded as update zips). */
    static int roadDbVersion(Store store) {
        return Js.integer(store.roadMap, "DatabaseVersion", roadUpdateVersion(store));
    }

    /** Builds roaddb.sqlite for the counties, with the road updates up to roadDbVersion applied. */
    static byte[] roadDb(Store store, List<Integer> counties) throws IOException, SQLException {
        Path tmp = Files.createTempFile("roaddb", ".sqlite");
        try {
            Files.deleteIfExists(tmp);
            try (Connection c = sqlite(tmp)) {
                try (Statement s = c.createStatement()) {
                    s.execute("CREATE TABLE RoadSegments (Id INTEGER PRIMARY KEY, CountyNumber INTEGER, Kategori TEXT, Nummer INTEGER, Fase TEXT, "
                            + "StrekningNummer INTEGER, StrekningDelnummer INTEGER, StrekningMeter INTEGER, SideanleggDelnummer INTEGER, KryssDelnummer INTEGER)");
                    s.execute("CREATE TABLE Locations (Id INTEGER PRIMARY KEY AUTOINCREMENT, RoadSegmentId INTEGER, Latitude REAL, Longitude REAL, MeterValue REAL)");
                    s.execute("CREATE INDEX Locations_LatLon ON Locations (Latitude, Longitude)");
                }
                for (JsonObject seg : roadSegments(store, counties)) {
                    JsonObject row = seg.deepCopy();
                    row.remove("Points");
                    insertRow(c, "RoadSegments", row, null);
                    for (JsonElement p : Js.arr(seg, "Points")) {
                        JsonArray pt = p.getAsJsonArray();
                        insertRow(c, "Locations", Js.obj("RoadSegmentId", Js.integer(seg, "Id", 0),
                                "Latitude", pt.get(0).getAsDouble(), "Longitude", pt.get(1).getAsDouble(),
                                "MeterValue", pt.get(2).getAsDouble()), null);
                    }
                }
                for (JsonObject update : roadUpdates(store, counties, 0)) {
                    if (Js.integer(update, "Version", 0) > roadDbVersion(store)) continue;
                    for (JsonObject loc : Js.objects(Js.arr(update, "Locations"))) insertRow(c, "Locations", loc, null);
                }
            }
            return Files.readAllBytes(tmp);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    static List<JsonObject> roadSegments(Store store, List<Integer> counties) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject seg : Js.objects(Js.arr(store.roadMap, "RoadSegments"))) {
            if (counties.contains(Js.integer(seg, "CountyNumber", -1))) list.add(seg);
        }
        return list;
    }

    static List<JsonObject> roadUpdates(Store store, List<Integer> counties, int afterVersion) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject u : Js.objects(Js.arr(store.roadMap, "Updates"))) {
            if (Js.integer(u, "Version", 0) > afterVersion && counties.contains(Js.integer(u, "CountyNumber", -1))) list.add(u);
        }
        return list;
    }

    static int roadUpdateVersion(Store store) {
        int v = 0;
        for (JsonObject u : Js.objects(Js.arr(store.roadMap, "Updates"))) v = Math.max(v, Js.integer(u, "Version", 0));
        return v;
    }

    /** The update zip: one entry of SQL statements separated by ';' (SqliteRoadDatabase.updateDB). */
    static byte[] roadUpdateZip(List<JsonObject> updates) throws IOException {
        StringBuilder sql = new StringBuilder();
        for (JsonObject u : updates) {
            for (JsonObject loc : Js.objects(Js.arr(u, "Locations"))) {
                sql.append(String.format(Locale.ROOT,
                        "INSERT INTO Locations (RoadSegmentId, Latitude, Longitude, MeterValue) VALUES (%d, %.7f, %.7f, %.1f);\n",
                        Js.integer(loc, "RoadSegmentId", 0), Js.dbl(loc, "Latitude", 0), Js.dbl(loc, "Longitude", 0),
                        Js.dbl(loc, "MeterValue", 0)));
            }
        }
        return zip(Map.of("nvdbupdates.sql", sql.toString().getBytes(StandardCharsets.UTF_8)));
    }
}
