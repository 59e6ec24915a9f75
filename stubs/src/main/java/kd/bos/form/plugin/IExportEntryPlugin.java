// Stand-in for the kd.bos platform: a plug-in of entry export.
package kd.bos.form.plugin;

public interface IExportEntryPlugin {

    default void afterExportEntry(AfterExportEntryEvent e) {
    }
}
