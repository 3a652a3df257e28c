/*
 * Declares no members, so implementing it adds no methods.
 */
package rpl.android.smartcard.interfaces;

public interface IMetadataAccess
{

}
