// Stand-in for the kd.bos platform: a condition on entity properties.
package kd.bos.orm.query;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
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

    public QFilter and(QFilter filter) { throw new UnsupportedOperationException(); }

    public QFilter and(String property, String cp, Object value) { throw new UnsupportedOperationException(); }

    public QFilter or(QFilter filter) { throw new UnsupportedOperationException(); }

    public QFilter[] toArray() { throw new UnsupportedOperationException(); }

    public String toSerializedString() { throw new UnsupportedOperationException(); }

    public static QFilter fromSerializedString(String text) { throw new UnsupportedOperationException(); }

    public static QFilter of(String expression, Object... params) { throw new UnsupportedOperationException(); }

    public static QFilter sqlExpress(String property, String cp, String sql) { throw new UnsupportedOperationException(); }

    public static QFilter join(String leftProperty, String rightProperty) { throw new UnsupportedOperationException(); }
}
