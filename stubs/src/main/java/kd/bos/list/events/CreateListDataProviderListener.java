// Stand-in for the kd.bos platform: listens when a list makes its data provider.
package kd.bos.list.events;

@FunctionalInterface
public interface CreateListDataProviderListener {

    void createListDataProvider(CreateListDataProviderArgs e);
}
