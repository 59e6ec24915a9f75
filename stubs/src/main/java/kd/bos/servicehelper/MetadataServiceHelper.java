// Stand-in for the kd.bos platform: entity types by number.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityNumber) { throw new UnsupportedOperationException(); }
}
