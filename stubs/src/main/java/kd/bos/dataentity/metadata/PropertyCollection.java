// Stand-in for the kd.bos platform: the properties of an entity type, found by name without regard to case.
package kd.bos.dataentity.metadata;

import java.util.ArrayList;

public class PropertyCollection extends ArrayList<IDataEntityProperty> {

    public IDataEntityProperty get(String name) {
        String key = name == null ? "" : name.trim();
        for (IDataEntityProperty p : this) {
            if (p.getName().equalsIgnoreCase(key)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
