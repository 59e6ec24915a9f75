// Stand-in for the kd.bos platform: base of bill form plug-ins, with the bill callbacks.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
    }

    public void initImportData(InitImportDataEventArgs e) {
    }

    public void afterCopyData(EventObject e) {
    }
}
