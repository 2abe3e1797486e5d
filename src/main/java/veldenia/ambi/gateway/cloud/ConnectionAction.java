/*
 * Work deferred until connectivity is known; implementations get whether the connection is usable.
 */
package veldenia.ambi.gateway.cloud;

public interface ConnectionAction
{
    void execute(boolean connectionOk);
}
