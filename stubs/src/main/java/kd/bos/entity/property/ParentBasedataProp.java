// Stand-in for the kd.bos platform: the parent property of tree base data.
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {
}
