/*
 * At list initialization, shows the tblnew, baritemap, tblsubmit and tblaudit toolbar items when
 * BizpartnerHelper.isEnablepartner() returns false and hides them when it returns true.
 */
package kd.bd.master.list;

import kd.bd.master.helper.BizpartnerHelper;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 业务伙伴列表插件，功能：根据业务伙伴启用开关控制新增、提交、审核等按钮的可见性
 */
public class BizPartnerListFormPlugin extends AbstractListPlugin {
	
	private static final String TBL_TBLNEW = "tblnew";
	private static final String TBL_BARITEMAP = "baritemap";
	private static final String TBL_TBLSUBMIT = "tblsubmit";
	private static final String TBL_TBLAUDIT = "tblaudit";

	@Override
	public void initialize(){
		//未启用业务伙伴时显示按钮，否则隐藏
		if(!BizpartnerHelper.isEnablepartner()){
			this.getView().setVisible(Boolean.TRUE, new String[] {TBL_TBLNEW,TBL_BARITEMAP,TBL_TBLSUBMIT,TBL_TBLAUDIT});
		} else{
			this.getView().setVisible(Boolean.FALSE, new String[] {TBL_TBLNEW,TBL_BARITEMAP,TBL_TBLSUBMIT,TBL_TBLAUDIT});
		}
	}

}
