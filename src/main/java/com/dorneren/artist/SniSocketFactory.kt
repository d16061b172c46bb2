/*
 * Wraps an SSLSocketFactory so every socket it creates is given a fixed SNI hostname. Each
 * createSocket overload calls the matching method on the wrapped factory, casts the result to
 * SSLSocket, passes it to service.setSni with the hostname set in the constructor, and returns it.
 * The cipher suite queries go straight to the wrapped factory.
 */
package com.dorneren.artist

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * 自定义 SSLSocketFactory 包装器，确保所有通过此 factory 创建的 socket 都设置 SNI 主机名。
 */
class SniSocketFactory(
    private val factory: SSLSocketFactory,
    private val service: KeepAliveService,
    private val hostname: String
) : SSLSocketFactory() {

    /**
     * The layered form wraps an existing socket; the hostname passed to setSni is the
     * constructor's, whatever the host argument is.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        // The cast throws ClassCastException if the wrapped factory returns a socket that is not
        // an SSLSocket.
        val socket = factory.createSocket(s, host, port, autoClose) as SSLSocket
        service.setSni(socket, hostname)
        return socket
    }

    override fun createSocket(host: String, port: Int): Socket {
        val socket = factory.createSocket(host, port) as SSLSocket
        service.setSni(socket, hostname)
        return socket
    }

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
        val socket = factory.createSocket(host, port, localHost, localPort) as SSLSocket
        service.setSni(socket, hostname)
        return socket
    }

    override fun createSocket(host: InetAddress, port: Int): Socket {
        val socket = factory.createSocket(host, port) as SSLSocket
        service.setSni(socket, hostname)
        return socket
    }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        val socket = factory.createSocket(address, port, localAddress, localPort) as SSLSocket
        service.setSni(socket, hostname)
        return socket
    }

    override fun getDefaultCipherSuites(): Array<String> = factory.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = factory.supportedCipherSuites
}
