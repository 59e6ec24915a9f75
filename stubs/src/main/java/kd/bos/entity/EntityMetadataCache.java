// Stand-in for the kd.bos platform: entity types by number, built from the metadata files.
package kd.bos.entity;

import kd.bos.standin.Store;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.typeOf(entityNumber);
    }
}
