// Stand-in for the kd.bos platform: SQL text built from fragments with their parameters.
package kd.bos.db;

import java.util.Collection;

public class SqlBuilder {

    public SqlBuilder append(String sql, Object... params) { throw new UnsupportedOperationException(); }

    public SqlBuilder appendIn(String column, Collection<?> values) { throw new UnsupportedOperationException(); }

    public SqlBuilder appendIn(String column, Object[] values) { throw new UnsupportedOperationException(); }
}
