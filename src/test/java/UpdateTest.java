/*
 * Runs the updater's update command end to end against a local HTTP server from UpdateServer,
 * passing localhost and the server's port as the proxy arguments. Each test first publishes a
 * patch with the create command: the compressed patch goes into the site and the list file gets a
 * header line plus create's checksum entry. The test then checks update's return code and whether
 * OUT was written.
 */
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

// update through the stand-in for the update site, reached as the program's proxy
class UpdateTest {
    @TempDir
    Path dir;
    Path site, oldFile, newFile, out;
    HttpServer server;

    @BeforeEach
    void setUp() throws Exception {
        site = Files.createDirectory( dir.resolve( "site" ) );
        oldFile = dir.resolve( "old.bin" );
        newFile = dir.resolve( "new.bin" );
        out = dir.resolve( "out.bin" );
        UpdaterTest.writeOldNew( oldFile, newFile );
        // Port 0 lets the system pick a free port, which update reads back through
        // server.getAddress().
        server = UpdateServer.start( site, 0 );
    }

    @AfterEach
    void tearDown() {
        server.stop( 0 );
    }

    // create with a bare PATCH name, then fill the site as the README says; returns the list's entry
    String publish( String patch ) throws Exception {
        Path chk = dir.resolve( patch + ".chk" );
        assertEquals( 1, new updater().create( new String[] { "create", oldFile.toString(), newFile.toString(), patch, chk.toString() } ) );
        // The patch name is bare, so create writes PATCH and PATCH.gz in the current working
        // folder. Only the .gz moves into the site, and the plain PATCH is deleted there.
        Files.move( Paths.get( patch + ".gz" ), site.resolve( patch + ".gz" ) );
        Files.delete( Paths.get( patch ) );
        String entry = Files.readString( chk );
        // The list is rewritten whole, so it holds exactly the header line and this one entry.
        Files.writeString( site.resolve( "spec-chksums.gdiff.bin" ), "SPEC update list\n" + entry );
        return entry;
    }

    int update( Path in ) {
        return new updater().update( new String[] { "update", in.toString(), out.toString(), "localhost", String.valueOf( server.getAddress().getPort() ) } );
    }

    @Test
    void updateFetchesAndAppliesPatch() throws Exception {
        String entry = publish( "e2e.gdiff" );

        assertEquals( 0, update( oldFile ) );
        assertArrayEquals( Files.readAllBytes( newFile ), Files.readAllBytes( out ) );

        // a PATCH named with a folder is fetched from that folder of the site into the current folder
        Files.delete( out );
        Files.move( site.resolve( "e2e.gdiff.gz" ), Files.createDirectory( site.resolve( "sub" ) ).resolve( "e2e.gdiff.gz" ) );
        // The surrounding commas limit the replace to the PATCH field of the entry.
        Files.writeString( site.resolve( "spec-chksums.gdiff.bin" ), "SPEC update list\n" + entry.replace( ",e2e.gdiff,", ",sub/e2e.gdiff," ) );
        assertEquals( 0, update( oldFile ) );
        assertArrayEquals( Files.readAllBytes( newFile ), Files.readAllBytes( out ) );
    }

    @Test
    void updateErrorPathsWriteNoOutput() throws Exception {
        String entry = publish( "err.gdiff" );
        Path list = site.resolve( "spec-chksums.gdiff.bin" );

        // When IN doesn't exist, update still returns 0 but writes nothing.
        assertEquals( 0, update( dir.resolve( "missing.bin" ) ) );
        assertFalse( Files.exists( out ) );

        Files.writeString( out, "already here" );
        // An existing OUT is left untouched, again with a return of 0.
        assertEquals( 0, update( oldFile ) );
        assertEquals( "already here", Files.readString( out ) );
        Files.delete( out );

        // NEW passed as IN has a different checksum from the OLD recorded in the entry, and update
        // returns 2.
        assertEquals( 2, update( newFile ) );
        assertFalse( Files.exists( out ) );

        // OUT can't be written: the patch fails to apply
        Path outDir = dir.resolve( "no-such-folder" );
        out = outDir.resolve( "out.bin" );
        // The parent folder isn't created, so writing OUT fails and update returns 1.
        assertEquals( 1, update( oldFile ) );
        assertFalse( Files.exists( outDir ) );
        out = dir.resolve( "out.bin" );

        // a PATCH.gz whose content doesn't match the checksum in its line
        new updater().gzipFile( newFile.toString(), site.resolve( "err.gdiff.gz" ).toString() );
        // System.out is swapped to capture the message and restored in finally, so a failed
        // assertion can't leave it redirected.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut( new PrintStream( printed, true ) );
        try {
            assertEquals( 0, update( oldFile ) );
        } finally {
            System.setOut( stdout );
        }
        assertTrue( printed.toString().contains( "Patch file is corrupt" ) );
        assertFalse( Files.exists( out ) );

        // A first line other than the header makes update reject the list.
        Files.writeString( list, "NOT A LIST\n" + entry );
        assertEquals( 0, update( oldFile ) );
        assertFalse( Files.exists( out ) );

        Files.delete( list );
        // With the list gone, the server answers 404 and update returns 1.
        assertEquals( 1, update( oldFile ) );
        assertFalse( Files.exists( out ) );
    }
}
