// Stand-in for the kd.bos platform: changes sent to the client of a view.
package kd.bos.form;

public interface IClientViewProxy {

    void setFieldProperty(String key, String property, Object value);
}
