package se.jalnelia.bolltest;

/**
 * Keeps the stream from living behind real time.
 *
 * Decides on millisecond backlog readings: the rate is cut when the stream
 * falls too far behind, and given back in small steps once the backlog has
 * stayed low for several readings.
 */
final class BitrateControl {
    /** Backlog above which the rate is cut. */
    static final long BEHIND_MS = 700;
    /** Backlog below which a reading counts as calm. */
    static final long CALM_MS = 200;
    /** Calm readings needed before each step back up, each step only 15 %. */
    static final int CALM_TICKS = 5;

    /** Ticks after a cut during which no further cut is made. */
    static final int HOLD_TICKS = 2;

    /** Lowest rate worth sending at all, whatever the target. */
    static final int MIN_BITRATE = 500_000;

    /** The dialled rate; recovery climbs back to this and never above it. */
    final int target;
    /** Deepest cut allowed — see the constructor. */
    final int floor;

    private int current;
    private int calm = 0;
    private int hold = 0;

    BitrateControl(int target) {
        this.target = target;
        // A quarter of the target, but never below MIN_BITRATE nor above the target.
        this.floor = Math.min(target, Math.max(MIN_BITRATE, target / 4));
        this.current = target;
    }

    int current() {
        return current;
    }

    /**
     * One sample: the milliseconds the stream is behind the live picture.
     * Returns the rate the caller should make the encoder deliver, or 0 to
     * leave it alone.
     */
    int tick(long backlogMs) {
        // The count drops at the start of every tick. Setting HOLD_TICKS + 1 at a cut therefore
        // blocks exactly HOLD_TICKS ticks after it.
        if (hold > 0) hold--;

        if (backlogMs > BEHIND_MS) {
            calm = 0;
            // Still holding after the previous cut.
            if (hold > 0) return 0;
            // Cut by 30 %, not below the floor.
            int lower = Math.max(floor, (int) Math.round(current * 0.7));
            // Already at the floor, so nothing is sent rather than repeating the same rate.
            if (lower == current) return 0;
            current = lower;
            hold = HOLD_TICKS + 1;
            return current;
        }
        // Any reading from CALM_MS up to BEHIND_MS restarts the calm count.
        calm = backlogMs < CALM_MS ? calm + 1 : 0;
        if (calm >= CALM_TICKS && current < target) {
            calm = 0;
            // Step back up by 15 %, never above the target.
            current = Math.min(target, (int) Math.round(current * 1.15));
            return current;
        }
        return 0;
    }
}
