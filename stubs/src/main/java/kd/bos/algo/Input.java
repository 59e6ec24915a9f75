// Stand-in for the kd.bos platform: a source of a data set.
package kd.bos.algo;

public interface Input {
}
