// Stand-in for the kd.bos platform: an entity's extension of base data control.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public interface IBaseDataCtrlPlugin {

    QFilter getExtendOrgQFilter();
}
