// Stand-in for the kd.bos platform: base of the form data models.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    /** Adds one entry row per row of the setter, with the setter's field values, without change events. */
    public abstract Object batchCreateNewEntryRow(String entryKey, TableValueSetter values);
}
