// Stand-in for the kd.bos platform: a multi base data property (a mulref field); its rows expose "fbasedataid".
package kd.bos.entity.property;

public class MulBasedataProp extends BasedataProp {

    public MulBasedataProp(String name, String type, String column) {
        super(name, type, column);
    }
}
