/*
 * Receives the status and body of a successful response, with the body already decoded by content
 * type.
 */
package veldenia.ambi.gateway.cloud;

public interface ResponseListener
{
    void onResponse(int statusCode, Object response);
}
