/*
 * Backs up the app's external files directory to a zip and uploads it to a group server, or
 * fetches a backup and unpacks it over that directory. A long press on either button reads the
 * group and password fields on the UI thread, checks them on the single-thread executor, and posts
 * the reply back through mainHandler. Only the reply "case1:FolderOK:PasswdOK" goes on. An upload
 * then zips on its own thread and hands the archive to javaMailUploadToGallery. A download goes
 * through Utils.getFileList, and any path later set on VMBackup's isDownloaded is unzipped by the
 * observer and reset to null.
 */
package garnerex.canvasdrawdemo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ShortCutBackUp extends AppCompatActivity implements myDialog.finishParentListener {

    /**
     * Root of the external files directory: the folder that zip4etc archives, the place unzip
     * writes into, and the local folder handed to getFileList for downloads.
     */
    File IRPATH_BUP;
    private VMBackup _vmBackup;
    Context myContext;
    final boolean mDEBUG=true;
    /**
     * Bound to the main looper so worker threads can post Toasts and view changes back to the UI
     * thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so group checks from repeated long presses run one at a time in press
     * order; it is shut down in onDestroy.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    public List<String> mPeers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mkIRPATHx uses mkdir, which makes only the last level, so "myGPS" is created directly
        // under this root.
        IRPATH_BUP=getExternalFilesDir(null);
        mkIRPATHx(new File(IRPATH_BUP,"myGPS"));//Makes if not exist.

        // requestWindowFeature has to be called before setContentView, or the framework rejects
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();

        setContentView(R.layout.shortcut_backup);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        myContext=getApplicationContext();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The no-network dialog is only shown; setup below still runs. Because this class
        // implements finishParentListener, the dialog can close the screen through finishParent.
        if (!Utils.isNetworkAvailable(getApplication())) {
            myDialog dialog = myDialog.newInstance("NoNet-fromShortCutChat" , "No Network(ネットワーク無し)","Connect net and retry\nネットが必要です","dummy");
            dialog.show(fragmentManager, null);
        }

                // Scoped to this activity by ViewModelProvider(this), so the same VMBackup and its
                // isDownloaded value survive a configuration change.
                _vmBackup =
                new ViewModelProvider(this).get(VMBackup.class);
        final Observer<String> isDownloadedObserver = new Observer<String>() {
            @Override
            public void onChanged(String paraPath) {
                if (paraPath == null) return;  // cleared below: a backup screen opened later unzips nothing
                Utils.yLog(mDEBUG,"!!! ShortCutBackUp *** "+paraPath);
                _unzip4etc(new File(paraPath));
                // The null set here is delivered to this observer as well and stopped by the check
                // at its top.
                _vmBackup.isDownloaded().setValue(null);
            }
        };
        // Observing with this activity as owner delivers values only while it is started and drops
        // the observer when it is destroyed.
        _vmBackup.isDownloaded().observe(this, isDownloadedObserver);


        setupButtons();
    }

    /**
     * Unpacks into the root of the external files directory, so each entry replaces the file at
     * the same relative path.
     */
    public void _unzip4etc(File zip)
    {
        File destDir = getExternalFilesDir(null);
        // A child of "/" resolves to destDir itself.
        unzip4etc(zip,new File(destDir, "/"));
    }
    public boolean zip4etc(String zipTo)
    {// Zips the external files dir into <external files dir>/zipTo; false when it fails
        try {
            File dirToZip = getExternalFilesDir(null);
            // The zip is created inside the folder being zipped. For a name from uploadZip such as
            // "boat_1_myGPS_up0.zip", the relative path contains "myGPS_up0", so the filter in
            // zip4 keeps the archive out of itself.
            File toZipped = new File(dirToZip,"/" + zipTo)  ;
            Utils.yLog(mDEBUG,"***** Zip4 -> " + dirToZip + "    " + zipTo );
            zip4(dirToZip, toZipped, zipTo);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Failures are only printed and the log line runs either way, so callers cannot tell whether
     * anything was unpacked.
     */
    public void unzip4etc(File zip, File destDir)
    {
        try {

            unzip4(zip, destDir);
        }catch(IOException ie)
        {
            ie.printStackTrace();
        }
        Utils.yLog(mDEBUG,"Unzip -> "+destDir);
    }
    /**
     * Walks the tree with the deque used as a stack (push/pop), so the most recently found
     * directory is listed next. Entry names are paths relative to the root, for example
     * "myGPS/track.txt".
     */
    public void zip4 (File dirToZip,  File toZipped, String zipTo) throws IOException
    {
            URI base = dirToZip.toURI();
            Deque<File> queue = new LinkedList<File>();
            queue.push(dirToZip);
            OutputStream out = new FileOutputStream(toZipped);
            // res always points at the outermost stream opened so far. Closing zout in the finally
            // block writes the zip's central directory and closes out; if the ZipOutputStream
            // constructor throws, out alone is closed.
            Closeable res = out;
            try {
                ZipOutputStream zout = new ZipOutputStream(out);
                res = zout;
                while (!queue.isEmpty()) {
                    dirToZip = queue.pop();
                    for (File kid : dirToZip.listFiles()) {
                        // A File's URI ends in "/" when it is an existing directory, so a folder
                        // comes out as "myGPS/" and the file under it as "myGPS/a.txt".
                        String name = base.relativize(kid.toURI()).getPath();
                        // Any file whose relative path ends in DeviceName.txt, at any depth, is
                        // left out of the backup.
                        if ( name.matches("^.*DeviceName.txt$") )
                        {   Utils.yLog(mDEBUG,"%%%1 skip go next: ",name);
                            continue;
                        }
                        // A directory such as "myGPS/JPG/" is never queued, so nothing below it is
                        // archived; a top-level "JPG/" has no leading slash and does not match.
                        // Any file or directory whose path contains myGPSbk, myGPS_dload or
                        // myGPS_up0 is also skipped.
                        if( ( kid.isDirectory() && name.matches("^.*\\/JPG\\/.*$") )|| name.matches("^.*myGPS(bk|_dload|_up0).*$") )
                        { Utils.yLog(mDEBUG,"%%%2 skip go next: ",name);
                            continue; }//No need to upload JPG
                        Utils.yLog(mDEBUG,"+++ zip4 file name +++",name);
                        if (kid.isDirectory()) {
                            queue.push(kid);
                            // A directory entry needs a trailing slash to be read back as a
                            // directory, and it lets empty folders survive the round trip.
                            name = name.endsWith("/") ? name : name + "/";
                            zout.putNextEntry(new ZipEntry(name));
                        } else {
                            zout.putNextEntry(new ZipEntry(name));
                            copy(kid, zout);
                            zout.closeEntry();
                        }
                    }
                }
            } finally {
                res.close();
            }

    }
    public void unzip4(File zip, File destDir) throws IOException
    {
        ZipFile zipFile = new ZipFile(zip);
        try {
            // Adding the separator stops a sibling such as ".../files2" from passing the prefix
            // test meant for ".../files".
            String destRoot = destDir.getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> zipFileEnum = zipFile.entries();
            while (zipFileEnum.hasMoreElements()) {
                ZipEntry entry = zipFileEnum.nextElement();
                File destFile = new File(destDir, entry.getName());
                // Skip entries that would land outside destDir
                if (!destFile.getCanonicalPath().startsWith(destRoot)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    destFile.mkdirs();
                } else {
                    // Parents are created for every file, because an entry can come before its
                    // directory entry or have none at all.
                    destFile.getParentFile().mkdirs();
                    InputStream is = zipFile.getInputStream(entry);
                    try {
                        copy(is, destFile);
                    } finally {
                        is.close();
                    }
                }
            }
        } finally {
            zipFile.close();
        }
    }
    /**
     * Copies in 1024-byte chunks until read returns -1 and closes neither stream. zip4 relies on
     * this, because zout must stay open for the entries that follow.
     */
    private void copy (InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int readCount = in.read(buffer);
            if (readCount < 0) {
                break;
            }
            out.write(buffer, 0, readCount);
        }
    }
    /**
     * Owns and closes only the file's input stream; the zip stream passed in stays open.
     */
    private void copy (File file, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            copy(in, out);
        } finally {
            in.close();
        }
    }
    /**
     * Owns the output file stream and closes it even if reading fails.
     */
    private  void copy (InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
    }










    /**
     * Fills the group and password fields from the saved "marinaid" and "yourname" prefs. Each
     * button gives only a hint on a short tap and acts on a long press.
     */
    public void setupButtons(){
        final ProgressBar pbar=findViewById(R.id.progressbar_);
        String marina=Utils.getSharedPrefS("marinaid",myContext);
        String yourname=Utils.getSharedPrefS("yourname",myContext);

        final EditText grpET=findViewById(R.id.groupBUP);
                grpET.setText(marina);
        final EditText passwdET=findViewById(R.id.passwdBUP);
                passwdET.setText(yourname);

        Button up_ld_all=findViewById(R.id.upload_button);
        up_ld_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(myContext,"長押しでアップロード\n(LongPress Upload)",Toast.LENGTH_SHORT).show();
            }
        });
                up_ld_all.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        // The name becomes the archive prefix and must be at least one letter,
                        // digit or underscore. For example, "boat_1" becomes
                        // "boat_1_myGPS_up0.zip"; "boat 1" and "" are refused.
                        String upZipEndName_ = ((EditText) findViewById(R.id.zippaswdORupname)).getText().toString();
                        if (!upZipEndName_.matches("^[a-zA-Z0-9_]+$")) {//Not allow empty
                            Toast.makeText(myContext, "Name must be a-z,A-Z,0-9:" + upZipEndName_, Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        // Field text is read here on the UI thread, and only the strings go to the
                        // worker.
                        final String grp_now=grpET.getText().toString();
                        final   String pswd_now =passwdET.getText().toString();

                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                Log.v("20sep", "***** Replace executor 101");
                                // The check goes to a server URL, so it runs on the executor
                                // rather than the UI thread; the reply is acted on only after it
                                // is posted back.
                                final String fromSQL_rc = check_grppwd(grp_now,pswd_now);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (fromSQL_rc.equals("grppwd_empty"))
                                        {
                                            Toast.makeText(myContext, "Groupname or Password is empty\n(グループ名かパスワードが空白)", Toast.LENGTH_SHORT).show();
                                        } else if (fromSQL_rc.equals("case1:FolderOK:PasswdOK")) {
                                            Utils.yLog(mDEBUG,fromSQL_rc+" Connecting Server to get Backup");
                                            ExecutorService zipper = Executors.newSingleThreadExecutor();  // zipping takes time: not on the UI thread
                                            // A fresh executor for each upload keeps the slow zip
                                            // off both the UI thread and the check executor.
                                            // shutdown lets the queued task finish and then ends
                                            // the thread.
                                            zipper.execute(() -> uploadZip(upZipEndName_ + "_myGPS_up0.zip",pbar));
                                            zipper.shutdown();
                                        } else {
                                            Toast.makeText(myContext, "グループパスワードがおかしい\n(group/password is wrong)", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                        return true;
                    }
                 });

                Button download=findViewById(R.id.download_button);
                download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(myContext,"長押しでダウンロード\n(LongPress download)",Toast.LENGTH_SHORT).show();
                    }
                });

                download.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v) {

                    final String grp_nowx=grpET.getText().toString();
                    final String pswd_nowx =passwdET.getText().toString();

                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Log.v("20sep", "***** Replace executor 22");
                            final String fromSQL_rc = check_grppwd(grp_nowx,pswd_nowx);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (fromSQL_rc.equals("grppwd_empty"))
                                    {
                                        Toast.makeText(myContext, "Groupname or Password is empty\n(グループ名かパスワードが空白)", Toast.LENGTH_SHORT).show();
                                    } else if (fromSQL_rc.equals("case1:FolderOK:PasswdOK")) {
                                        Utils.yLog(mDEBUG,fromSQL_rc+" Connecting Server to get Backup");
                                        // The remote folder is "/<group>/BackUpMyGPS", the same
                                        // group folder the upload targets, and files land under
                                        // IRPATH_BUP.
                                        new Utils().getFileList("DL_myGPS", "/" + grp_nowx+"/BackUpMyGPS",myContext, ShortCutBackUp.this, null ,IRPATH_BUP,mPeers);
                                    } else {
                                        Toast.makeText(myContext, "グループパスワードがおかしい\n(group/password is wrong)", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                    return true;
                }
            });
    }


    /**
     * Runs on the zipper thread, so each UI change goes through mainHandler. The progress bar
     * appears only after zipping succeeds.
     */
    public void uploadZip(String zipName, ProgressBar pbar) {
        if (!zip4etc(zipName)) {
            mainHandler.post(() -> Toast.makeText(myContext, "Zip failed", Toast.LENGTH_SHORT).show());
            return;
        }
        File item = getExternalFilesDir(null);
        mainHandler.post(() -> pbar.setVisibility(View.VISIBLE));
        // check_grppwd saved "marinaid" just before this on success, so this is the group that was
        // typed.
        String toAddress=Utils.getSharedPrefS("marinaid", myContext);
        new javaMailUploadToGallery(pbar, myContext,
        "http://www.groupserver.example/upload_myGPS.php",zipName,zipName, "", toAddress+"/BackUpMyGPS",  "/",item).executeByConcurrentExecutorToGallery();
        Utils.yLog(mDEBUG,"** Zip file sending to ",toAddress);
    }


    /**
     * Empty group or password gives "grppwd_empty" without contacting the server. Otherwise it
     * sends a comma-joined command; group "sea1" and password "abc" give "CHK,GROUP,sea1,abc".
     * Only a full "case1:FolderOK:PasswdOK" reply saves both values as the current group for later
     * screens.
     */
    public String check_grppwd(String grp_now,String pswd_now){
        String fromSQL_rc;
        if(grp_now.equals("")|| pswd_now.equals(""))
        {
            fromSQL_rc="grppwd_empty";
        }
        else
        {
            Fragment1 f1=new Fragment1();
            fromSQL_rc= f1.sendMessageGrp("CHK,GROUP,"+grp_now+","+pswd_now, "https://www.groupserver.example/phpTest.php");
            if(fromSQL_rc.equals("case1:FolderOK:PasswdOK")){
                Utils.putSharedPrefS("marinaid",grp_now,myContext);
                Utils.putSharedPrefS("yourname",pswd_now,myContext);
            }
        }
        return fromSQL_rc;
    }
    void mkIRPATHx(File DIRPATH)
    {
        if (!DIRPATH.exists()) {
            DIRPATH.mkdir();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Already queued checks still run, but no new ones are taken.
        executor.shutdown();
    }

    @Override
    public void finishParent() {
        finish();
    }

    /**
     * Required by finishParentListener; this screen does nothing with it.
     */
    @Override
    public void _deleteAllGroupInfo(String grpname) {
    }
}
