package app.securityapp.securityapp.model;

/**
 * Single check for whether more data remains. Each implementation decides what counts as more.
 */
public interface CursorModel {
    /**
     * Returns whether or not the cursor has more data available.
     */
    boolean hasMore();
}
