package fr.lannedor.rent.host;

import org.apache.http.HttpHost;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Host: the framework's org.apache.http.legacy opens a connection whose scheme has a layered
 * socket factory (TLS) as a plain socket first, then layers that factory over it; the 4.0 library
 * the host has in its place asks the layered factory to connect, which ACRA's TLS factory leaves
 * to the framework. So the framework's way runs here; and its TLS socket factory, whose OpenSSL
 * sockets the host lacks, hands out the host's own TLS sockets.
 */
@Implements(className = "org.apache.http.impl.conn.DefaultClientConnectionOperator", isInAndroidSdk = false)
public class LegacyHttp {

    @RealObject
    private Object operator;

    @Implementation
    public void openConnection(OperatedClientConnection conn, HttpHost target, InetAddress local,
                               HttpContext context, HttpParams params) throws IOException {
        Scheme scheme = ReflectionHelpers.<SchemeRegistry>getField(operator, "schemeRegistry").getScheme(target.getSchemeName());
        SocketFactory factory = scheme.getSocketFactory();
        SocketFactory plain = factory instanceof LayeredSocketFactory ? PlainSocketFactory.getSocketFactory() : factory;
        int port = scheme.resolvePort(target.getPort());
        Socket socket = plain.connectSocket(plain.createSocket(), target.getHostName(), port, local, 0, params);
        if (factory instanceof LayeredSocketFactory) {
            socket = ((LayeredSocketFactory) factory).createSocket(socket, target.getHostName(), port, true);
        }
        conn.opening(socket, target);
        ReflectionHelpers.callInstanceMethod(operator, "prepareSocket", ClassParameter.from(Socket.class, socket),
                ClassParameter.from(HttpContext.class, context), ClassParameter.from(HttpParams.class, params));
        conn.openCompleted(factory.isSecure(socket), params);
    }

    @Implements(android.net.SSLCertificateSocketFactory.class)
    public static class Tls {

        @Implementation
        protected Socket createSocket(InetAddress address, int port) throws IOException {
            return HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(address, port);
        }

        @Implementation
        protected void setHostname(Socket socket, String hostName) {
            SSLParameters parameters = ((SSLSocket) socket).getSSLParameters();
            parameters.setServerNames(Collections.singletonList(new SNIHostName(hostName)));
            ((SSLSocket) socket).setSSLParameters(parameters);
        }
    }
}
