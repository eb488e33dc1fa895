/*
 * Wraps the platform's default SSL socket factory so that every socket it creates has SSLv2 and
 * SSLv3 removed from its enabled protocols. Instances come only from create, which returns null
 * when no usable default factory exists. The cipher-suite queries are passed through unchanged,
 * and each createSocket overload hands the delegate's socket to decorate before returning it.
 */
package io.repro.android.util;

import io.repro.android.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * This SSLSocketFactory removes some hazardous protocols.
 */
public final class SSLSocketFactory extends javax.net.ssl.SSLSocketFactory {

    private static final String PROTOCOL_SSLV3 = "SSLv3";
    private static final String PROTOCOL_SSLV2 = "SSLv2";

    private final javax.net.ssl.SSLSocketFactory mDelegate;

    private static javax.net.ssl.SSLSocketFactory getDelegate() {
        // getDefault is the static method inherited from javax.net.ssl.SSLSocketFactory, so this
        // asks for the platform default factory.
        SocketFactory socketFactory = SSLSocketFactory.getDefault();
        if (socketFactory != null && socketFactory instanceof javax.net.ssl.SSLSocketFactory) {
            return (javax.net.ssl.SSLSocketFactory) socketFactory;
        }
        return null;
    }

    /**
     * Returns null when the default factory is not an SSL factory, so callers need a fallback.
     */
    public static SSLSocketFactory create() {
        javax.net.ssl.SSLSocketFactory delegate = getDelegate();
        if (delegate != null) {
            return new SSLSocketFactory(delegate);
        } else {
            return null;
        }
    }

    private SSLSocketFactory(javax.net.ssl.SSLSocketFactory sslSocketFactory) {
        mDelegate = sslSocketFactory;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; autoClose decides whether closing the
        // result also closes s.
        return decorate(mDelegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return decorate(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return decorate(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return decorate(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return decorate(mDelegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Null or non-SSL sockets pass through untouched. For an SSLSocket, enabled [SSLv3, TLSv1,
     * TLSv1.2] becomes [TLSv1, TLSv1.2].
     */
    private Socket decorate(Socket socket) {
        if (socket != null && (socket instanceof SSLSocket)) {
            SSLSocket sslSocket = (SSLSocket) socket;

            // exclude disabled protocols
            List<String> enabledProtocols = new ArrayList<String>(Arrays.asList(sslSocket.getEnabledProtocols()));
            removeLegacyProtocols(enabledProtocols);

            // No enabled protocols are left; try all protocols supported by this device
            if (enabledProtocols.size() == 0) {
                Log.w("Try to connect by using supported protocols");
                // Fallback for when only legacy protocols were enabled: with enabled [SSLv3] and
                // supported [SSLv3, TLSv1], the socket ends up with [TLSv1].
                enabledProtocols = new ArrayList<String>(Arrays.asList(sslSocket.getSupportedProtocols()));
                removeLegacyProtocols(enabledProtocols);
            }

            setEnabledProtocols(sslSocket, enabledProtocols);
        }
        return socket;
    }

    /**
     * Disable {@link #PROTOCOL_SSLV2} and {@link #PROTOCOL_SSLV3}
     */
    private void removeLegacyProtocols(List<String> protocols) {
        // List.remove(Object) drops only the first equal entry; a missing name leaves the list
        // unchanged.
        protocols.remove(PROTOCOL_SSLV3);
        protocols.remove(PROTOCOL_SSLV2);
    }

    private void setEnabledProtocols(SSLSocket socket, List<String> protocols) {
        // The prior protocols are read before the change only so the verbose log can show before
        // and after.
        String[] previous = socket.getEnabledProtocols();

        String[] enabled = new String[protocols.size()];
        protocols.toArray(enabled);
        socket.setEnabledProtocols(enabled);

        Log.v("Enabled protocols: [" + concatStrings(previous) + "] -> [" + concatStrings(enabled) + "]");
    }

    private String concatStrings(String[] a) {
        StringBuilder b = new StringBuilder();
        for (String e: a) {
            // The separator goes in only once something has been appended, so [TLSv1, TLSv1.2]
            // becomes "TLSv1, TLSv1.2".
            b.append(b.length() == 0 ? "" : ", ").append(e);
        }
        return b.toString();
    }
}
