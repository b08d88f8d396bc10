// Stand-in for the update site www.updates.example, which can't be had here.
// It serves the files of one folder under /power/ptd_patches/ on localhost; the updater
// reaches it through its proxy arguments: update IN OUT localhost PORT.
// Start: java stubs/UpdateServer.java FOLDER PORT

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer {
    static final String PREFIX = "/power/ptd_patches/";

    public static void main( String[] args ) throws IOException {
        HttpServer server = start( Paths.get( args[0] ), Integer.parseInt( args[1] ) );
        System.out.println( "Update site stand-in serving " + args[0] + " on localhost:" + server.getAddress().getPort() );
    }

    // port 0 takes a free port: server.getAddress().getPort() tells which
    public static HttpServer start( Path folder, int port ) throws IOException {
        HttpServer server = HttpServer.create( new InetSocketAddress( "localhost", port ), 0 );
        server.createContext( PREFIX, exchange -> {
            // a proxy client sends the full URL; its path is the same as a direct client's
            Path file = folder.resolve( exchange.getRequestURI().getPath().substring( PREFIX.length() ) );
            if ( !Files.isRegularFile( file ) ) {
                exchange.sendResponseHeaders( 404, -1 );
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes( file );
            exchange.sendResponseHeaders( 200, body.length );
            try ( OutputStream out = exchange.getResponseBody() ) {
                out.write( body );
            }
        } );
        server.start();
        return server;
    }
}
