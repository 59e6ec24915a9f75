// Stand-in for the kd.bos platform: a condition on entity properties, turned into SQL by the store.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * A comparison "property cp value" with the filters joined to it by and()/or(), applied left to right. The value
 * of a comparison may instead name a property (QFilter.of("id = masterid"), join) or be raw SQL (sqlExpress).
 */
public class QFilter {

    /** Kinds of the right-hand side. */
    public static final int VALUE = 0, PROPERTY = 1, SQL = 2;

    private final String property;
    private final String cp;
    private final Object value;
    private int kind = VALUE;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    private QFilter(String property, String cp, Object value, int kind) {
        this(property, cp, value);
        this.kind = kind;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public int getKind() {
        return kind;
    }

    /** The filters joined to this one: {"and" or "or", QFilter}. */
    public List<Object[]> getNests() {
        return nests;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        return JSON.toJSONString(toMap());
    }

    private Map<String, Object> toMap() {
        List<Object> n = new ArrayList<>();
        for (Object[] nest : nests) {
            n.add(List.of(nest[0], ((QFilter) nest[1]).toMap()));
        }
        JSONObject map = new JSONObject();
        map.put("p", property);
        map.put("cp", cp);
        map.put("v", value);
        map.put("k", kind);
        map.put("n", n);
        return map;
    }

    public static QFilter fromSerializedString(String text) {
        return text == null ? null : fromMap(JSON.parseObject(text));
    }

    private static QFilter fromMap(JSONObject map) {
        QFilter filter = new QFilter(map.getString("p"), map.getString("cp"), map.get("v"), map.getIntValue("k"));
        for (Object nest : map.getJSONArray("n")) {
            JSONArray pair = (JSONArray) nest;
            filter.nests.add(new Object[]{pair.getString(0), fromMap(pair.getJSONObject(1))});
        }
        return filter;
    }

    /**
     * One comparison "left cp right": right is ?, a quoted text, a number or a property name. Comparisons may be
     * joined with " and ".
     */
    public static QFilter of(String expression, Object... params) {
        QFilter result = null;
        int param = 0;
        for (String part : expression.trim().split("(?i)\\s+and\\s+")) {
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("(?i)\\s*([\\w.]+)\\s*(<>|!=|>=|<=|=|>|<|not\\s+like|like)\\s*(.+?)\\s*").matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("QFilter.of cannot read: " + part);
            }
            String right = m.group(3);
            QFilter f;
            if ("?".equals(right)) {
                f = new QFilter(m.group(1), m.group(2), params[param++]);
            } else if (right.startsWith("'")) {
                f = new QFilter(m.group(1), m.group(2), right.substring(1, right.length() - 1).replace("''", "'"));
            } else if (right.matches("-?\\d+(\\.\\d+)?")) {
                f = new QFilter(m.group(1), m.group(2), right.contains(".") ? Double.valueOf(right) : Long.valueOf(right));
            } else {
                f = new QFilter(m.group(1), m.group(2), right, PROPERTY);
            }
            result = result == null ? f : result.and(f);
        }
        return result;
    }

    /** "property cp (sql)", the SQL written as given. */
    public static QFilter sqlExpress(String property, String cp, String sql) {
        return new QFilter(property, cp, sql, SQL);
    }

    /** left = right, both property paths (e.g. id = structure.vieworg). */
    public static QFilter join(String leftProperty, String rightProperty) {
        return new QFilter(leftProperty, "=", rightProperty, PROPERTY);
    }

    @Override
    public String toString() {
        return toSerializedString();
    }
}
