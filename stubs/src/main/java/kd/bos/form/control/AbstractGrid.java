// Stand-in for the kd.bos platform: a grid; the cell styles set on it are recorded on its view.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.report.CellStyle;

public abstract class AbstractGrid extends Control {

    public void setCellStyle(List<CellStyle> styles) {
        view().record("cellstyle", getKey(), styles);
    }
}
