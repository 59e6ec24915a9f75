// Stand-in for the kd.bos platform: a property of an entity type as its metadata file declares it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.standin.Meta;

/**
 * Type is the metadata type (text, long, int, decimal, boolean, date, combo, ref:X, mulref:X, group:X, parent:X)
 * or one of pk (the primary key "id"), seq (an entry row's position) and entry. The column is null when the
 * type has no table.
 */
public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String type;
    private final String column;
    private LocaleString displayName;
    private DynamicObjectType itemType;

    public DynamicProperty(String name, String type, String column) {
        this.name = name;
        this.type = type;
        this.column = column;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDbIgnore() {
        return column == null;
    }

    public String getType() {
        return type;
    }

    public String getKind() {
        return Meta.kind(type);
    }

    /** The referenced entity of a ref or mulref, else null. */
    public String getRefEntity() {
        return Meta.argument(type);
    }

    public boolean isRef() {
        return Meta.isRef(type);
    }

    public String getColumn() {
        return column;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The row type of an entry, or the link-row type of a mulref. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** The value of a new object: 0 for numbers and the pk, false, an empty collection, else null. */
    public Object defaultValue(Object owner) {
        switch (getKind()) {
            case "pk":
            case "long":
                return 0L;
            case "int":
            case "seq":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "entry":
            case "mulref":
                return new DynamicObjectCollection(itemType, owner);
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return name + ":" + type;
    }
}
