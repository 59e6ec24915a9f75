package kd.bd.master.helper;

import java.util.List;

import kd.bos.form.field.ComboItem;

/**
 * 银行信息初始化
 */
public class BankInfoDataInitHelper {

    /**
     * 银行账户类型下拉项，可为空
     */
    public static List<ComboItem> getBankAccountTypeComboList() {
        throw new UnsupportedOperationException();
    }
}
