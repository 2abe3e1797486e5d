package veldenia.ambi.model;

/**
 * An instance of this helper class is used by ModelListener to filter special change
 * notifications for selected event types or source oobjects.
 */
class ControlGate {

    private final ModelListener owner;
    private final Object[] exceptions;
    private final long mask;

    /**
     * Constructor for instances.
     *  @param owner  it's listener
     * @param except the only objects to pass notifications for, null or empty for all
     * @param mask  specifies the event types to propagate
     */
    public ControlGate(ModelListener owner, Object[] except, long mask) {
        this.owner = owner;
        this.exceptions = except;
        this.mask = mask;
    }

    /**
     * Compares by identity, so an equal but distinct object does not pass.
     */
    private boolean isExcepted(Object description) {
        for (Object ex : exceptions) {
            if (ex == description) return true;
        }
        return false;
    }

    /**
     * Returns the underlying listener that expects an event notification.
     *
     * @return the listener
     *
     */
    public ModelListener getOwner() {
        return owner;
    }

    /**
     * Determines whether a listener is allowed to consume the event.
     *
     * @param description event description object
     * @param eventType event type identifier
     * @return allowed to consume if true
     */
    public boolean allows(Object description, EventType eventType) {
        // Bit n of mask enables the event type with ordinal n, e.g. ordinal 3 tests 0x8. A null or
        // empty exception list lets every description through.
        return ((mask & (1 << eventType.ordinal())) != 0 &&
                (exceptions == null || exceptions.length == 0 || isExcepted(description)));
    }

}
