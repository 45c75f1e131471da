/*
 * Uploads one local file to a server as a multipart POST on a background thread, then reports the
 * result on the main thread and, on success, asks a second server script to move the upload into a
 * group folder. When passwordX is non-empty, the local file is first renamed with a crypted_
 * prefix, and its bytes are AES-encrypted and Base64-encoded in memory before sending; the file on
 * disk keeps its plain content. The static rc flag carries success from the worker thread to the
 * main-thread callback. The uploadLocalFile and directory fields, set during the upload, are read
 * later by mvFileOnServer to undo the renames. Because uploadLocalFile is reassigned, each
 * instance is meant for one upload.
 */
package garnerex.canvasdrawdemo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class javaMailUploadToGallery {
    /**
     * Constant gate for yLogv; since it is final and true, every yLogv call logs.
     */
    final boolean mDEBUG = true;
    String phpurlServer;
    String uploadLocalFile;
    String origName;
    String passwordX;
    String groupName;
    String androidDir;
    Context context_;
    ProgressBar progressbar_;
    File jmIRPATHX;
    /**
     * Set on the worker thread at the start of each upload from jmIRPATHX and androidDir, and read
     * afterwards by the main-thread callbacks to rename files back; null until an upload has
     * started.
     */
    File directory;

    /**
     * Only stores the arguments; no file or network work happens until
     * executeByConcurrentExecutorToGallery runs. passwordX must not be null, since its length is
     * read there.
     */
    public javaMailUploadToGallery(ProgressBar progressbar_, Context context_,
                                   String phpurlServer, String uploadLocalFile, String origName, String passwordX, String groupName,
                                   String androidDir, File jmIRPATHX) {
        this.phpurlServer = phpurlServer;
        this.uploadLocalFile = uploadLocalFile;
        this.origName = origName;
        this.passwordX = passwordX;
        this.groupName = groupName;
        this.androidDir = androidDir;
        this.context_ = context_;
        this.progressbar_ = progressbar_;
        this.jmIRPATHX = jmIRPATHX;
    }

    /**
     * Static, so one flag is shared by every instance. It is reset to true at the start of each
     * upload and cleared by any failure before the main-thread callback reads it.
     */
    static boolean rc = true;

    /**
     * Creates a new single-thread executor on each call and runs the upload there. The Handler
     * bound to the main looper lets the result callback show toasts and change the progress bar.
     */
    public void executeByConcurrentExecutorToGallery() {

        final Handler handler = new Handler(Looper.getMainLooper());
        Executor executor_multi = Executors.newSingleThreadExecutor();
        executor_multi.execute(new Runnable() {
            @Override
            public void run() {
                Log.v("20sep", "Replace async task 51 javaMailUploadToGallery.java");


                File fullPath = null;
                HttpURLConnection conn = null;
                rc = true;


                try {
                    directory = new File(jmIRPATHX, androidDir);

                    Utils.yLog(true, "jMUpToGall 111",
                            "----  sending the fullpath : " + directory, jmIRPATHX + " +++ ", androidDir);

                    // The rename runs before fullPath is built, so fullPath names the renamed
                    // file. The field is reassigned so the later callbacks find it, e.g. photo.zip
                    // becomes crypted_photo.zip.
                    if (passwordX.length() > 0) {
                        myRename(directory, uploadLocalFile, "crypted_" + uploadLocalFile);
                        uploadLocalFile = "crypted_" + uploadLocalFile;
                    }
                    fullPath = new File(directory, uploadLocalFile);
                    InputStream inputStream = null;


                    if (directory.exists()) {


                        Utils.yLog(true, "jMUpToGall 222", "----  sending the fullpath : " + fullPath );

                    } else {
                        Utils.yLog(true, "jMUpToGall", "Directory doesn't exist " + jmIRPATHX, " %%% ", uploadLocalFile);
                        // Only clears rc; execution goes on, and opening the missing file below
                        // then throws into the catch.
                        rc = false;
                    }

                    // With a password, the request body is the Base64 text of the encrypted bytes;
                    // Base64 output is ASCII, so UTF-8 gives one byte per character.
                    if (passwordX.length() > 0) {

                        // change the local encrypted zip file to encrypted base64code text
                        String encryptedbase64 = convertFile2Base64(fullPath, "1876");
                        inputStream
                                = new ByteArrayInputStream(encryptedbase64.getBytes("utf-8"));

                        yLogv("", "  " + encryptedbase64);


                    } else {
                        inputStream = new FileInputStream(fullPath);
                    }
                    String lineEnd = "\r\n";
                    String twoHyphens = "--";
                    // The multipart delimiter; the same value must appear in the Content-Type
                    // header and in the part delimiters written below.
                    String boundary = "*****";
                    int bytesRead, bytesAvailable, bufferSize;
                    byte[] buffer;
                    // Caps each read chunk at 1 MiB, that is 1,048,576 bytes.
                    int maxBufferSize = 1 * 1024 * 1024;

                    URL url = new URL((phpurlServer));

                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Accept-Language", "jp");
                    conn.setRequestProperty("Content-Type", "multipart/form-data;charset=UTF-8;boundary=" + boundary);

                    // Requesting the output stream is what opens the connection and starts the
                    // request.
                    DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
                    // Writes the opening delimiter --*****, then a part header naming the form
                    // field uploadedfile with the full local path as the filename, then the blank
                    // line that ends the part headers.
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    String connstr = "Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + fullPath + "\"" + lineEnd;
                    outputStream.writeBytes(connstr);
                    outputStream.writeBytes(lineEnd);


                    // Chunk size comes from available(), capped at maxBufferSize, e.g. a 3 MB file
                    // goes out as chunks of at most 1 MiB. Once everything is read, available()
                    // gives 0, the next read asks for 0 bytes and returns 0, and the loop ends.
                    bytesAvailable = inputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    buffer = new byte[bufferSize];
                    // Read file
                    bytesRead = inputStream.read(buffer, 0, bufferSize);

                    while (bytesRead > 0) {
                        outputStream.write(buffer, 0, bufferSize);
                        bytesAvailable = inputStream.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = inputStream.read(buffer, 0, bufferSize);
                    }

                    // Ends the part with a CRLF and the closing delimiter --*****--.
                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                    Log.e("", "File is sent over internet");


                    inputStream.close();
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    yLogv("", "============  Upload failed in UploadFile.java ===============");
                    rc = false;
                    e.getStackTrace();
                    e.printStackTrace();
                }

                // Reading the response waits for the server's reply. Each line is only logged, so
                // rc reflects whether the exchange threw, not what the server answered.
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = in.readLine()) != null) {
                        yLogv("", "Server responce : " + line);
                    }
                    in.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    rc = false;
                }

                // Copied into a final local so the main-thread Runnable can capture it.
                final File delZipFile = fullPath;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // String.matches tests the whole path, so the pattern holds only when the
                        // path ends with zip, e.g. .../crypted_a.zip.
                        if (rc && delZipFile.toString().matches("^.*zip")) {   // a failed upload keeps its zip
                            Utils.yLog(true, "** Deleting local zip file " + delZipFile);
                            delZipFile.delete();

                        }
                        if (!rc) {
                            Toast.makeText(context_, "Failed sending photo", Toast.LENGTH_SHORT).show();
                            progressbar_.setVisibility(View.INVISIBLE);
                            myRename(directory, uploadLocalFile, origName);  // back to the name before the upload
                            return;
                        } else {
                            Toast.makeText(context_, "Succeeded sending photo", Toast.LENGTH_SHORT).show();
                        }
                        String mvFileOnServerPHP = "http://www.photo-server.example/mvFileOnServer.php";
                        // Success continues with the move request, passing groupName as the
                        // destination folder. The progress bar stays visible until that request's
                        // callback hides it.
                        mvFileOnServer(groupName, mvFileOnServerPHP);

                        String connectname = origName.replaceAll("_thumb.*$", "");
                        connectname = connectname.replaceAll("____.*___", "");

                        yLogv("", "*************  Uploaded filename ===> " + origName);
                    }
                });

            }
        });
    }

    /**
     * Posts a one-field form to wevPageURL naming the uploaded file and the destination folder,
     * and logs the reply. Then, on the main thread, it hides the progress bar and restores the
     * local file name. Exceptions are only printed, so the main-thread step runs whether or not
     * the server call worked.
     */
    public void mvFileOnServer(String destDir, final String wevPageURL) {
        final Handler handler = new Handler(Looper.getMainLooper());
        Executor executor_multi = Executors.newSingleThreadExecutor();
        executor_multi.execute(new Runnable() {
            @Override
            public void run() {
                Log.v("20sep", "Replace async task 52 javaMailUploadAttachFile.java");
                URL url;
                HttpURLConnection httpCon = null;
                InputStream stream = null;

                // Comma-joined payload, e.g. crypted_a.zip with destDir family gives
                // crypted_a.zip,family,DUMMY. The values are sent as they are, with no URL
                // encoding.
                String connstr = uploadLocalFile + "," + destDir + ","
                        + "DUMMY";

                try {
                    url = new URL(wevPageURL);
                    httpCon = (HttpURLConnection) url.openConnection();
                    httpCon.setRequestMethod("POST");
                    yLogv("yo", "  ====  Move File sending text ====>" + connstr);
                    httpCon.setDoOutput(true);
                    httpCon.setDoInput(true);

                    // output 関連
                    DataOutputStream outputStream = new DataOutputStream(httpCon.getOutputStream());
                    String pompt = "mvfile1=";
                    pompt = pompt.concat(connstr);
                    outputStream.writeBytes(pompt);
                    outputStream.flush();
                    outputStream.close();
                    yLogv("yo2", "==  move file : Finished sending ==");

                    // input 関連
                    stream = httpCon.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    // Lines are joined with a carriage return only for the summary log below.
                    StringBuffer resultBuffer = new StringBuffer();
                    String resultString = "";
                    while ((resultString = reader.readLine()) != null) {
                        resultBuffer.append(resultString).append('\r');
                        yLogv("yo3", "==== server responce => " + resultString);
                    }
                    yLogv("yo 31", "===== server responce => " + resultBuffer);
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                yLogv("yokoyoko", "======================  OK  ==========================");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressbar_.setVisibility(View.INVISIBLE);

                        // Strips the crypted_ prefix added before the upload, then URL-decodes the
                        // name and renames again, e.g. crypted_a%20b.jpg becomes a%20b.jpg and
                        // then a b.jpg. URLDecoder also turns + into a space. myRename skips a
                        // file that no longer exists, such as a zip deleted after a successful
                        // upload.
                        String plainName = uploadLocalFile.replaceAll("^crypted_", "");
                        if (passwordX.length() > 0) {
                            myRename(directory, uploadLocalFile, plainName);
                        }
                        String decoded = "";
                        try {
                            decoded = URLDecoder.decode(plainName, "UTF-8");
                            myRename(directory, plainName, decoded);

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        if (uploadLocalFile.indexOf("thumb.jpg") != -1) {
                            File fullPath = new File(directory, uploadLocalFile);


                            yLogv("yofeb02", "----  JPG thumbnail deleted ---- " + uploadLocalFile.indexOf("thumb.jpg"));
                        }
                    }
                });
            }
        });
    }

    /**
     * Deletes path only if it exists and does nothing otherwise; fil is used only in the log text.
     */
    void fileDelete(File path, String fil) {
        if (path.exists()) {
            boolean rv = path.delete();
            if (rv) {
                yLogv("yojan20", "---------- file Deleted " + fil);
            } else {
                yLogv("yojan20", "xxxxxxxxxx file not exit");
            }
        }


    }

    /**
     * Reads the whole file into one array sized from its length; readFully throws if fewer bytes
     * arrive. Returns the Base64 text of the AES encryption, or an empty string if encryption
     * fails, because a null from encryptExe makes the String constructor throw into the catch.
     */
    public String convertFile2Base64(File inputFile, String key) throws Exception {

        FileInputStream in = new FileInputStream(inputFile);
        // the file's bytes as they are (a zip or jpg is no text)
        byte[] bytes = new byte[(int) inputFile.length()];
        new DataInputStream(in).readFully(bytes);
        // 後始末
        in.close();

        String encryptedText="";

        // the field passwordX is the encryption key; the key argument is not used
        try {
            encryptedText = new String(encryptExe(passwordX, bytes, "AES"), "UTF-8");
        } catch (Exception e) {
            Log.e("yoko", "AES encryption error");
        }

        return encryptedText;
    }

    /**
     * Encrypts the text as bytes in the given charset and returns the Base64 result read back in
     * that charset. Base64 bytes are ASCII, so an ASCII-compatible charset keeps them unchanged.
     */
    public String encryptTop(String secretKey, String plainText, String charset, String algorithm) throws UnsupportedEncodingException {
        byte[] crypted = encryptExe(secretKey, plainText.getBytes(charset), algorithm);

        return new String(crypted, charset);
    }

    /**
     * Builds a 16-byte key from the leading UTF-8 bytes of secretKey and zero-fills the rest, e.g.
     * key abc gives bytes a, b, c and thirteen zeros; a longer key is cut at 16.
     * Cipher.getInstance gets only the algorithm name, so the provider's default mode and padding
     * apply. The output is Base64 with Base64.DEFAULT, which wraps lines with newlines, and any
     * exception returns null.
     */
    public byte[] encryptExe(String secretKey, byte[] word, String algorithm) {
        byte[] raw = new byte[16];
        SecretKeySpec sKeySpec;
        byte[] secretdata = null;
        try {
            byte[] temp = secretKey.getBytes("UTF-8");

            for (int i = 0; i < secretKey.length() && i < 16; i++) {
                raw[i] = temp[i];
            }

            sKeySpec = new SecretKeySpec(raw, algorithm);//暗号構築
            Cipher cipher = Cipher.getInstance(algorithm);//暗号・暗号解読を行う暗号(AESだぜ)
            cipher.init(Cipher.ENCRYPT_MODE, sKeySpec);//暗号化のモード
            secretdata = cipher.doFinal(word);

            secretdata = Base64.encode(secretdata, Base64.DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return secretdata;
    }

    /**
     * Renames within dir only when the old file exists, so a second call for the same name does
     * nothing. The boolean from renameTo is not read, and the log line follows either way.
     */
    public void myRename(File dir, String oldfilename, String newfilename) {

        File oldf = new File(dir, oldfilename);

        if (oldf.exists()) {
            File newf = new File(dir, newfilename);
            oldf.renameTo(newf);
            yLogv("yo", "X1 == renamed to crypted!! == " + oldfilename + " to " + newfilename + " " + oldf + " to " + newf);
        }
    }

    public void yLogv(String str1, String str2) {
        if (mDEBUG)
            Log.v(str1, "JMUPLOAD " + str2);
    }
}
