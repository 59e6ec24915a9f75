/*
 * After the default afterExportEntry handling runs, appends an underscore and the current time in
 * epoch milliseconds to the export file name, so "result" becomes "result_<millis>".
 */
package kd.bd.master.compquery;

import java.util.Date;

import kd.bos.form.plugin.AfterExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;

/**
 * 物料组件查询结果表格导出插件，导出文件名追加时间戳
 */
public class MaterialCompQueryExportPlugin implements IExportEntryPlugin {
    @Override
    public void afterExportEntry(AfterExportEntryEvent afterExportEntryEvent) {
        IExportEntryPlugin.super.afterExportEntry(afterExportEntryEvent);
        afterExportEntryEvent.setFileName(afterExportEntryEvent.getFileName() + "_" + new Date().getTime());
    }
}
