// Stand-in for the kd.bos platform: writes data objects to the store as they are.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class SaveServiceHelper {

    /** Inserts new objects (ids from the sequence) and updates stored ones, with their entry and link rows. */
    public static DynamicObject[] save(DynamicObject[] objects) {
        Store.save(objects);
        return objects;
    }
}
