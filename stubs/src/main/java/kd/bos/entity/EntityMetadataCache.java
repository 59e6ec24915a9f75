// Stand-in for the kd.bos platform: entity types by number.
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) { throw new UnsupportedOperationException(); }
}
