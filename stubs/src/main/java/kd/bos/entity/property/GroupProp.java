// Stand-in for the kd.bos platform: the group property of a tree list.
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {

    public boolean isNeedRefreshTree() { throw new UnsupportedOperationException(); }
}
