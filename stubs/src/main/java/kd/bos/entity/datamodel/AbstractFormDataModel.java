// Stand-in for the kd.bos platform: base of the form data models.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    public Object batchCreateNewEntryRow(String entryKey, TableValueSetter values) { throw new UnsupportedOperationException(); }
}
