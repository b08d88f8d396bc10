/*
 * Command-line tool that builds, records and applies binary patches in GDiff format. main picks a
 * command from the first argument and exits with the int that command returns. create diffs an old
 * file against a new one, gzips the patch and appends a five-field CSV record. update downloads a
 * manifest of such records, matches the local file by SHA-256 and size, then fetches, unzips,
 * verifies and applies the listed patch. The shared helpers handle HTTP download, hex SHA-256 and
 * gzip in both directions.
 */
import com.nothome.delta.Delta;
import com.nothome.delta.GDiffPatcher;
import com.nothome.delta.GDiffWriter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

//
// Binary update utility: creates, checksums and applies gzipped GDiff patches.
//

public class updater {
    /**
     * Each command returns its own code to System.exit. create and checksum return 1 on success
     * and 0 on failure, and Usage returns 0.
     */
    public static void main( String[] args ) {
        System.out.println( "Example Binary Update Utility, Version 0.4, 2016-02-03" );
        System.out.println( "Copyright 2016 Example Benchmark Group (EBG)\n" );

                    // With fewer than two arguments no command is tried, and control falls through
                    // to the usage message.
                    if (args.length >= 2)
                    {
                        // create reads four operands: the old file, the new file, the patch output
                        // path and the record file path.
                        if (args[0].equals("create") && (args.length >= 5) ) {
                            System.exit( new updater().create( args ) );
                        }
                        if (args[0].equals("checksum") && (args.length >= 3) ) {
                            System.exit( new updater().checksum( args ) );
                        }
                        else if (args[0].equals("update") && (args.length >= 3) && (args.length <= 5))
                        {
                            // update accepts two to four operands: the input file, the output
                            // file, an optional proxy host and an optional proxy port.
                            System.exit( new updater().update( args ) );
                        }
                    }

                    // Reached only when no command matched its name and argument count, because
                    // each matched branch ends the JVM.
                    System.exit( new updater().Usage() );

    }

    /**
     * Writes the patch from in1 to in2, saves a gzipped copy beside it, then appends
     * "oldName,oldHash,oldSize,patchName,patchHash" to chkfile. This is the same five-field layout
     * that update parses.
     */
    public int create ( String[] args ) {
 
       String in1 = args[1];
       String in2 = args[2];
       String outfile = args[3];
       String chkfile = args[4];

        File file1 = new File( in1 );
        File file2 = new File( in2 );
        

        try (OutputStream out = new FileOutputStream(outfile)) {
            GDiffWriter writer = new GDiffWriter( out );
            Delta delta = new Delta();
            // The writer receives the instructions that rebuild file2 from file1, so file1 must be
            // the older file.
            delta.compute(file1, file2, writer);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }

        // The uncompressed patch stays on disk and the compressed copy gets ".gz" appended to its
        // name. A gzip failure returns 0 before any record is written.
        if ( !gzipFile( outfile, outfile + ".gz" ) ) return 0;

        try {

            String chk1 = getChecksum(in1);
            // The hash is of the uncompressed patch, because update compares it after unzipping
            // the download.
            String chk2 = getChecksum(outfile);
            System.out.println( "chk1 " + chk1 + ", chk2 " + chk2 + "\n" );

            // Opened in append mode, so repeated runs add one record per line to the same file.
            PrintWriter printwriter = new PrintWriter(new FileOutputStream(new File(chkfile),true));
            printwriter.println(in1 + "," + chk1 + "," + file1.length() + "," + outfile + "," + chk2);
            printwriter.close();

        }
        catch (Exception e) 
        {
            e.printStackTrace();
            return 0;
        }

        return 1;
    }


    /**
     * Appends "name,hash" to a fixed file in the working directory. These lines have two fields,
     * so update's parser, which needs five, would skip them.
     */
    public int checksum ( String[] args ) {
 
       String in1 = args[1];
       String password = args[2];

       String outfile = "ptd-checksums.chk";


        try {

            String chk1 = getChecksum(in1);
            System.out.println( "chk1 " + chk1 + "\n" );

            PrintWriter printwriter = new PrintWriter(new FileOutputStream(new File(outfile),true));
            printwriter.println(in1 + "," + chk1);
            printwriter.close();

        }
        catch (Exception e) 
        {
            e.printStackTrace();
            return 0;
        }

        return 1;
    }



    /**
     * rc carries the result: 0 on early failures, 1 from a failed fetch, 2 when manifest entries
     * exist but none match, and 1 after a successful match and patch.
     */
    public int update ( String[] args ) {
        String file1;
        String outfile;
        String proxyhost;

        proxyhost = "google.com";
        int rc = 0;
        int proxyport = 80;

                    file1 = args[1];
                    outfile = args[2];

                    boolean useproxy = false;
                    if (args.length > 3)
                    {
                        useproxy = true;
                        proxyhost = args[3];

                        if ( (args.length > 4) )
                        {
                            // A non-numeric port throws NumberFormatException, which is not caught
                            // here.
                            proxyport = Integer.parseInt(args[4]);
                        }
                    }
                    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyhost,proxyport));

                    // The tables are indexed from 1, so they hold at most 98 manifest entries. A
                    // 99th entry throws ArrayIndexOutOfBoundsException, which the IOException
                    // handlers do not catch.
                    String[] fileName = new String[99];
                    String[] fileCheckSum = new String[99];
                    String[] fileSize = new String[99];
                    String[] patchFile = new String[99];
                    String[] patchCheckSum = new String[99];

                    // check that input file exists
                    File checkFile = new File( file1 );
                    if ( !checkFile.exists() ) {
                        System.out.println("Input file " + file1 + " does not exist, aborting.");
                        return 0;
                    }
                    // Kept as text because it is compared with the manifest's size field as a
                    // string.
                    String inputFileSize = String.valueOf(checkFile.length());

                    // check that output file doesn't exist already
                    checkFile = new File( outfile );
                    // Refuses to overwrite, so an existing output file is never replaced.
                    if ( checkFile.exists() )
                    {
                        System.out.println("Output file " + outfile + " already exists, aborting.");
                        return 0;
                    }

                    String inputline;

                    System.out.println("Fetching latest update file from www.updates.example");
                    // The manifest is saved under a fixed name in the working directory. fetchFile
                    // returns 0 on success and 1 on any failure.
                    rc = fetchFile("http://www.updates.example/power/ptd_patches/spec-chksums.gdiff.bin", "spec-chksums.gdiff.bin", useproxy, proxy);
                    if ( rc > 0 )
                    {
                        System.out.println("Error fetching update file from www.updates.example");
                        return rc;
                    }

                    BufferedReader reader = null;
                    int linenum = 0;

                    try {
                        reader = new BufferedReader( new FileReader ("spec-chksums.gdiff.bin"));
                        String         line = null;

                        inputline = reader.readLine();
                        // The first line is a header that must start with "SPEC" and is not parsed
                        // as an entry.
                        if ( inputline == null || !inputline.startsWith("SPEC"))
                        {
                            System.out.println("Did not receive a valid updates file from updates.example, exiting.");
                            System.out.println("First line was '" + inputline + "'");
                            return 0;
                        }
                        // entries are stored from index 1 onwards
                        while(( line = reader.readLine()) != null) {
                            String[] lineSplit = line.split(",");
                            // Lines with fewer than five comma fields are skipped, and any fields
                            // past the fifth are ignored.
                            if ( lineSplit.length < 5 ) continue;

                            // Incremented before storing, so the first entry sits at index 1 and
                            // linenum ends as the entry count.
                            linenum++;
                            fileName[linenum] = lineSplit[0];
                            fileCheckSum[linenum] = lineSplit[1];
                            fileSize[linenum] = lineSplit[2];
                            patchFile[linenum] = lineSplit[3];
                            patchCheckSum[linenum] = lineSplit[4];
                        }

                   }
                   catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                    return 0;
                   }
                    catch (IOException ex ) {
                        ex.printStackTrace();
                        return 0;
                    }
                    finally
                    {
                        if ( reader != null )
                        {
                            // Runs on every exit from the try, including the early return after a
                            // bad header.
                            try{ reader.close(); } catch ( IOException ex ) { ex.printStackTrace(); }
                        }
                    }

                    // Identify input file
                    boolean found = false;
                    int foundid = 0;


                    try {

                        System.out.println("Calculating checksum for input file " + file1 + "...");
                        String chkSum = getChecksum(file1);

                        for ( int i = 1; i <= linenum; i++ )
                        {
                                // Both hash and size must match, and the first matching entry
                                // wins.
                                if ( (fileCheckSum[i]).equals(chkSum) && (fileSize[i]).equals(inputFileSize) )
                                {
                                    System.out.println("Checksum and size of " + fileName[i] + " are a match to input file.\n");
                                    rc = 1;
                                    found = true;
                                    foundid = i;
                                    break;
                                }
                                else
                                {
                                    // With an empty manifest the loop never runs, so rc stays 0
                                    // and 0 is returned below.
                                    rc = 2;
                                }
                        }

                    }

                    catch (Exception e) {
                        e.printStackTrace();
                        return rc;
                    }

                    if ( !found ) {
                        System.out.println("Unable to identify " + file1 + " as a released Example binary!");
                        return rc;
                    } else {

                        // getName drops any directory part, while the URL keeps the manifest's
                        // full relative path. For example, "v1/app.bin" is fetched from
                        // ".../ptd_patches/v1/app.bin.gz", saved as "app.bin.gz" and unzipped to
                        // "app.bin".
                        String patchFileName = new File( patchFile[foundid] ).getName();
                        String patchFileGZ = patchFileName + ".gz";

                        System.out.println( "Fetching patch file from www.updates.example" );
                        String fetchFileName = "http://www.updates.example/power/ptd_patches/" + patchFile[foundid] + ".gz";
                        rc = fetchFile(fetchFileName, patchFileGZ, useproxy, proxy);

                        if ( rc > 0 )
                        {
                            System.out.println("Error fetching " + patchFileGZ);
                            return rc;
                        }

                        // unGzipFile only prints its errors, so the existence check below is the
                        // only sign that it failed.
                        unGzipFile(patchFileGZ,patchFileName);

                        checkFile = new File( patchFileName );
                        if ( !checkFile.exists() ) {
                            System.out.println("Patch file " + patchFileName + " not found, aborting.");
                            return 0;
                        }
                        
                        try {

                            // Compared with the fifth manifest field, which create computed from
                            // the uncompressed patch.
                            String chkSum = getChecksum(patchFileName);

                            System.out.println("Calculating checksum for patch file " + patchFileName + "...");
                                if ( !chkSum.equals( patchCheckSum[foundid]) )
                                {
                                    System.out.println("Patch file is corrupt, please try again.");
                                    return 0;
                                }
                                else
                                {
                                    System.out.println("Patch file is valid.\n");
                                }
                        }

                        catch (Exception e) {
                            e.printStackTrace();
                            return rc;
                        }

                        // Apply the gdiff patch --> outputfile
                        System.out.println("Applying patch " + patchFileName );

                        try {
                            // the source file
                            File source = new File( file1 );

                            // the patch file
                            File patchfile2 = new File( patchFileName );

                            // the target file
                            File targetfile = new File( outfile );

                            // create a new GDiffPatcher
                            GDiffPatcher patcher = new GDiffPatcher();

                            // write the new file
                            patcher.patch(source, patchfile2, targetfile);

                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            return 1;
                        }

                        System.out.println("New file " + outfile + " successfully created!");

                    }

        // After a successful patch rc is still 1 from the match.
        return rc;
    }

    /**
     * Downloads one URL into memory and writes it to filename. It returns 0 on success and 1 on
     * any exception. The buffer is sized from Content-Length, so a missing header (-1) makes new
     * byte[-1] throw, and the generic handler turns that into 1.
     */
    public int fetchFile( String site, String filename, boolean useproxy, Proxy proxy )
    {
        try {

                    URL url = new URL(site);
                    URLConnection conn;

                    if ( useproxy )
                        conn = url.openConnection(proxy);
                    else
                        conn = url.openConnection();

                    conn.getContentType();
                    int count = conn.getContentLength();

                    InputStream is = conn.getInputStream();
                    BufferedInputStream bufferedInput = new BufferedInputStream( is );

                    byte[] buffer = new byte[count];
                    int bytesRead = 0;
                    int offset = 0;

                    // read may return fewer bytes than requested, so the loop keeps going until
                    // the buffer is full or the stream ends.
                    while (offset < count) {
                        bytesRead = bufferedInput.read(buffer,offset,buffer.length-offset);
                        if (bytesRead == -1) {
                            break;
                        }
                        offset += bytesRead;
                    }

                    bufferedInput.close();

                    // A body shorter than the declared length ends up in the IOException handler
                    // and returns 1.
                    if (offset != count) {
                        throw new IOException("Only read " + offset + " bytes; Expected " + count + " bytes");
                    }


                    System.out.println("Read " + count + " bytes from www.updates.example");

                    // Now write this buffer to the disk
                    FileOutputStream os = new FileOutputStream(filename);

                    os.write(buffer);
                    os.flush();
                    os.close();

        }
        catch (UnknownHostException e)
        {
            // This handler and the FileNotFoundException one must come before the IOException
            // handler because both exceptions are its subclasses. An HTTP 404 surfaces as
            // FileNotFoundException from getInputStream.
            System.out.println("Site is down");
            e.printStackTrace();
            return 1;
        }
        catch (FileNotFoundException e)
        {
            System.out.println("Can't open file from updates.example");
            e.printStackTrace();
            return 1;
        }
        catch (IOException e)
        {
            System.out.println("Can't open URL");
            e.printStackTrace();
            return 1;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return 1;
        }

        return 0;
    }

    /**
     * Streams the file in 1024-byte chunks through SHA-256 and returns the 32-byte digest.
     */
    public byte[] createChecksum(String filename) throws Exception 
       {
               InputStream fis =  new FileInputStream(filename);
       
               byte[] buffer = new byte[1024];
               MessageDigest complete = MessageDigest.getInstance("SHA-256");
               int numRead;
       
               do 
               {
                   numRead = fis.read(buffer);
                   // Skips the -1 returned at end of stream, so only real data is hashed.
                   if (numRead > 0) 
                   {
                       complete.update(buffer, 0, numRead);
                   }
               } while (numRead != -1);
       
               fis.close();
               return complete.digest();
           }

    // hex string of the file's SHA-256 digest
    public String getChecksum(String filename) throws Exception 
        {
            byte[] b = createChecksum(filename);
            String result = "";
    
            for (int i=0; i < b.length; i++) 
            {
                // Adding 0x100 and dropping the first digit forces two hex digits per byte. For
                // 0x0a: 10 + 256 = 266, "10a" becomes "0a". The result is 64 lowercase hex
                // characters.
                result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
            }
            return result;
        }


    /**
     * Documents only the update command and returns 0 as the exit code.
     */
    public int Usage()
            {
                System.out.println("Usage : java updater update [infilename] [outfilename] [optional proxy host] [optional proxy port]");
                return 0;
            }


    /**
     * Copies the source into a gzip file and returns false if any IOException occurs.
     */
    public boolean gzipFile ( String source_filepath, String destinationname )
    {
         
        byte[] buffer = new byte[1024];
         
        try{
             
        GZIPOutputStream gzos = new GZIPOutputStream(new FileOutputStream(destinationname));
 
        FileInputStream in = new FileInputStream(source_filepath);
 
            int len;
            // Exits once read returns -1 at end of file.
            while ((len = in.read(buffer)) > 0) 
            {
                gzos.write(buffer, 0, len);
            }
 
            in.close();
 
            // finish writes the gzip trailer, and without the trailer the output would not
            // decompress cleanly.
            gzos.finish();
            gzos.close();
         
        }
        catch(IOException e){
            e.printStackTrace();
            return false;
        }
        return true;
       }

    /**
     * Decompresses the source into the destination. Failures are printed and not returned, so the
     * caller has to check the result itself.
     */
    public void unGzipFile ( String source_filepath, String destinationname )
            {
             
            byte[] buffer = new byte[1024];
             
            try
            {

                GZIPInputStream gzis = new GZIPInputStream(new FileInputStream(source_filepath));
                FileOutputStream out = new FileOutputStream(destinationname);             
                int len;
                // GZIPInputStream.read returns -1 at the end of the compressed data, which ends
                // the copy.
                while ((len = gzis.read(buffer)) > 0) 
                {
                    out.write(buffer, 0, len);
                }
                 
                gzis.close();
                out.close();


            }
            catch(IOException e){
                e.printStackTrace();
            }
           }
}
