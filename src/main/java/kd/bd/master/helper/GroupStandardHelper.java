package kd.bd.master.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;

/**
 * 分类标准
 */
public class GroupStandardHelper {

    /**
     * 保存分类标准分录
     */
    public static boolean saveGroupStandard(DynamicObject dataEntity, DynamicObjectCollection groupStandardEntries,
            String entityType, IFormView view) {
        throw new UnsupportedOperationException();
    }

    /**
     * 设置可用分类标准
     */
    public static void setGroupStandard(Object pk, String useOrgId, Object option, IDataModel model, IFormView view,
            String entityType) {
        throw new UnsupportedOperationException();
    }

    /**
     * 设置弹出分类标准
     */
    public static void setGrouptandard(IDataModel model, IFormView view, IPageCache pageCache, String entityType) {
        throw new UnsupportedOperationException();
    }

    /**
     * 屏蔽不在分类标准分录中的分类标准数据
     */
    public static void addGroupStandardbeforeF7Select(IDataModel model, String entityType, BeforeF7SelectEvent event) {
        throw new UnsupportedOperationException();
    }

    /**
     * 分类过滤
     */
    public void addGroupbeforeF7Select(IDataModel model, BeforeF7SelectEvent event, String entityType) {
        throw new UnsupportedOperationException();
    }
}
