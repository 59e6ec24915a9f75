// Stand-in for the kd.bos platform: the event before an entry batch fill.
package kd.bos.entity.datamodel.events;

public class BeforeBatchFillEntryArgs {
}
