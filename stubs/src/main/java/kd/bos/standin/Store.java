// Stand-in for the kd.bos platform: the one in-memory H2 database that holds every table of the metadata.
package kd.bos.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * Tables follow the metadata: main table pk "fid" (or the file's "pk"), a field x is column fx, a ref x is fxid
 * (0 when empty), a boolean is char(1) '1'/'0'; entry rows have fentryid, fseq and the parent's id in fid (or the
 * entry's "parent"); a mulref x is the link table TABLE_X (fpkid, fid, fbasedataid); an entity with a createorg
 * field has TABLE_U (fdataid, fuseorgid). Defs sharing a table share its columns. Other keys of a file read here:
 * "appId", "dbRoute", "names" (display names of fields) and "unique" (lists of fields whose values a save keeps
 * unique). Every route and every transaction use the one connection.
 */
public final class Store {
    private static final String URL = "jdbc:h2:mem:bdmaster;DB_CLOSE_DELAY=-1";
    private static final Map<String, MainEntityType> TYPES = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private static Connection conn;

    private Store() {
    }

    public static synchronized Connection connection() {
        try {
            if (conn == null || conn.isClosed()) {
                conn = DriverManager.getConnection(URL);
            }
            return conn;
        } catch (SQLException e) {
            throw new KDException("store not reachable: " + e.getMessage());
        }
    }

    /** Drops everything and creates the tables of every metadata file again, empty. */
    public static synchronized void boot() {
        Map<String, Map<String, String>> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Meta.Def def : Meta.defs()) {
            if (def.table == null) {
                continue;
            }
            String pk = def.raw.containsKey("pk") ? def.raw.getString("pk") : "fid";
            columns(tables, def.table, pk, null, def.fields);
            if (def.fields.containsKey("createorg")) {
                table(tables, def.table + "_U").put("fdataid", "BIGINT");
                table(tables, def.table + "_U").put("fuseorgid", "BIGINT");
            }
            def.entries.values().forEach(e -> columns(tables, e.table, "fentryid", e.parent, e.fields));
        }
        StringBuilder ddl = new StringBuilder("DROP ALL OBJECTS;CREATE SEQUENCE SEQ_ID START WITH 10000000000;");
        ddl.append("CREATE TABLE T_META_ENTITYDESIGN (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100));");
        tables.forEach((table, cols) -> {
            ddl.append("CREATE TABLE ").append(table).append(" (");
            cols.forEach((col, type) -> ddl.append(col).append(' ').append(type).append(", "));
            ddl.setLength(ddl.length() - 2);
            ddl.append(");");
        });
        TX.reset();
        exec(ddl.toString());
        for (Meta.Def def : Meta.defs()) {
            exec("INSERT INTO T_META_ENTITYDESIGN VALUES (?, ?)", String.valueOf(nextId()), def.number);
        }
    }

    private static Map<String, String> table(Map<String, Map<String, String>> tables, String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    private static void columns(Map<String, Map<String, String>> tables, String name, String pk, String parent,
            Map<String, String> fields) {
        Map<String, String> cols = table(tables, name);
        cols.putIfAbsent(pk, "BIGINT PRIMARY KEY");
        if (parent != null) {
            cols.putIfAbsent(parent, "BIGINT");
            cols.putIfAbsent("fseq", "INT DEFAULT 0");
        }
        fields.forEach((field, type) -> {
            if ("mulref".equals(Meta.kind(type))) {
                Map<String, String> link = table(tables, name + "_" + field);
                link.put("fpkid", "BIGINT PRIMARY KEY");
                link.put("fid", "BIGINT");
                link.put("fbasedataid", "BIGINT DEFAULT 0");
            } else {
                cols.putIfAbsent(Meta.column(field, type), sqlType(type));
            }
        });
    }

    private static String sqlType(String type) {
        if (Meta.isRef(type)) {
            return "BIGINT DEFAULT 0";
        }
        switch (Meta.kind(type)) {
            case "long":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(28, 10) DEFAULT 0";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            case "date":
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }

    /** The next id of the one sequence (DB.genGlobalLongId). */
    public static long nextId() {
        return (Long) rows("SELECT NEXT VALUE FOR SEQ_ID ID").get(0).get("id");
    }

    // ---------------------------------------------------------------- SQL

    public static PreparedStatement prepare(String sql, List<?> params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            ps.setObject(i + 1, v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v);
        }
        return ps;
    }

    /** Runs a statement (or several separated by ';' when there are no parameters); returns the update count. */
    public static int exec(String sql, Object... params) {
        try {
            if (params.length == 0) {
                try (java.sql.Statement st = connection().createStatement()) {
                    st.execute(sql);
                    return st.getUpdateCount();
                }
            }
            try (PreparedStatement ps = prepare(sql, Arrays.asList(params))) {
                return ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage() + " [" + sql + "]");
        }
    }

    /** The rows of a query, each a map of column label to value read without regard to case. */
    public static List<Map<String, Object>> rows(String sql, Object... params) {
        return rows(sql, Arrays.asList(params));
    }

    public static List<Map<String, Object>> rows(String sql, List<?> params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new KDException(e.getMessage() + " [" + sql + "]");
        }
    }

    /** A data set over rows of a raw query. */
    public static DataSet dataSet(String sql, List<?> params) {
        return new Rows(rows(sql, params));
    }

    // ---------------------------------------------------------------- types

    /** The type of an entity with fields or entries, built from its file once; null when there is none. */
    public static synchronized MainEntityType type(String entity) {
        if (entity == null) {
            return null;
        }
        if (!TYPES.containsKey(entity)) {
            Meta.Def def = Meta.def(entity);
            TYPES.put(entity, def == null || def.fields.isEmpty() && def.entries.isEmpty() ? null : build(def));
        }
        return TYPES.get(entity);
    }

    /** The type of an entity, or an error when the metadata has none. */
    public static MainEntityType typeOf(String entity) {
        MainEntityType type = type(entity);
        if (type == null) {
            throw new KDException("no entity metadata: " + entity);
        }
        return type;
    }

    private static MainEntityType build(Meta.Def def) {
        BillEntityType type = new BillEntityType(def.number);
        TYPES.put(def.number, type);
        type.setAlias(def.table);
        type.setAppId(def.raw.getString("appId"));
        if (def.raw.containsKey("dbRoute")) {
            type.setDBRouteKey(def.raw.getString("dbRoute"));
        }
        JSONObject names = def.raw.containsKey("names") ? def.raw.getJSONObject("names") : new JSONObject();
        addFields(type, def.raw.containsKey("pk") ? def.raw.getString("pk") : "fid", def.fields, names);
        def.entries.forEach((key, entry) -> {
            DynamicObjectType rowType = new DynamicObjectType(key);
            rowType.setAlias(def.table == null ? null : entry.table);
            rowType.setParentColumn(entry.parent);
            addFields(rowType, "fentryid", entry.fields, names);
            rowType.addProperty(new DynamicProperty("seq", "seq", rowType.getAlias() == null ? null : "fseq"));
            EntryProp prop = new EntryProp(key);
            prop.setItemType(rowType);
            prop.setDisplayName(new LocaleString(names.containsKey(key) ? names.getString(key) : key));
            type.addProperty(prop);
        });
        return type;
    }

    private static void addFields(DynamicObjectType type, String pk, Map<String, String> fields, JSONObject names) {
        boolean stored = type.getAlias() != null;
        type.addProperty(new DynamicProperty("id", "pk", stored ? pk : null));
        fields.forEach((field, fieldType) -> {
            String column = stored ? Meta.column(field, fieldType) : null;
            DynamicProperty prop;
            switch (Meta.kind(fieldType)) {
                case "mulref":
                    prop = new MulBasedataProp(field, fieldType, null);
                    DynamicObjectType link = new DynamicObjectType(field);
                    link.setAlias(stored ? type.getAlias() + "_" + field : null);
                    link.setParentColumn("fid");
                    link.addProperty(new DynamicProperty("id", "pk", stored ? "fpkid" : null));
                    link.addProperty(new BasedataProp("fbasedataid", "ref:" + Meta.argument(fieldType),
                            stored ? "fbasedataid" : null));
                    prop.setItemType(link);
                    break;
                case "ref":
                    prop = new BasedataProp(field, fieldType, column);
                    break;
                case "group":
                    prop = new GroupProp(field, fieldType, column);
                    break;
                case "parent":
                    prop = new ParentBasedataProp(field, fieldType, column);
                    break;
                default:
                    prop = new DynamicProperty(field, fieldType, column);
            }
            prop.setDisplayName(new LocaleString(names.containsKey(field) ? names.getString(field) : field));
            type.addProperty(prop);
        });
    }

    private static List<DynamicProperty> props(DynamicObjectType type) {
        List<DynamicProperty> props = new ArrayList<>();
        type.getProperties().forEach(p -> props.add((DynamicProperty) p));
        return props;
    }

    private static boolean isRows(DynamicProperty p) {
        return "entry".equals(p.getKind()) || "mulref".equals(p.getKind());
    }

    // ---------------------------------------------------------------- loading

    /** A reference to the stored object of the entity with this id; its fields load when first read. */
    public static DynamicObject ref(String entity, long id) {
        return new DynamicObject(typeOf(entity), id);
    }

    /** Loads the fields, entries and link rows of a reference (called by DynamicObject on first read). */
    public static void fill(DynamicObject ref) {
        DynamicObjectType type = ref.getDataEntityType();
        List<Object[]> found = load(type, type.getPrimaryKey().getColumn(), List.of(ref.getPkValue()));
        if (!found.isEmpty()) {
            DynamicObject row = (DynamicObject) found.get(0)[1];
            props(type).forEach(p -> ref.set(p, row.get(p)));
        }
    }

    /** Whole objects of the entity by id, in the order of their ids; ids not stored are left out. */
    public static List<DynamicObject> load(String entity, Collection<?> ids) {
        MainEntityType type = typeOf(entity);
        List<DynamicObject> objects = new ArrayList<>();
        load(type, type.getPrimaryKey().getColumn(), ids).forEach(pair -> objects.add((DynamicObject) pair[1]));
        return objects;
    }

    /** Rows of the type whose column is one of the keys, as {key, row}, with their entry and link rows. */
    private static List<Object[]> load(DynamicObjectType type, String column, Collection<?> keys) {
        List<Object[]> result = new ArrayList<>();
        if (keys.isEmpty()) {
            return result;
        }
        DynamicProperty pk = type.getPrimaryKey();
        String sql = "SELECT * FROM " + type.getAlias() + " WHERE " + column + " IN (" + marks(keys.size())
                + ") ORDER BY " + (type.getProperty("seq") != null ? "fseq, " : "") + pk.getColumn();
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (Map<String, Object> values : rows(sql, new ArrayList<>(keys))) {
            DynamicObject row = new DynamicObject(type);
            for (DynamicProperty p : props(type)) {
                if (p.getColumn() != null) {
                    row.set(p, values.get(p.getColumn()));
                }
            }
            byId.put(row.getPkValue(), row);
            result.add(new Object[]{values.get(column), row});
        }
        for (DynamicProperty p : props(type)) {
            if (isRows(p)) {
                DynamicObjectType rowType = p.getItemType();
                for (Object[] child : load(rowType, rowType.getParentColumn(), byId.keySet())) {
                    byId.get(child[0]).getDynamicObjectCollection(p.getName()).add((DynamicObject) child[1]);
                }
            }
        }
        return result;
    }

    private static String marks(int n) {
        return String.join(", ", java.util.Collections.nCopies(Math.max(n, 1), "?"));
    }

    // ---------------------------------------------------------------- saving

    /**
     * Puts a new object of the entity in the store and returns its id. Values go by field name: refs and mulrefs
     * by id, entries as lists of maps; "id" gives the object its id.
     */
    public static Long put(String entity, Object... nameValuePairs) {
        DynamicObject object = new DynamicObject(typeOf(entity));
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            assign(object, (String) nameValuePairs[i], nameValuePairs[i + 1]);
        }
        save(object);
        return (Long) object.getPkValue();
    }

    private static void assign(DynamicObject object, String name, Object value) {
        DynamicProperty p = object.getDataEntityType().getProperty(name);
        if (p != null && "entry".equals(p.getKind())) {
            DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
            for (Object values : (Collection<?>) value) {
                DynamicObject row = rows.addNew();
                ((Map<?, ?>) values).forEach((k, v) -> assign(row, k.toString(), v));
            }
        } else {
            object.set(name, value);
        }
    }

    /**
     * Writes objects with their entry and link rows (SaveServiceHelper's path). New objects and rows (pk 0) get
     * ids from the sequence; an object whose id is not stored yet is inserted, else updated. Entry and link rows
     * are written again as the object holds them, numbered by seq.
     */
    public static void save(DynamicObject... objects) {
        try (TXHandle tx = TX.required("save")) {
            try {
                for (DynamicObject object : objects) {
                    write(object, null);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void write(DynamicObject object, Object parentId) {
        DynamicObjectType type = object.getDataEntityType();
        if (type.getAlias() == null) {
            throw new KDException(type.getName() + " has no table");
        }
        DynamicProperty pk = type.getPrimaryKey();
        long id = object.getPkValue() == null ? 0L : ((Number) object.getPkValue()).longValue();
        if (id == 0) {
            id = nextId();
            object.setPkValue(id);
        }
        boolean update = parentId == null
                && !rows("SELECT 1 FROM " + type.getAlias() + " WHERE " + pk.getColumn() + " = ?", id).isEmpty();
        Map<String, Object> cols = new LinkedHashMap<>();
        for (DynamicProperty p : props(type)) {
            if (p.getColumn() != null && p != pk) {
                cols.put(p.getColumn(), column(p, object.get(p)));
            }
        }
        if (parentId != null) {
            cols.put(type.getParentColumn(), parentId);
        }
        List<Object> params = new ArrayList<>(cols.values());
        params.add(id);
        if (update) {
            StringBuilder set = new StringBuilder();
            cols.keySet().forEach(c -> set.append(set.length() == 0 ? "" : ", ").append(c).append(" = ?"));
            exec("UPDATE " + type.getAlias() + " SET " + set + " WHERE " + pk.getColumn() + " = ?", params.toArray());
        } else {
            exec("INSERT INTO " + type.getAlias() + " (" + String.join(", ", cols.keySet())
                    + (cols.isEmpty() ? "" : ", ") + pk.getColumn() + ") VALUES (" + marks(params.size()) + ")",
                    params.toArray());
        }
        for (DynamicProperty p : props(type)) {
            if (isRows(p)) {
                deleteRows(p.getItemType(), p.getItemType().getParentColumn(), List.of(id));
                DynamicObjectCollection rows = object.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i).containsProperty("seq")) {
                        rows.get(i).set("seq", i + 1);
                    }
                    write(rows.get(i), id);
                }
            }
        }
    }

    /** The column value of a property value: a ref's id (0 when empty), '1'/'0' for a boolean. */
    private static Object column(DynamicProperty p, Object value) {
        if (p.isRef()) {
            return value == null ? 0L : ((DynamicObject) value).getPkValue();
        }
        if ("boolean".equals(p.getKind())) {
            return Boolean.TRUE.equals(value) ? "1" : "0";
        }
        return value instanceof LocaleString ? value.toString() : value;
    }

    /** Deletes stored objects of the entity with their entry, link and use-org rows. */
    public static void delete(String entity, Collection<?> ids) {
        MainEntityType type = typeOf(entity);
        try (TXHandle tx = TX.required("delete")) {
            try {
                deleteRows(type, type.getPrimaryKey().getColumn(), ids);
                if (type.getProperty("createorg") != null && !ids.isEmpty()) {
                    exec("DELETE FROM " + type.getAlias() + "_U WHERE fdataid IN (" + marks(ids.size()) + ")",
                            ids.toArray());
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void deleteRows(DynamicObjectType type, String column, Collection<?> keys) {
        if (keys.isEmpty()) {
            return;
        }
        String where = " FROM " + type.getAlias() + " WHERE " + column + " IN (" + marks(keys.size()) + ")";
        for (DynamicProperty p : props(type)) {
            if (isRows(p)) {
                List<Object> ids = new ArrayList<>();
                rows("SELECT " + type.getPrimaryKey().getColumn() + " ID" + where, new ArrayList<>(keys))
                        .forEach(r -> ids.add(r.get("id")));
                deleteRows(p.getItemType(), p.getItemType().getParentColumn(), ids);
            }
        }
        exec("DELETE" + where, keys.toArray());
    }

    // ---------------------------------------------------------------- queries

    /**
     * Flat rows of the entity: one property per selected label, a ref field giving its id, "a.b" the value of b
     * through ref or entry a; "a.b c" and "a.b as c" name the label. One row per object (and per row of each
     * entry selected), ordered by orderBy ("path [asc|desc], ...") and then by id; limit below 0 means all.
     */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy,
            int start, int limit) {
        Query q = new Query(typeOf(entity));
        DynamicObjectType flat = new DynamicObjectType(entity);
        StringBuilder cols = new StringBuilder();
        q.selecting = true;
        for (String item : select.split(",")) {
            String[] pathLabel = item.trim().split("(?i)\\s+(as\\s+)?");
            if (pathLabel[0].isEmpty()) {
                continue;
            }
            Object[] col = q.resolve(pathLabel[0]);
            DynamicProperty p = (DynamicProperty) col[1];
            String kind = p.isRef() || isRows(p) || "pk".equals(p.getKind()) ? "long"
                    : "seq".equals(p.getKind()) ? "int" : p.getType();
            flat.addProperty(new DynamicProperty(pathLabel[pathLabel.length - 1], kind, null));
            cols.append(col[0]).append(" AS \"C").append(flat.getProperties().size()).append("\", ");
        }
        q.selecting = false;
        String where = q.where(filters);
        List<String> order = new ArrayList<>();
        if (orderBy != null && !orderBy.isBlank()) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                cols.append(q.resolve(parts[0])[0]).append(" AS \"O").append(order.size()).append("\", ");
                order.add("\"O" + order.size() + "\"" + (parts.length > 1 ? " " + parts[1] : ""));
            }
        }
        for (String key : q.keys) {
            cols.append(key).append(" AS \"K").append(order.size()).append("\", ");
            order.add("\"K" + order.size() + "\"");
        }
        String sql = "SELECT DISTINCT " + cols.substring(0, cols.length() - 2) + q.from() + where + " ORDER BY "
                + String.join(", ", order)
                + (limit >= 0 ? " OFFSET " + Math.max(start, 0) + " ROWS FETCH NEXT " + limit + " ROWS ONLY" : "");
        DynamicObjectCollection result = new DynamicObjectCollection(flat, null);
        for (Map<String, Object> values : rows(sql, q.params)) {
            DynamicObject row = new DynamicObject(flat);
            for (int i = 0; i < flat.getProperties().size(); i++) {
                DynamicProperty p = (DynamicProperty) flat.getProperties().get(i);
                row.set(p, values.get("C" + (i + 1)));
            }
            result.add(row);
        }
        return result;
    }

    /** The number of objects of the entity that pass the filters. */
    public static int count(String entity, QFilter[] filters) {
        Query q = new Query(typeOf(entity));
        String where = q.where(filters);
        return ((Number) rows("SELECT COUNT(DISTINCT t0." + q.main.getPrimaryKey().getColumn() + ") N" + q.from()
                + where, q.params).get(0).get("n")).intValue();
    }

    /** The ids of the objects of the entity that pass the filters, in id order. */
    public static List<Object> ids(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        query(entity, "id", filters, null, 0, -1).forEach(row -> ids.add(row.get("id")));
        return ids;
    }

    /** A query's rows as a data set. */
    public static DataSet dataSet(String entity, String select, QFilter[] filters, String orderBy, int start,
            int limit) {
        return new Rows(records(entity, select, filters, orderBy, start, limit));
    }

    /** A query's rows as maps of label to value, read without regard to case. */
    public static List<Map<String, Object>> records(String entity, String select, QFilter[] filters, String orderBy,
            int start, int limit) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : query(entity, select, filters, orderBy, start, limit)) {
            Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            row.getDataEntityType().getProperties().forEach(p -> values.put(p.getName(), row.get(p.getName())));
            rows.add(values);
        }
        return rows;
    }

    /** Turns property paths and filters into SQL over the tables of one entity (alias t0). */
    private static final class Query {
        final MainEntityType main;
        final Map<String, String> aliases = new HashMap<>();
        final StringBuilder joins = new StringBuilder();
        final List<Object> params = new ArrayList<>();
        /** Key columns of the rows selected: the main id, then each entry or link row reached by the select. */
        final List<String> keys = new ArrayList<>();
        boolean selecting;

        Query(MainEntityType main) {
            if (main.getAlias() == null) {
                throw new KDException(main.getName() + " has no table");
            }
            this.main = main;
            keys.add("t0." + main.getPrimaryKey().getColumn());
        }

        String from() {
            return " FROM " + main.getAlias() + " t0" + joins;
        }

        /** {SQL column, property} of a path such as createorg.name, structure.view.id or useorg.number. */
        Object[] resolve(String path) {
            String[] names = path.trim().split("\\.");
            DynamicObjectType type = main;
            String alias = "t0";
            String prefix = "";
            for (int i = 0; i < names.length; i++) {
                DynamicProperty p = type.getProperty(names[i]);
                if (p == null || p.getColumn() == null && !isRows(p)) {
                    throw new KDException(type.getName() + " has no stored property " + names[i] + " (" + path + ")");
                }
                boolean last = i == names.length - 1;
                prefix += "." + names[i].toLowerCase();
                if (isRows(p)) {
                    DynamicObjectType rowType = p.getItemType();
                    alias = join(prefix, rowType, rowType.getParentColumn(),
                            alias + "." + type.getPrimaryKey().getColumn());
                    type = rowType;
                    String key = alias + "." + type.getPrimaryKey().getColumn();
                    if (selecting && !keys.contains(key)) {
                        keys.add(key);
                    }
                    p = "entry".equals(p.getKind()) ? type.getPrimaryKey() : type.getProperty("fbasedataid");
                    if (last) {
                        return new Object[]{alias + "." + p.getColumn(), p};
                    }
                    if (type.getProperty(names[i + 1]) != null) {
                        continue;
                    }
                }
                String column = alias + "." + p.getColumn();
                if (last || p.isRef() && i + 2 == names.length && "id".equalsIgnoreCase(names[i + 1])) {
                    return new Object[]{column, p};
                }
                if (!p.isRef()) {
                    throw new KDException(names[i] + " is not a ref (" + path + ")");
                }
                type = typeOf(p.getRefEntity());
                alias = join(prefix + ">", type, type.getPrimaryKey().getColumn(), column);
            }
            throw new KDException("cannot read " + path);
        }

        private String join(String key, DynamicObjectType type, String column, String on) {
            return aliases.computeIfAbsent(key, k -> {
                String alias = "j" + (aliases.size() + 1);
                joins.append(" LEFT JOIN ").append(type.getAlias()).append(' ').append(alias).append(" ON ")
                        .append(alias).append('.').append(column).append(" = ").append(on);
                return alias;
            });
        }

        String where(QFilter[] filters) {
            StringBuilder where = new StringBuilder();
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        where.append(where.length() == 0 ? " WHERE " : " AND ").append(sql(f));
                    }
                }
            }
            return where.toString();
        }

        private String sql(QFilter f) {
            String sql = one(f);
            for (Object[] nest : f.getNests()) {
                sql = "(" + sql + " " + nest[0].toString().toUpperCase() + " " + sql((QFilter) nest[1]) + ")";
            }
            return sql;
        }

        private String one(QFilter f) {
            Object[] left = resolve(f.getProperty());
            String column = (String) left[0];
            DynamicProperty p = (DynamicProperty) left[1];
            String cp = f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
            cp = "==".equals(cp) ? "=" : "!=".equals(cp) ? "<>" : cp;
            if (f.getKind() == QFilter.SQL) {
                return column + " " + cp + " " + f.getValue();
            }
            if (f.getKind() == QFilter.PROPERTY) {
                return column + " " + cp + " " + resolve(f.getValue().toString())[0];
            }
            Object v = f.getValue();
            if ("in".equals(cp) || "not in".equals(cp)) {
                List<Object> values = new ArrayList<>();
                if (v instanceof Collection) {
                    values.addAll((Collection<?>) v);
                } else if (v instanceof Object[]) {
                    values.addAll(Arrays.asList((Object[]) v));
                } else if (v != null) {
                    values.add(v);
                }
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                values.forEach(x -> params.add(value(p, x)));
                return column + " " + cp.toUpperCase() + " (" + marks(values.size()) + ")";
            }
            if (cp.startsWith("is ") || v == null) {
                return column + (cp.contains("not") || "<>".equals(cp) ? " IS NOT NULL" : " IS NULL");
            }
            params.add(cp.contains("like") ? v.toString() : value(p, v));
            return column + " " + cp.toUpperCase() + " ?";
        }

        /** A filter value as the column holds it: ids for refs, '1'/'0' for booleans. */
        private Object value(DynamicProperty p, Object v) {
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            switch (p.isRef() ? "long" : p.getKind()) {
                case "boolean":
                    return v instanceof Boolean ? (Boolean) v ? "1" : "0" : v.toString();
                case "long":
                case "pk":
                case "int":
                case "seq":
                    return v instanceof Number || !v.toString().trim().matches("-?\\d+") ? v
                            : Long.valueOf(v.toString().trim());
                case "date":
                    return v;
                default:
                    return v instanceof Boolean ? (Boolean) v ? "1" : "0" : v.toString();
            }
        }
    }

    // ---------------------------------------------------------------- data sets

    /** Rows read once, with labels read without regard to case. */
    public static final class Rows implements DataSet {
        private final Iterator<Map<String, Object>> rows;

        public Rows(List<Map<String, Object>> rows) {
            this.rows = rows.iterator();
        }

        @Override
        public boolean hasNext() {
            return rows.hasNext();
        }

        @Override
        public Row next() {
            Map<String, Object> values = rows.next();
            return new Row() {
                @Override
                public Object get(String field) {
                    return values.get(field);
                }

                @Override
                public String getString(String field) {
                    Object v = values.get(field);
                    return v == null ? null : v.toString();
                }

                @Override
                public Long getLong(String field) {
                    Object v = values.get(field);
                    return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
                }

                @Override
                public Boolean getBoolean(String field) {
                    Object v = values.get(field);
                    return v == null || v instanceof Boolean ? (Boolean) v
                            : "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
                }
            };
        }

        @Override
        public Iterator<Row> iterator() {
            return new Iterator<>() {
                @Override
                public boolean hasNext() {
                    return Rows.this.hasNext();
                }

                @Override
                public Row next() {
                    return Rows.this.next();
                }
            };
        }

        /**
         * close does nothing in this stub because the rows are already held in memory, unlike the
         * platform's DataSet, where close releases the set's resources.
         */
        @Override
        public void close() {
        }
    }
}
