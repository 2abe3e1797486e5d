package veldenia.ambi.model;

/**
 * Interface to be implemented by items with a position in an ordered list.
 */
public interface Positioned {

    /**
     * Sets the position.
     *
     * @param position the position of the item in its list.
     * @param persist flag passed by the caller
     */
    void setPosition(int position, boolean persist);

    /**
     * The ordered position in the list containing the item
     *
     * @return the position
     */
    int position();
}
