/*
 * Declares an empty final class with no members or behavior.
 */
package veldenia.ambi.gateway.bluetooth;

final class SceneTypeMap {
}
