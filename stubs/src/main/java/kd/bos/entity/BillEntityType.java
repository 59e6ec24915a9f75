// Stand-in for the kd.bos platform: the type of a bill entity.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private String dbRouteKey = "basedata";

    public BillEntityType(String name) {
        super(name);
    }

    /** The bill status field: "status" when the entity has it, else null. */
    public String getBillStatus() {
        return getProperty("status") == null ? null : "status";
    }

    /** Every route maps to the one store; the key is the metadata's "dbRoute", by default "basedata". */
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }
}
