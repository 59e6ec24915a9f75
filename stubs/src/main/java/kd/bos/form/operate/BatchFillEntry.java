// Stand-in for the kd.bos platform: the batch fill operation of an entry.
package kd.bos.form.operate;

public class BatchFillEntry extends FormOperate {
}
