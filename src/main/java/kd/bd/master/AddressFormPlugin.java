/*
 * Fills in the owning customer or supplier when a new address is created, reading the `customerid`
 * and `supplierid` custom parameters that the opening form passed in and writing each one that is
 * present into the field of the same name.
 */
package kd.bd.master;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 地址表单插件：新增地址时，所属客户或供应商取自调用方传入的 customerid 或 supplierid
 */
public class AddressFormPlugin extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        for (String owner : new String[]{"customerid", "supplierid"}) {
            Object ownerId = getView().getFormShowParameter().getCustomParam(owner);
            if (ownerId != null) {
                // The id arrives as text (`AddressHelper` sends the primary key through
                // `toString`) and is parsed into a `Long`; a value that is not a number makes
                // `Long.valueOf` throw.
                getModel().setValue(owner, Long.valueOf(ownerId.toString()));
            }
        }
    }
}
