package settings;

/**
 * Declares no members; it gives a settings value a type and nothing more.
 */
public interface Settings {
}
