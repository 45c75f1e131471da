/*
 * Uploads one local file to an HTTP endpoint as a multipart POST, then asks a second endpoint to
 * move it into a group folder and restores the local file name. executeByConcurrentExecutor does
 * the network work on a single-thread executor. When a password is set, it first gives the file a
 * crypted_ prefix and sends AES-encrypted, Base64-encoded text instead of the raw bytes. The
 * static flag rc carries the outcome to a main-thread callback, which either renames the file back
 * to origName or calls mvFileOnServer. That call posts its own main-thread callback, which strips
 * the prefix, URL-decodes the name and deletes thumbnail files.
 */
package garnerex.canvasdrawdemo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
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
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each instance carries one upload: the constructor sets the fields once, and the worker and
 * callbacks read them and rewrite some of them.
 */
public class UploadFile2 {

    /**
     * Endpoint that receives the multipart POST.
     */
    String phpurlServer;
    /**
     * Name of the file inside the upload directory; it gains a crypted_ prefix when a password is
     * set, and every later step uses that prefixed value.
     */
    String uploadLocalFile;
    /**
     * Name the file is renamed back to when the upload fails; a trimmed form of it is shown in the
     * success toast.
     */
    String origName;
    /**
     * A non-empty value turns on encryption; its UTF-8 bytes, cut or zero-padded to 16, form the
     * AES key.
     */
    String passwordX;
    /**
     * Sent to the move endpoint as the target group, for example PUBLIC.
     */
    String groupName;
    /**
     * Joined as plain text onto IRupPATH2 to form the upload directory.
     */
    String androidDir;
    /**
     * Set true at the start of an upload and false by any failure; being static, it is one value
     * shared by every instance.
     */
    static boolean rc = false;
    /**
     * Gates yLogv; because it is the constant true, every yLogv message reaches the log.
     */
    final boolean mDEBUG = true;
    Activity owner;
    /**
     * Base directory; it is replaced by base plus androidDir when the upload starts.
     */
    File IRupPATH2;

    /**
     * Only stores the arguments; no work happens until executeByConcurrentExecutor is called.
     */
    public UploadFile2(Activity owner, String phpurlServer, String uploadLocalFile, String origName, String passwordX, String groupName, String androidDir, File IRupPATH2) {  // constructor

        this.owner = owner;
        this.phpurlServer = phpurlServer;
        this.uploadLocalFile = uploadLocalFile;
        this.origName = origName;
        this.passwordX = passwordX;
        this.groupName = groupName;
        this.androidDir = androidDir;
        this.IRupPATH2 = IRupPATH2;
    }

    /**
     * Runs the upload on a background thread and reports back through a main-looper Handler, so
     * the toast and follow-up renames run on the UI thread.
     */
    public void executeByConcurrentExecutor() {

        // Bound to the main looper, so it posts to the UI thread whichever thread calls this
        // method.
        final Handler handler = new Handler(Looper.getMainLooper());

        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {

                Log.v("20sep", "Replace executor 41 : UploadFile2.java");

                HttpURLConnection httpurlconnection = null;
                // Starts optimistic; each failure path below clears it.
                rc = true;

                try {
                    // Joins the text of the two paths with no separator added, e.g. base
                    // /sdcard/app and androidDir /up give /sdcard/app/up.
                    IRupPATH2 = new File(IRupPATH2 + androidDir);

                    // ******************* rename => crypted_  *********************
                    if (passwordX.length() > 0) {   //バックグラウンドなのでここでもpasswordXを判別する
                        // myRename does nothing when the file is absent, but the name field below
                        // is switched to the prefixed name either way.
                        myRename(IRupPATH2, uploadLocalFile, "crypted_" + uploadLocalFile);  // change file name to "crypted_xxx_tmp.jpg"
                        uploadLocalFile = "crypted_" + uploadLocalFile;
                    }

                    File src = new File(IRupPATH2, uploadLocalFile);  // sending file (if encrypted, it would be crypted_xxx_tmp.jpg)

                    // Tests the directory rather than src; a missing directory clears rc and logs,
                    // and the steps below still run inside the same try.
                    if (IRupPATH2.exists()) {
                        Utils.yLog(true, "In UploadFile2.java :: " + IRupPATH2, uploadLocalFile, src + "");
                    } else {
                        yLogv("yo", "The file to be uploaded doesn't exist");
                        rc = false;
                    }

                    final InputStream fis;

                    // With a password, the whole file is read, encrypted and Base64-encoded in
                    // memory, and that text is streamed in place of the file.
                    if (passwordX.length() > 0) {  // jpg file encryption

                        final String resultBase64;
                        // convertFile2Base64 returns an empty string when encryption throws, and
                        // that empty text then becomes the body part.
                        resultBase64 = convertFile2Base64(src, "1876");  // src file equivalent of the base64
                        fis = new ByteArrayInputStream(resultBase64.getBytes("utf-8"));

                        yLogv("yoyo", "  " + resultBase64);
                    } else {
                        fis = new FileInputStream(src);
                    }


                    URL url = new URL(phpurlServer);  //phpurlServer == uploadfile.php
                    httpurlconnection = (HttpURLConnection) url.openConnection();

                    httpurlconnection.setDoInput(true);
                    httpurlconnection.setDoOutput(true);
                    httpurlconnection.setUseCaches(false);
                    httpurlconnection.setRequestMethod("POST");

                    httpurlconnection.setRequestProperty("Connection", "Keep-Alive");
                    httpurlconnection.setRequestProperty("Accept-Language", "jp");

                    // Following the multipart format, the part opens with -- plus the boundary,
                    // and the body closes with the boundary wrapped in -- on both sides.
                    final String boundary = "*****";
                    httpurlconnection.setRequestProperty("Content-Type", "multipart/form-data;charset=UTF-8;boundary=" + boundary);

                    DataOutputStream dos = new DataOutputStream(httpurlconnection.getOutputStream());

                    dos.writeBytes("--" + boundary + "\r\n");
                    // The filename parameter carries the full local path of src, not just its
                    // name, under the form field uploadedfile.
                    dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + src + "\"\r\n");
                    dos.writeBytes("\r\n");

                    // Copies in chunks of at most 1048576 bytes, sized by what the stream reports
                    // as available; e.g. a 2.5 MiB file goes out as 1 MiB, 1 MiB, then 0.5 MiB.
                    int bytesAvailable = Math.min(fis.available(), 1048576);
                    byte[] buffer = new byte[bytesAvailable];
                    int bytesRead = fis.read(buffer, 0, bytesAvailable);

                    // The loop ends once available() reaches 0, because a read of length 0 returns
                    // 0.
                    while (bytesRead > 0) {
                        dos.write(buffer, 0, bytesAvailable);
                        bytesAvailable = Math.min(fis.available(), 1048576);
                        bytesRead = fis.read(buffer, 0, bytesAvailable);
                    }

                    // Ends the part's content with CRLF before the closing boundary.
                    dos.writeBytes("\r\n");
                    dos.writeBytes("--" + boundary + "--" + "\r\n");

                    Log.e("yoDebug","File is sent over internet");

                    // These closes run only on the success path; an exception above skips them.
                    fis.close();
                    dos.flush();
                    dos.close();

                } catch (Exception e) {
                    yLogv("yo", "============  Upload failed in UploadFile.java ===============");
                    rc = false;
                    e.getStackTrace();
                    e.printStackTrace();
                }

                // Reading the response waits for the server's reply; any error here, including a
                // connection that was never opened, clears rc.
                try {
                    InputStream is = httpurlconnection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ((line = br.readLine()) != null) {
                        yLogv("yoko", "Server responce : " + line);
                    }
                    br.close();

                } catch (Exception e) {
                    rc = false;
                }

                //**************************************************************************************

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // rc is read only after both try blocks on the worker have finished,
                        // because this post is the worker's last step.
                        if (!rc) {
                            Toast.makeText(owner, "UploadFile2.java failed", Toast.LENGTH_LONG).show();
                            // Renames from the current name, which may carry the crypted_ prefix,
                            // so an encrypted upload's file also gets its original name back.
                            myRename(IRupPATH2, uploadLocalFile, origName);  // back to the name before the upload
                        } else {
                            // Runs the move request only after a successful upload; that method
                            // does the local cleanup afterwards.
                            mvFileOnServer(groupName, "http://www.upload-server.example/mvFileOnServer.php"); // option to change the directory (server side)

                            // Trims the name for display, e.g. a_thumb.jpg becomes a, and
                            // x____tag___y then becomes xy.
                            String origNameTmp = origName.replaceAll("_thumb.*$", "");
                            origNameTmp = origNameTmp.replaceAll("____.*___", "");

                            Toast.makeText(owner, "Uploaded : "+origNameTmp, Toast.LENGTH_LONG).show();
                            yLogv("july12", "*************  Uploaded filename ===> " + origName);
                        }
                    }
                });


            }
        });
    }

    //==========================================================================================================
    public void mvFileOnServer(final String groupName, final String mvFileOnServerPHP) {

        // Sends the file name and group as one form value to the move endpoint on its own worker,
        // then cleans up local names on the main thread.
        final Handler handler2 = new Handler(Looper.getMainLooper());

        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {

                Log.v("20sep", "***** Replace executor 7");

                // Uses uploadLocalFile as it stands now, so an encrypted upload is referred to by
                // its crypted_ name.
                String mvfile = uploadLocalFile + "," + groupName + ",DUMMY"; // e.g. xxx.jpg_thumb.jpg,PUBLIC,DUMMY

                URL u;
                HttpURLConnection c;
                try {
                    u = new URL(mvFileOnServerPHP);
                    c = (HttpURLConnection) u.openConnection();

                    c.setRequestMethod("POST");
                    yLogv("yo", "  ====  Move File sending text ====>" + mvfile);  // jpgFile,group,DUMMY

                    c.setDoOutput(true);
                    c.setDoInput(true);

                    DataOutputStream dos = new DataOutputStream(c.getOutputStream());
                    // The body is a single form field, mvfile1, holding the comma-joined value.
                    dos.writeBytes("mvfile1=" + mvfile);

                    dos.flush();
                    dos.close();
                    yLogv("yo2", "==  move file : Finished sending ==");

                    //get the responce from the server-----------------------------------------------------------------------------
                    InputStream is = c.getInputStream();

                    // Joins lines with carriage returns only for the log; the content is never
                    // inspected.
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    StringBuffer bf = new StringBuffer();
                    String line;
                    while ((line = br.readLine()) != null) {
                        bf.append(line);
                        bf.append('\r');
                        yLogv("yo3", "==== responce => " + line);  // PHP echo
                    }
                    yLogv("yo 31","===== responce => "+bf);
                    br.close();

                } catch (Exception e) {
                }

                // Logged whether or not the request succeeded, since the catch above swallows
                // errors and the cleanup below always runs.
                yLogv("yokoyoko","======================  OK  ==========================");


                // Cleanup runs on the UI thread and uses the name fields as the upload left them.
                handler2.post(new Runnable() {
                    @Override
                    public void run() {

                        //変換されたcrypted_を消す
                        String orig_name = uploadLocalFile.replaceAll("^crypted_", "");
                        // The prefix is stripped from the name in every case, but the file is
                        // renamed only when encryption put the prefix there.
                        if (passwordX.length() > 0) {
                            myRename(IRupPATH2, uploadLocalFile, orig_name);
                        }

                        //オリジナルに戻す ( "%5F" -> "_" )
                        try {
                            // Decoding turns escapes back into characters, e.g. my+track becomes
                            // my track, and the file is renamed to that; myRename skips the rename
                            // if the source is gone.
                            String strDecode = orig_name;
                            strDecode = URLDecoder.decode(strDecode, "UTF-8");
                            myRename(IRupPATH2, orig_name, strDecode);
                        } catch (UnsupportedEncodingException e5) {
                            e5.printStackTrace();
                        }

                        //サムネイルがあったら削除
                        if (uploadLocalFile.indexOf("thumb.jpg") != -1) {
                            File delete_files = new File(IRupPATH2, uploadLocalFile);
                            delete_files.delete();
                            yLogv("yofeb02", "----  JPG thumbnail deleted ---- " + uploadLocalFile.indexOf("thumb.jpg"));
                        }
                    }
                });
            }

        });
    }

    //=============================================================================================================
    void fileDelete(File deleteFile, String filename) {

        // Deletes only an existing file; the second log covers a delete call that returns false.
        if (deleteFile.exists()) {
            if (deleteFile.delete()) {
                yLogv("yojan20", "---------- file Deleted " + filename);
            } else {
                yLogv("yojan20", "xxxxxxxxxx file not exit");
            }
        }

    }

    /**
     * Reads the whole file into one array sized by src.length(), encrypts it with passwordX, and
     * returns the Base64 text, or an empty string on any encryption error.
     */
    public String convertFile2Base64(File src, String command) throws Exception {
        FileInputStream fis = new FileInputStream(src);
        byte[] bytes = new byte[(int) src.length()];
        new DataInputStream(fis).readFully(bytes);
        fis.close();

        String resultBase64 = "";
        //AESで暗号化してBase64に変換
        try {
            // encryptExe yields ASCII Base64 bytes, so decoding them as UTF-8 gives the same text;
            // a null result throws here and is caught below.
            resultBase64 = new String(encryptExe(passwordX, bytes, "AES"), "UTF-8");
        } catch (Exception e) {
            Log.e("yoko", "AES encryption error");
        }

        return resultBase64;
    }

    /**
     * Encrypts a string with the same key scheme and returns the Base64 text decoded in the given
     * charset.
     */
    public String encryptTop(String keyStr, String srcValue, String charset, String method) throws java.io.UnsupportedEncodingException {
        byte[] encryptBytes = encryptExe(keyStr, srcValue.getBytes(charset), method);
        return new String(encryptBytes, charset);
    }

    /**
     * Builds a 16-byte key from keyStr and returns the Base64 of the ciphertext, or null if
     * anything fails.
     */
    public byte[] encryptExe(String keyStr, byte[] srcBytes, String method) {
        byte[] raw = new byte[16];
        try {
            byte[] pass = keyStr.getBytes("UTF-8");
            // Bounded by the character count and by 16, so shorter keys leave trailing zero bytes;
            // a two-character key whose characters take three bytes each copies only pass[0] and
            // pass[1].
            for (int i = 0; i < keyStr.length() && i < 16; i++) {
                raw[i] = pass[i];
            }
            SecretKeySpec skeySpec = new SecretKeySpec(raw, method);
            Cipher cipher = Cipher.getInstance(method);

            // 暗号化
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(srcBytes);
            // Base64.DEFAULT inserts line breaks into long output, and those newlines become part
            // of the uploaded text.
            byte[] encoded = Base64.encode(encrypted, Base64.DEFAULT);
            return encoded;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Renames before_name to after_name inside rename_dir when the source exists, and otherwise
     * does nothing.
     */
    public void myRename(File rename_dir, String before_name, String after_name) {
        File filename = new File(rename_dir, before_name);
        if (filename.exists()) {
            File newname = new File(rename_dir, after_name);
            filename.renameTo(newname);
            yLogv("yo", "X1 == renamed to crypted!! == " + before_name + " to " + after_name + " " + filename + " to " + newname);
        }
    }

    /**
     * Every message goes under one fixed log tag rather than the tag argument, and only while
     * mDEBUG is true.
     */
    public void yLogv(String tag, String msg) {
        if (mDEBUG) {
            Log.v("20sep",msg);
        }
    }

}
