// Stand-in for the kd.bos platform: base of the operations of a form.
package kd.bos.form.operate;

public abstract class AbstractOperate {

    public String getOperateKey() { throw new UnsupportedOperationException(); }
}
