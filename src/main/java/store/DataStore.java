package store;

/**
 * Declares no members; it gives a data source a type and nothing more.
 */
public interface DataStore {
}
