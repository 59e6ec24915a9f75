// Stand-in for the kd.bos platform: the host that boots the store and runs the plug-ins.
package kd.bos.standin;

public final class Host {
    private Host() {
    }

    /** Creates the tables of every metadata file and clears all data and state. */
    public static void boot() {
        Store.boot();
    }

    /** Puts a new object of the entity in the store; refs by id, entries as lists of maps. Returns its id. */
    public static Long put(String entity, Object... nameValuePairs) {
        return Store.put(entity, nameValuePairs);
    }
}
