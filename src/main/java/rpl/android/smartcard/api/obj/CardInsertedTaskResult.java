/*
 * Declares an empty class with no fields or methods.
 */
package rpl.android.smartcard.api.obj;

public class CardInsertedTaskResult {
}
