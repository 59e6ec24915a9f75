// Stand-in for the kd.bos platform: a column of a list.
package kd.bos.list;

public interface IListColumn {

    void setHyperlink(boolean hyperlink);
}
