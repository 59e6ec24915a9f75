// Stand-in for the kd.bos platform: the event that lets a plug-in give a list its rows.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.list.IListDataProvider;

public class CreateListDataProviderArgs extends EventObject {

    private IListDataProvider listDataProvider;

    public CreateListDataProviderArgs(Object source) {
        super(source);
    }

    public IListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(IListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
