/*
 * Names the authorization types; NotUsed holds ordinal zero, before AuthTypeNone.
 */
package veldenia.ambi.gateway.bluetooth;

public enum AuthType {
    NotUsed, AuthTypeNone, AuthTypeVisitor, AuthTypeManager, AuthTypeMaster
}
