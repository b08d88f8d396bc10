/*
 * Tests the updater's create and checksum commands directly, and holds helpers UpdateTest reuses:
 * a SHA-256 hex digest of a file and a fixed OLD/NEW pair. For create, the tests check the
 * appended checksum line, a PATCH.gz that decompresses to PATCH, repeat runs and a NEW that can't
 * be read. For checksum, they check the line appended to a file in the working folder.
 */
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class UpdaterTest {
    @TempDir
    Path dir;

    static String sha256( Path file ) throws Exception {
        // HexFormat.of() gives lowercase hex, which must match the hex in the lines under test.
        return HexFormat.of().formatHex( MessageDigest.getInstance( "SHA-256" ).digest( Files.readAllBytes( file ) ) );
    }

    // NEW is OLD with bytes inserted in the middle
    static void writeOldNew( Path oldFile, Path newFile ) throws IOException {
        // OLD is 5000 bytes. NEW is OLD's first 2500, then the 22 bytes of the inserted text, then
        // OLD's last 2500, so NEW is 5022 bytes and shares both halves with OLD.
        byte[] old = new byte[5000];
        for ( int i = 0; i < old.length; i++ ) old[i] = (byte) ( i * 31 + i / 7 );
        Files.write( oldFile, old );
        try ( var out = Files.newOutputStream( newFile ) ) {
            out.write( old, 0, 2500 );
            out.write( "inserted in the middle".getBytes() );
            out.write( old, 2500, 2500 );
        }
    }

    @Test
    void createWritesPatchGzipAndAppendsChecksumLine() throws Exception {
        Path oldFile = dir.resolve( "old.bin" ), newFile = dir.resolve( "new.bin" );
        Path patch = dir.resolve( "old-new.gdiff" ), chk = dir.resolve( "chk.txt" );
        writeOldNew( oldFile, newFile );
        String[] args = { "create", oldFile.toString(), newFile.toString(), patch.toString(), chk.toString() };

        assertEquals( 1, new updater().create( args ) );
        // The fields in order are OLD's path, OLD's hash, OLD's size of 5000, PATCH's path and the
        // hash of the uncompressed PATCH.
        String expected = oldFile + "," + sha256( oldFile ) + ",5000," + patch + "," + sha256( patch );
        assertEquals( List.of( expected ), Files.readAllLines( chk ) );
        try ( InputStream gz = new GZIPInputStream( Files.newInputStream( Paths.get( patch + ".gz" ) ) ) ) {
            assertArrayEquals( Files.readAllBytes( patch ), gz.readAllBytes() );
        }

        // A second run appends an identical line instead of replacing the first.
        assertEquals( 1, new updater().create( args ) );
        assertEquals( List.of( expected, expected ), Files.readAllLines( chk ) );

        // NEW can't be read: nothing is recorded
        Path chk2 = dir.resolve( "chk2.txt" );
        assertEquals( 0, new updater().create( new String[] { "create", oldFile.toString(), dir.resolve( "missing.bin" ).toString(), patch.toString(), chk2.toString() } ) );
        assertFalse( Files.exists( chk2 ) );
    }

    @Test
    void checksumAppendsLineToPtdChecksums() throws Exception {
        Path file = dir.resolve( "abc.txt" );
        Files.writeString( file, "abc" );
        Path chk = Paths.get( "ptd-checksums.chk" );
        // ptd-checksums.chk lives in the working folder, not the temp folder, so it may hold lines
        // from earlier runs. Only the lines after before are compared.
        int before = Files.exists( chk ) ? Files.readAllLines( chk ).size() : 0;
        String[] args = { "checksum", file.toString(), "secret" };

        assertEquals( 1, new updater().checksum( args ) );
        assertEquals( 1, new updater().checksum( args ) );
        List<String> lines = Files.readAllLines( chk );
        // This is the well-known SHA-256 of abc. The third argument doesn't appear in the line.
        String expected = file + ",ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertEquals( before + 2, lines.size() );
        assertEquals( List.of( expected, expected ), lines.subList( before, before + 2 ) );
    }
}
