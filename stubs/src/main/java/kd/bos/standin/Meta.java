// Stand-in for the kd.bos platform: reads the form and entity metadata files (metadata/*.json on the class path).
package kd.bos.standin;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * One metadata file per form or entity: number, table, plugins, fields, entries, controls, operations,
 * billFormId. Field types: text, long, int, decimal, boolean, date, combo, ref:ENTITY, mulref:ENTITY, and for tree
 * lists group:ENTITY (the group field) and parent:ENTITY (a group that is the entity's own parent).
 */
public final class Meta {
    private static Map<String, Def> defs;

    private Meta() {
    }

    /** A form or entity as its file describes it. */
    public static class Def {
        public String number;
        public String table;
        public String billFormId;
        public String caption;
        public List<String> plugins = List.of();
        public Map<String, String> fields = new LinkedHashMap<>();
        public Map<String, Entry> entries = new LinkedHashMap<>();
        public Map<String, String> controls = new LinkedHashMap<>();
        public Map<String, String> operations = new LinkedHashMap<>();
        /** The whole file, for keys only one part of the stand-in reads. */
        public JSONObject raw;
    }

    /** An entry (a child table) of an entity. */
    public static class Entry {
        public String table;
        /** The column holding the parent's id; "fid" unless the file names another. */
        public String parent = "fid";
        public Map<String, String> fields = new LinkedHashMap<>();
    }

    /** The file of a form or entity, or null when no file names it. */
    public static Def def(String number) {
        return number == null ? null : all().get(number);
    }

    public static Collection<Def> defs() {
        return all().values();
    }

    /** "ref:bos_org" -> "ref"; "text" -> "text". */
    public static String kind(String type) {
        int i = type.indexOf(':');
        return i < 0 ? type : type.substring(0, i);
    }

    /** The text after the colon: "ref:bos_org" -> "bos_org", "container:a,b" -> "a,b"; null for plain types. */
    public static String argument(String type) {
        int i = type.indexOf(':');
        return i < 0 ? null : type.substring(i + 1);
    }

    /** True for the single-reference kinds: ref, group (the group of a tree list) and parent (a tree's own parent). */
    public static boolean isRef(String type) {
        String kind = kind(type);
        return "ref".equals(kind) || "group".equals(kind) || "parent".equals(kind);
    }

    /** The column of a field: x -> fx, a ref field x -> fxid. */
    public static String column(String field, String type) {
        return isRef(type) ? "f" + field + "id" : "f" + field;
    }

    private static synchronized Map<String, Def> all() {
        if (defs == null) {
            Map<String, Def> loaded = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            try {
                Enumeration<URL> dirs = Meta.class.getClassLoader().getResources("metadata");
                while (dirs.hasMoreElements()) {
                    try (Stream<Path> files = Files.list(Paths.get(dirs.nextElement().toURI()))) {
                        for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".json"))::iterator) {
                            Def def = parse(Files.readString(file, StandardCharsets.UTF_8));
                            loaded.put(def.number, def);
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("metadata not readable", e);
            }
            defs = loaded;
        }
        return defs;
    }

    private static Def parse(String text) {
        JSONObject json = JSON.parseObject(text, com.alibaba.fastjson.parser.Feature.OrderedField);
        Def def = new Def();
        def.raw = json;
        def.number = json.getString("number");
        def.table = json.getString("table");
        def.billFormId = json.getString("billFormId");
        def.caption = json.getString("caption");
        if (json.containsKey("plugins")) {
            def.plugins = json.getJSONArray("plugins").toJavaList(String.class);
        }
        strings(json.getJSONObject("fields"), def.fields);
        strings(json.getJSONObject("controls"), def.controls);
        strings(json.getJSONObject("operations"), def.operations);
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject e = entries.getJSONObject(key);
                Entry entry = new Entry();
                entry.table = e.getString("table");
                if (e.containsKey("parent")) {
                    entry.parent = e.getString("parent");
                }
                strings(e.getJSONObject("fields"), entry.fields);
                def.entries.put(key, entry);
            }
        }
        return def;
    }

    private static void strings(JSONObject from, Map<String, String> to) {
        if (from != null) {
            from.forEach((k, v) -> to.put(k, String.valueOf(v)));
        }
    }
}
