/*
 * Supplies the fixed drop-down options for bank account type, four items with codes 1 to 4. A new
 * list is built on each call, so callers may change it.
 */
package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

/**
 * 银行信息初始化
 */
public class BankInfoDataInitHelper {

    /**
     * 银行账户类型下拉项，可为空
     */
    public static List<ComboItem> getBankAccountTypeComboList() {
        List<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem(new LocaleString("基本存款账户"), "1"));
        items.add(new ComboItem(new LocaleString("一般存款账户"), "2"));
        items.add(new ComboItem(new LocaleString("专用存款账户"), "3"));
        items.add(new ComboItem(new LocaleString("临时存款账户"), "4"));
        return items;
    }
}
