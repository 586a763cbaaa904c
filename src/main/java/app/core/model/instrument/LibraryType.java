package app.core.model.instrument;

/**
 * The type of an instrument library.
 */
public interface LibraryType {
}
