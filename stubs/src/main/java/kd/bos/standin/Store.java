// Stand-in for the kd.bos platform: the one in-memory H2 database that holds every table of the metadata.
package kd.bos.standin;

public final class Store {
    private Store() {
    }

    /** Drops everything and creates the tables of every metadata file again, empty. */
    public static void boot() {
        throw new UnsupportedOperationException();
    }

    /** Saves a new object of the entity from name/value pairs and returns its id. */
    public static Long put(String entity, Object... nameValuePairs) {
        throw new UnsupportedOperationException();
    }
}
