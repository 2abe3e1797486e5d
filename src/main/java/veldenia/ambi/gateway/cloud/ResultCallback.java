/*
 * Final receiver of an operation's Result plus an optional, operation-specific parameter.
 */
package veldenia.ambi.gateway.cloud;

public interface ResultCallback
{
    void onResult(Result result, Object parameter);
}
