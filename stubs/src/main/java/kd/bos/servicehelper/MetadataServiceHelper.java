// Stand-in for the kd.bos platform: entity types by number, built from the metadata files.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Store;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.typeOf(entityNumber);
    }
}
