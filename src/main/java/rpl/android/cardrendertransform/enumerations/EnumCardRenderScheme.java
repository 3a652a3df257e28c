/*
 * A fixed set of card scheme names, written without spaces.
 */
package rpl.android.cardrendertransform.enumerations;

public enum EnumCardRenderScheme {
    CSCS, EngineeringServicesSKILLcard, RPL, TICA, CCDO, JIBPMES, IPAF, OPENDOORS, TARMAC
}
