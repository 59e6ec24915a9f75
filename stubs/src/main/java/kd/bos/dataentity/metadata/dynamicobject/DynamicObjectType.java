// Stand-in for the kd.bos platform: an entity, entry or row type with its properties and its table.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.PropertyCollection;

/**
 * Alias is the table (null for types held only in memory); rows of an entry or of a mulref link table point at
 * their parent's id through the parent column. The primary key is the property "id".
 */
public class DynamicObjectType {

    private final String name;
    private final PropertyCollection properties = new PropertyCollection();
    private String alias;
    private String parentColumn;
    private DynamicProperty primaryKey;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
        if ("pk".equals(property.getType())) {
            primaryKey = property;
        }
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public PropertyCollection getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return name;
    }
}
