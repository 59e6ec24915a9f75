// Stand-in for the kd.bos platform: the parent property of tree base data (a field of type parent:X).
package kd.bos.entity.property;

public class ParentBasedataProp extends GroupProp {

    public ParentBasedataProp(String name, String type, String column) {
        super(name, type, column);
    }
}
