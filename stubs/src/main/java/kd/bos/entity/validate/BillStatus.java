// Stand-in for the kd.bos platform: the status of a bill: A saved, B submitted, C audited.
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C
}
