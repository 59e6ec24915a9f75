package kd.bd.master.list;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 主数据列表插件基类
 */
public abstract class MasterDataListBaseFormPlugin extends AbstractListPlugin {

    /**
     * 列表的实体编码
     */
    protected abstract String getType();
}
