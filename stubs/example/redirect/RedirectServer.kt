// Stand-in for the redirect server at redirect.example, which can't be had here: HTTPS on port 443 of this
// machine, redirecting /aw8npr to [pageUrl] and serving that page.
package example.redirect

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import java.net.InetSocketAddress
import java.net.URI
import javax.net.ssl.SSLContext

class RedirectServer(pageUrl: String) {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        server.createContext("/aw8npr") { exchange ->
            exchange.responseHeaders.add("Location", pageUrl)
            exchange.sendResponseHeaders(302, -1)
            exchange.close()
        }
        server.createContext(URI(pageUrl).path) { exchange ->
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
