// Stand-in for the kd.bos platform: builds data sets from inputs.
package kd.bos.algo;

public class Algo {

    public static Algo create(String algoKey) { throw new UnsupportedOperationException(); }

    public DataSet createDataSet(Input[] inputs) { throw new UnsupportedOperationException(); }
}
