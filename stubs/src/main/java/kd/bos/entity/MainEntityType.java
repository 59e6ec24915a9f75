// Stand-in for the kd.bos platform: the type of a main entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private String appId;

    public MainEntityType(String name) {
        super(name);
    }

    /** The "appId" of the entity's metadata file. */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
