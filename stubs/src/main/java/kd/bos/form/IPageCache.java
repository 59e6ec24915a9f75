// Stand-in for the kd.bos platform: string values kept for one open page.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void putBigObject(String key, String value);

    String getBigObject(String key);
}
