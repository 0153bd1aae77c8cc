/*
 * Stand-in for the stats and app catalogue servers that the code names, which can't be had here.
 * It runs on this machine and is reached as the JVM's HTTP proxy, so the code keeps its URLs: a
 * request's path under /apps/ is served from stubs/catalogue, and every request, the install and
 * uninstall reports among them, is answered and logged.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public final class StubServer
{
    private final HttpServer server;
    private final List<String> requests = new Vector<>();

    private StubServer(File catalogue) throws Exception
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            requests.add(uri);
            System.out.println("stub server: " + exchange.getRequestMethod() + " " + uri);
            String path = exchange.getRequestURI().getPath();
            File file = new File(catalogue, path.substring(path.lastIndexOf('/') + 1));
            byte[] body = path.startsWith("/apps/") && file.isFile() ? Files.readAllBytes(file.toPath()) : "OK".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try(OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
    }

    /** Starts the server and makes it the HTTP proxy of this JVM. */
    public static StubServer start(File catalogue) throws Exception
    {
        StubServer stub = new StubServer(catalogue);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.server.getAddress().getPort()));
        return stub;
    }

    /** The URIs requested so far, in order: a copy, since the server thread keeps adding. */
    public List<String> requests()
    {
        return new ArrayList<>(requests);
    }

    public void stop()
    {
        server.stop(0);
    }
}
