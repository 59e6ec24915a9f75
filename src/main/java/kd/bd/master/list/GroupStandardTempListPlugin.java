package kd.bd.master.list;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 分类标准列表插件基类
 */
public abstract class GroupStandardTempListPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    /**
     * 获取实体编码
     */
    protected abstract String getMasterEntityNumber();

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        throw new UnsupportedOperationException();
    }
}
