/*
 * Downloads one URL to a local file on a background thread. When a password is given, it first
 * reads the whole response as Base64 text and AES-decrypts it with a key built from that password.
 * executeByConcurrentExecutor runs connect, the chunked copy loop and close in that order, and
 * they share the stream fields and byte counters. It then posts to the main thread: a path ending
 * in "zip" marks a VMBackup as downloaded, one ending in "_trc" updates Fragment1's track value,
 * and a toast reports the outcome. The progress bar is touched only when the mode string is
 * "DL_myGPS".
 */
package garnerex.canvasdrawdemo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

// download a file (optionally AES-decrypted) to the local file system
public class AsyncFileDownload2 {

    /**
     * Hidden after success or after a connection failure, and only in "DL_myGPS" mode; other modes
     * never touch it.
     */
    ProgressBar pbar;

    // DEBG & TEST FLAG!!
    private final boolean mDEBUG = true;
    private final String TAG = "AsyncFileDownload";

    // TIME OUT setting of READ and CONNECT
    private final int TIMEOUT_READ = 5000;
    /**
     * Both values are in milliseconds: 5 s allowed per read, 30 s for connecting.
     */
    private final int TIMEOUT_CONNECT = 30000;

    // Buffer Size for Reading file
    private final int BUFFER_SIZE = 1024 * 1024 * 16;

    // TOP Activity for getting the views and contexts
    public Activity owner;

    private String fileToDownload;        // URL to be connected
    private URLConnection urlConnection;  //
    private URL fileUrl;                           //
    private File outputLocalFile;         // name of the phone file-system
    private InputStream inputStream ;     // For reading the connect stream
    private BufferedInputStream bufferedInputStream;    //
    private FileOutputStream fileOutputStream;          //
    private String decriptPasswd;
    // for Reading file in cunks
    private int totalByte = 0;            // total bytes length of the target
    private int currentByte = 0;         // bytes which have been loaded yet
    /**
     * A 16 MiB array allocated with every instance; the copy loop writes each chunk as soon as it
     * is read.
     */
    private byte[] buffer = new byte[BUFFER_SIZE];  // bytes loaded to memory with as a buffer size
    String TRKorFPorMYGPS;


    /*****************************************************************
     @param owner           Activity used for the UI feedback.
     @param fileToDownload  The url of the file to download.
     @param outputLocalFile The phone file system file to download to
     @param decriptPasswd   Password for decryption; empty for a plain download
     ****************************************************************/
    public AsyncFileDownload2(Activity owner, String fileToDownload, File outputLocalFile, String decriptPasswd, String TRKorFPorMYGPS, ProgressBar pbar) {
        // decriptPasswd must not be null, since connect calls equals on it; an empty string
        // selects a plain download.
        this.owner = owner;
        this.fileToDownload = fileToDownload;
        this.outputLocalFile = outputLocalFile;
        this.decriptPasswd = decriptPasswd;
        Utils.yLog(mDEBUG, TAG, fileToDownload, ""+this.outputLocalFile);
        this.TRKorFPorMYGPS = TRKorFPorMYGPS;
        this.pbar = pbar;
    }

    public void executeByConcurrentExecutor() {
        Handler handler = new Handler(Looper.getMainLooper());

        // Each call creates a new single-thread executor. Network and file work run there, while
        // toasts and view changes are posted through a handler on the main looper, because Android
        // requires UI work on that thread.
        Executors.newSingleThreadExecutor().execute(new Runnable() {

            @Override
            public void run() {
                Utils.yLog(true,"***** Downloading executor in AsyncFileDownload2 "+ "31");

                // Connect to URL
                try {
                    // Connection errors and decryption failures (including a wrong password) end
                    // here with a "Download failed" toast.
                    connect();
                } catch (IOException e) {
                    Log.d(TAG,"ConnectError:" + e.toString());
                    e.printStackTrace();
                    handler.post(() -> {
                        Toast.makeText(owner, "Download failed", Toast.LENGTH_LONG).show();
                        if (TRKorFPorMYGPS.equals("DL_myGPS")) pbar.setVisibility(View.GONE);
                    });
                    return;
                }

                // Read contents
                if (bufferedInputStream != null) {
                    try {
                        int readBufferSize = 0;
                        // Copies until read returns -1; currentByte grows by each chunk and feeds
                        // getLoadedBytePercent.
                        while ((readBufferSize = bufferedInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, readBufferSize);
                            currentByte += readBufferSize;
                        }
                    }catch (IOException e){
                        Log.d(TAG," 3 --------"+ e.toString());
                        try { close(); } catch (IOException e2) { }
                        // A read error closes the streams, deletes the partly written file and
                        // returns without any toast.
                        outputLocalFile.delete();   // no partial file
                        return;
                    }
                }else{
                    Log.d(TAG,"bufferedInputStream == null");
                }

                // Close handles
                try {
                    close();
                } catch (IOException e) {
                    Log.d(TAG,"CloseError:" + e.toString());
                    e.printStackTrace();
                }

                // Update UI
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.yLog(mDEBUG, TAG, "** myGPS.zip/TRACK Downloading "+outputLocalFile.toString());

                        // The path suffix picks the follow-up; matches tests the whole path, so
                        // ".../myGPS.zip" matches while ".../a.zip.tmp" does not.
                        if (outputLocalFile.toString().matches("^.*zip$")) {

                            Utils.yLog(mDEBUG,"important","****  myGPS.zip case ");

                            VMBackup vmBackup_ = new VMBackup();
                            // isDownloaded TRUE
                            vmBackup_.setIsDownloaded(outputLocalFile.toString());

                        } else if (outputLocalFile.toString().matches("^.*_trc$")) {

                            Utils.yLog(mDEBUG,"important","****  _trc case "+System.currentTimeMillis());

                            // The timestamp makes each posted value differ from the previous one.
                            Fragment1.sharedModelFrag1.setTrack_("TrackUpdated : "+System.currentTimeMillis());
                        }else{
                            Utils.yLog(mDEBUG,"important","****  No case problem!!");
                        }

                        Toast.makeText(owner, "Downloaded", Toast.LENGTH_LONG).show();
                        Utils.yLog(true,"***** 2 myGPS/TRACK Download done *****");

                        if (TRKorFPorMYGPS.equals("DL_myGPS")) {
                            pbar.setVisibility(View.GONE);
                        }

                    }
                });
            }
        });
    }


    private void updateTrackMessage(){
        Fragment1.sharedModelFrag1.setTrack_("TrackUpdated");
    }



    /*** CONNECTION TO THE URL  ***/
    private void connect() throws IOException {

        // Open and connect to URL
        fileUrl = new URL(fileToDownload);
        urlConnection = fileUrl.openConnection();
        urlConnection.setReadTimeout(TIMEOUT_READ);
        urlConnection.setConnectTimeout(TIMEOUT_CONNECT);
        // input existing FILE
        InputStream inputStreamTemp = urlConnection.getInputStream();
        // With a password, the whole body is decrypted in memory before anything is written. A
        // null result means decryption failed, and it is turned into an IOException so run reports
        // a failure.
        if(!decriptPasswd.equals("")){
            this.inputStream = is2decodedString(inputStreamTemp,"");
            if (this.inputStream == null) throw new IOException("not decrypted (wrong password?)");
        }else{
            this.inputStream = inputStreamTemp;
        }

        // Prepare for the data loading
        bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);
        fileOutputStream = new FileOutputStream(outputLocalFile);

        // Prepare for accounting total bytes
        totalByte = urlConnection.getContentLength();
        currentByte = 0;
    }

    /***  CLOSING  ***/
    private void close() throws IOException {
        // The output is flushed and closed before the input stream.
        fileOutputStream.flush();
        fileOutputStream.close();
        bufferedInputStream.close();
    }

    // returns 0 when totalByte is 0 or minus.
    public int getLoadedBytePercent(){
        // Example: 3,000,000 of 12,000,000 bytes gives 25. The 100L below makes the product a
        // long, so files over about 21 MB do not overflow int.
        if (totalByte<=0){
            // Not to divide by Zero
            return 0;
        }else{
            // MATH.FLOOR shows 0.5% as 0%
            return (int) Math.floor((currentByte*100L)/totalByte);
        }
    }

    public InputStream is2decodedString(InputStream inputStream, String extenction) {
        // Lines are joined without their line breaks, which Base64 decoding does not need. Returns
        // the plaintext as a ByteArrayInputStream, or null after an IOException or an
        // IllegalArgumentException from text that is not Base64.
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        ByteArrayInputStream bs;
        try {
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            byte[] wbytes = decryptTop(decriptPasswd, sb.toString(), "UTF-8", "AES");
            bs = new ByteArrayInputStream(wbytes);
            return bs;
        } catch (IOException | IllegalArgumentException e) {   // also text that is no Base64
            Log.v("yokoX3", "-Exception error -- ");
            e.printStackTrace();
        }
        return null;
    }

    public byte[] decryptExe(String key, String encrypted, String algorithm) {

        // Flag 0 is Base64.DEFAULT; malformed input throws IllegalArgumentException here, outside
        // the try, and is2decodedString catches it.
        byte[] codedin = Base64.decode(encrypted,0);

        try {
            // key bytes, zero-padded or truncated to 16 bytes
            byte[] zero = new byte[16];
            // The key is the password's UTF-8 bytes in a 16-byte array: shorter passwords leave
            // trailing zeros and longer ones are cut at 16, e.g. "abc" gives 3 bytes then 13
            // zeros. The loop counts chars, and UTF-8 never has fewer bytes than chars, so buf1
            // stays in range.
            byte[] buf1 = key.getBytes("UTF-8");
            for (int count = 0; count < key.length() && count < 16; count++) {
                zero[count] = buf1[count];
            }

            // get the KEY
            SecretKeySpec skeySpec = new SecretKeySpec(zero, algorithm);

            // GET THE CIPHER
            Cipher cipher = Cipher.getInstance(algorithm);

            // Decode
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] wbytes = cipher.doFinal(codedin);
            return wbytes;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Reached after any of the caught exceptions; decryptTop turns this null into an
        // IOException.
        return null;
    }

    /**
     * The charset named by utf8 is used only to measure the plaintext length for the log line; the
     * bytes are returned unchanged.
     */
    public byte[] decryptTop(String passwd, String encStrMoto, String utf8, String algorithm) throws IOException {
        byte[] wbytes = decryptExe(passwd, encStrMoto, algorithm);
        if (wbytes == null) throw new IOException("decryption failed");
        Log.v("yoX", " >>--<<  " + new String(wbytes, utf8).length());
        return wbytes;
    }
}
