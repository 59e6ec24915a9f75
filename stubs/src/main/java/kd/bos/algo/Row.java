// Stand-in for the kd.bos platform: one row of a data set.
package kd.bos.algo;

public interface Row {

    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Boolean getBoolean(String field);
}
