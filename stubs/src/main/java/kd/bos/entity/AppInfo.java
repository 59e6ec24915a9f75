// Stand-in for the kd.bos platform: an application known to the metadata.
package kd.bos.entity;

public class AppInfo {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
