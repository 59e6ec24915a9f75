// Stand-in for the kd.bos platform: the type of a bill entity.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public String getBillStatus() { throw new UnsupportedOperationException(); }

    public String getAlias() { throw new UnsupportedOperationException(); }

    public String getDBRouteKey() { throw new UnsupportedOperationException(); }
}
