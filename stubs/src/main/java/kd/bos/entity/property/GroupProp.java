// Stand-in for the kd.bos platform: the group property of a tree list (a field of type group:X or parent:X).
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {

    public GroupProp(String name, String type, String column) {
        super(name, type, column);
    }

    /** A tree built from the entity's own parent field changes with the data; a separate group entity does not. */
    public boolean isNeedRefreshTree() {
        return "parent".equals(getKind());
    }
}
