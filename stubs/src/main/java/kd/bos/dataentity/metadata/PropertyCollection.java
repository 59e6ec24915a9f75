// Stand-in for the kd.bos platform: the properties of an entity type by name.
package kd.bos.dataentity.metadata;

public class PropertyCollection {

    public IDataEntityProperty get(String name) { throw new UnsupportedOperationException(); }

    public boolean containsKey(String name) { throw new UnsupportedOperationException(); }
}
