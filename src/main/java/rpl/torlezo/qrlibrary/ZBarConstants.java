package rpl.torlezo.qrlibrary;

/**
 * Marker for the scanner activities; they use none of its members, so it declares none.
 */
public interface ZBarConstants
{
}
