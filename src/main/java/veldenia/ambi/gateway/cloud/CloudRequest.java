/*
 * Builds and performs one HTTP or HTTPS call. Setters fill in the method, the body and the session
 * headers. send then queues the request on the connector's domain handler, or on a fresh thread
 * when there is no connector, and run executes it. The connector tracks the request from send
 * until the finally block in run removes it. Outcomes go out through the listeners: the response
 * listener for 200 or 204, and the error listener for other statuses, JSON parse failures and
 * thrown exceptions.
 */
package veldenia.ambi.gateway.cloud;

import veldenia.ambi.model.Domain;
import veldenia.ambi.model.UserAccount;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Executes a single HTTP or HTTPS request. */
public class CloudRequest implements Runnable
{
    private final CloudConnector connector;
    private final URL url;

    private HttpURLConnection connection;
    /**
     * Non-null from send until run finishes or abort clears it; while it is set, send refuses to
     * queue the request again.
     */
    private Runnable pending;
    /**
     * Set when the request is built without a connector or by cancel; run reads it only to decide
     * whether a failure switches the connector into flushing mode.
     */
    private boolean cancelled;

    private ErrorListener errorListener;
    private ResponseListener responseListener;

    private String method;
    private String contentType;
    private byte[] body;

    private String sessionId;
    private String userId;
    private String token;
    private String responseText;

    public CloudRequest(URL url, CloudConnector connector)
    {
        this.url = url;
        this.connector = connector;

        // A request without a connector starts out cancelled, and isCancelled reports it that way.
        if (connector == null)
        {
            cancelled = true;
        }
    }

    /**
     * Drops the live connection, swallowing any error from disconnect, and nulls the field so a
     * second call does nothing.
     */
    private void disconnect()
    {
        if (connection != null)
        {
            try
            {
                connection.disconnect();
            }
            catch (Throwable e)
            {
            }
            connection = null;
        }
    }

    private void execute() throws IOException
    {
        connection = (HttpURLConnection)(url.openConnection());

        // Wraps the existing SSL socket factory in TlsSocketFactory; if that fails the error is
        // logged and the connection keeps its original factory.
        if (connection instanceof HttpsURLConnection)
        {
            try
            {
                HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;

                SSLSocketFactory sslFactory = httpsConnection.getSSLSocketFactory();
                TlsSocketFactory tlsFactory = new TlsSocketFactory(this, sslFactory);

                httpsConnection.setSSLSocketFactory(tlsFactory);
            }
            catch (Exception e)
            {
                CasaLog.error("sslContext " + e, e);
            }
        }

        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", contentType);

        // The session id is sent twice, as a custom header and as a JSESSIONID cookie.
        if (sessionId != null)
        {
            connection.setRequestProperty("X-Veldenia-Session", sessionId);
            connection.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
        }

        if (userId != null)
        {
            connection.setRequestProperty("X-Veldenia-User", userId);
        }

        if (token!= null)
        {
            connection.setRequestProperty("X-Veldenia-Token", token);
        }

        // Asks for an uncompressed body, so the bytes read below are the raw payload.
        connection.setRequestProperty("Accept-Encoding", "identity");

        if (connector != null)
        {
            connection.setRequestProperty("User-Agent", connector.getDomain().getCasa().buildUserAgent());
        }

        if (connector != null && CloudConnector.DEBUG)
        {
            connection.setRequestProperty("X-Veldenia-Dev", "true");
        }

        // A missing or empty body, such as the one left by clearBody, writes nothing; otherwise
        // the exact length is declared through fixed-length streaming before the bytes are
        // written.
        if (body != null && body.length > 0)
        {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);

            OutputStream stream = connection.getOutputStream();
            stream.write(body);
            stream.flush();
        }

        int status = connection.getResponseCode();
        byte[] response;

        // Only 200 and 204 count as success; any other status, other 2xx codes included, goes to
        // the error listener.
        if (status == 200 || status == 204)
        {
            response = UiUtils.readStream(connection.getInputStream());
        }
        else
        {
            response = UiUtils.readStream(connection.getErrorStream());

            // A non-empty error body is decoded as UTF-8, with the server's status message as
            // fallback; an empty error body leaves responseText unchanged, so the listener may
            // receive null.
            if (response != null && response.length > 0)
            {
                try
                {
                    responseText = new String(response, 0, response.length, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                if (responseText == null)
                {
                    responseText = connection.getResponseMessage();
                }
            }

            if (errorListener != null)
            {
                errorListener.onError(status, responseText);
            }

            return;
        }

        // The payload is handed on by Content-Type: JSON is parsed by JSONTokener into a
        // JSONObject, JSONArray or other JSON value; XML or plain text arrives as a String;
        // anything else, or a missing header, arrives as the raw byte array.
        String responseType = connection.getHeaderField("Content-Type");

        if (responseType != null && responseType.contains("application/json"))
        {
            try
            {
                JSONTokener json = new JSONTokener(new String(response, "UTF-8"));

                if (responseListener != null)
                {
                    responseListener.onResponse(status, json.nextValue());
                }
            }
            catch (JSONException e)
            {
                if (errorListener != null)
                {
                    errorListener.onError(status, e.toString());
                }
            }
        }
        else if (responseType != null && (responseType.contains("text/xml") || responseType.contains("text/plain")))
        {
            if (responseListener != null)
            {
                String xml = new String(response, "UTF-8");

                responseListener.onResponse(status, xml);
            }
        }
        else
        {
            if (responseListener != null)
            {
                responseListener.onResponse(status, response);
            }
        }
    }

    /**
     * Closes the connection and clears pending so the request can be sent again; it does not set
     * cancelled and calls no listener itself.
     */
    public void abort()
    {
        disconnect();

        this.pending = null;
    }

    public void setErrorListener(ErrorListener errorListener)
    {
        this.errorListener = errorListener;
    }

    public void setResponseListener(ResponseListener responseListener)
    {
        this.responseListener = responseListener;
    }

    public void setMethod(String method)
    {
        this.method = method;
    }

    /**
     * The body is the UTF-8 bytes of the JSON text; an error while encoding is only logged.
     */
    public void setJsonBody(JSONObject json)
    {
        this.contentType = "application/json";

        try
        {
            this.body = json.toString().getBytes("UTF-8");
        }
        catch (Exception e)
        {
            CasaLog.error("setJsonBody failed with " + e, e);
        }
    }

    public void setBody(byte[] body, String contentType)
    {
        this.body = body;
        this.contentType = contentType;
    }

    public void send()
    {
        if (this.pending != null)
        {
            CasaLog.info("request to " + url + " already running!");
            return;
        }

        // The request is registered with the connector before pending is set and before it is
        // queued.
        if (connector != null)
        {
            connector.addRequest(this);
        }

        this.pending = this;

        // Without a connector a new thread runs the request; otherwise it is posted to the
        // domain's handler.
        if (connector == null)
        {
            new Thread(pending).start();
        }
        else
        {
            connector.getDomain().getHandler().post(pending);
        }
    }

    public void setSession(String sessionId)
    {
        this.sessionId = sessionId;

        // Also copies the current user's session value into the user-id header, but only when the
        // connector, the domain and the user are all present.
        if (connector != null)
        {
            Domain domain = connector.getDomain();
            if (domain != null)
            {
                UserAccount user = domain.getUser();
                if (user != null)
                {
                    setUserId(user.getSession());
                }
            }
        }
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public boolean isCancelled()
    {
        return this.cancelled;
    }

    /**
     * With an empty body, execute writes no request body but still declares application/json.
     */
    public void clearBody()
    {
        this.body = new byte[0];
        this.contentType = "application/json";
    }

    void setUserId(String userId)
    {
        this.userId = userId;
    }

    /**
     * Only sets the flag; a request that is already running continues.
     */
    public void cancel()
    {
        this.cancelled = true;
    }

    public URL getUrl()
    {
        return url;
    }

    @Override
    public void run()
    {
        try
        {
            execute();
        }
        catch (Throwable e)
        {
            // A failure of a request that is not cancelled switches the connector into flushing
            // mode.
            if (connector != null && !cancelled)
            {
                connector.setFlushing(true);
            }

            // The body may hold credentials, so only its size is logged.
            CasaLog.error("failed to execute " + url + " with body of " + (body != null ? body.length : 0) + " bytes", e);

            responseText = e.toString();

            if (errorListener != null)
            {
                // Exceptions are reported with status -1 and the exception text.
                errorListener.onError(-1, responseText);
            }
        }
        finally
        {
            // Cleanup runs on success and on failure: pending is cleared, the connection is closed
            // and the request is unregistered from the connector.
            pending = null;
            disconnect();

            if (connector != null)
            {
                connector.removeRequest(this);
            }
        }
    }
}
