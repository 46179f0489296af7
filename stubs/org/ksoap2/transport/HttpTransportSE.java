package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Stand-in for ksoap2-android's HttpTransportSE (not served by any registry here): only the members
 * this project calls. call() POSTs the envelope's SOAP 1.1 request to the URL with a quoted SOAPAction
 * header, Content-Type text/xml and the given extra headers (e.g. Authorization), reads the answer
 * into envelope.bodyIn, and throws IOException when the connection fails, the server answers a SOAP
 * Fault, or the answer is not a SOAP envelope (an HTTP error status without a SOAP body included).
 * Connections come from getServiceConnection(), which subclasses may override.
 */
public class HttpTransportSE {
    /** Kept for callers; this stand-in keeps no request/response dumps. */
    public boolean debug;

    private final String url;
    private final int timeout;
    private int readTimeout;

    HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
        this.readTimeout = timeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /** A new connection to this transport's URL, with its connect and read timeouts. */
    public ServiceConnection getServiceConnection() throws IOException {
        return new ServiceConnection(url, timeout, readTimeout);
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        call(soapAction, envelope, null);
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope, List<HeaderProperty> headers)
            throws IOException {
        byte[] request = envelope.createRequestData();
        envelope.bodyIn = null;

        ServiceConnection connection = getServiceConnection();
        connection.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setRequestProperty("Accept", "text/xml, application/soap+xml, */*");
        if (headers != null) {
            for (HeaderProperty h : headers) {
                if (h != null && h.getKey() != null && h.getValue() != null)
                    connection.setRequestProperty(h.getKey(), h.getValue());
            }
        }

        byte[] answer;
        int status;
        try {
            status = connection.post(request);
            InputStream in = connection.responseStream(status);
            answer = in == null ? new byte[0] : readAll(in);
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }

        boolean ok = status >= 200 && status < 300;
        if (answer.length == 0) {
            if (ok)
                return; // nothing in the answer: bodyIn stays null
            throw new IOException("HTTP " + status + " without a body");
        }
        try {
            envelope.parseResponse(new ByteArrayInputStream(answer));
        } catch (IOException e) {
            // a Fault is reported as such; anything else that is not SOAP with the HTTP status
            if (ok || envelope.bodyIn != null)
                throw e;
            throw new IOException("HTTP " + status + ": " + e.getMessage(), e);
        }
        if (!ok && envelope.bodyIn == null)
            throw new IOException("HTTP " + status + " with an empty SOAP body");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
