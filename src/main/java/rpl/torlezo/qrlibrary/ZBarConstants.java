package rpl.torlezo.qrlibrary;

/**
 * Marker for the scanner activities; the extras they use are these string keys.
 */
public interface ZBarConstants
{
    String SCAN_MODES = "SCAN_MODES";
    String SCAN_RESULT = "SCAN_RESULT";
    String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
}
