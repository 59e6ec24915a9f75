// Stand-in for the kd.bos platform: base of grid controls.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.report.CellStyle;

public abstract class AbstractGrid extends Control {

    public void setCellStyle(List<CellStyle> styles) { throw new UnsupportedOperationException(); }
}
