package se.jalnelia.bolltest;

/**
 * The mid-exposure instant of a frame: the sensor timestamp plus half the exposure and, on
 * rolling-shutter sensors, the skew share of the given row.
 */
final class ObservationTime {

    /**
     * @param frameTimestampNs sensor timestamp of the frame
     * @param exposureNs       exposure time, or {@code null}
     * @param scanTimeNs       rolling-shutter skew over the full frame, or {@code null}
     * @param row              the row of interest
     * @param rows             number of rows; under 2 no skew is applied
     */
    static long midExposureNs(long frameTimestampNs, Long exposureNs, Long scanTimeNs, double row, int rows) {
        double t = frameTimestampNs;
        if (exposureNs != null) t += exposureNs / 2.0;
        if (scanTimeNs != null && rows > 1) {
            // The row share is clamped to [0, 1]. Example: row 540 of 1081 rows adds half the scan
            // time.
            t += scanTimeNs * Math.max(0.0, Math.min(1.0, row / (double) (rows - 1)));
        }
        return Math.round(t);
    }
}
