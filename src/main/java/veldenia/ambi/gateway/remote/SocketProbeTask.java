/*
 * Runs before a websocket client connects: for wss streams it makes one HTTPS request to a derived
 * address and builds the client's socket from that connection's SSL factory; other schemes go
 * straight to connect().
 */
package veldenia.ambi.gateway.remote;

import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import veldenia.ambi.util.CasaLog;
import org.java_websocket.client.WebSocketClient;

// For wss streams, contacts the matching https endpoint and hands the client a socket
// with the enabled protocols set; the client's connect() is called in every case.
class SocketProbeTask implements Runnable {
    final WebSocketClient callback;
    final CloudStream stream;
    SocketProbeTask(CloudStream stream, WebSocketClient callback) { this.stream = stream; this.callback = callback; }
    @Override public void run() {
        if (stream.uri.getScheme().startsWith("wss")) {
            String url = "https" + stream.uri.toString().substring(3);
            url = url.replace("/bridge/", "/api/");
            if (url.endsWith("/"))
                url += "version/android";
            else
                url += "/ping";
	    CasaLog.info("" + this + " testUrl=" + url);
            try {
                HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
                if (conn != null) {
                    SSLSocketFactory socketFactory = conn.getSSLSocketFactory();
                    TlsSocketFactory factory = new TlsSocketFactory(this, socketFactory);
                    // The socket is set before the response is read; any exception in this block
                    // is logged and connect() still runs, with no socket set if the failure came
                    // first.
                    callback.setSocket(factory.createSocket());
                    try {
		    CasaLog.info("set my socket " + conn.getResponseCode() + " mes=" + conn.getResponseMessage());
                        // getInputStream throws for error responses, so the error stream is tried
                        // first; the body is closed unread and the connection disconnected either
                        // way.
                        InputStream in = conn.getErrorStream();
                        if (in == null)
                            in = conn.getInputStream();
                        in.close();
                    } finally {
                        conn.disconnect();
                    }
            }
            } catch (Exception e) {
	    CasaLog.error("sslContext " + e, e);
            }

        }
        callback.connect();
    }
}
