// Stand-in for the kd.bos platform: SQL text built from fragments, joined with a single space, and their parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final List<String> parts = new ArrayList<>();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String sql, Object... params) {
        parts.add(sql);
        Collections.addAll(this.params, params);
        return this;
    }

    /** column in (?, ?, ...); no values gives a condition that is never true. */
    public SqlBuilder appendIn(String column, Collection<?> values) {
        if (values.isEmpty()) {
            parts.add("1 = 0");
        } else {
            parts.add(column + " in (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")");
            params.addAll(values);
        }
        return this;
    }

    public SqlBuilder appendIn(String column, Object[] values) {
        return appendIn(column, java.util.Arrays.asList(values));
    }

    public String getSql() {
        return String.join(" ", parts);
    }

    public List<Object> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return getSql() + " " + params;
    }
}
