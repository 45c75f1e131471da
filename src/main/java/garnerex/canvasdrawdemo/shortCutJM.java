/*
 * Runs a screen with a back-camera preview that sends a captured photo, or a text message, by mail
 * and keeps the recipient addresses, title and template language in shared preferences. onCreate
 * creates the storage folders, restores saved text and asks for permissions. Once they are
 * granted, startCamera_ opens the camera, fills sizesx and adds a CameraPreview whose surface
 * callbacks size and start the preview. Both the photo callback and the two text buttons build a
 * subject and body and call sendMail_, which checks the network and the addresses before handing
 * the buttons, progress bar and file names to javaMailSendMail. onPause releases the camera and
 * onResume reopens it while mCamera is null.
 */
package garnerex.canvasdrawdemo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class shortCutJM extends AppCompatActivity {

    static int sendingPictureHeight = MainActivityGPS.galleryPictureHeight;
    private EditText _editTextMails;
    public SharedPreferences sharedPref;
    public final boolean mDEBUG = false;

    /**
     * Null whenever no camera is open; onResume and onPause use this to decide whether to reopen
     * or release it, and closeCameraAndPreview sets it back to null.
     */
    private Camera mCamera;
    private CameraPreview mPreview;

    /**
     * Popup of saved addresses; its adapter adaptlpw wraps adapterListlpw itself, so each add or
     * remove on that list must be followed by notifyDataSetChanged.
     */
    ListPopupWindow lpw; // listpopup mail address
    ArrayAdapter<String> adaptlpw;
    List<String> adapterListlpw;
    ArrayAdapter<String> msgAdapter; //auto cmp msg

    /**
     * Created in onCreate under the app's external files folder; the JPG subfolder holds the
     * captured photos that sendMail_ attaches or deletes by name.
     */
    public File myGPS_DIR;
    public File myGPS_DIR_JPG;

    public Context mContext = null;

    Utils util_g = new Utils();

    /**
     * The same list instance is handed to the template adapter, so updateNotify_msgAdapter refills
     * it in place rather than replacing it, keeping the adapter bound to it.
     */
    volatile ArrayList<String> tmplMsgList = new ArrayList<>();
    /**
     * Recomputed on every sendMail_ call and passed to the sender; true means the address field
     * was judged unusable.
     */
    public boolean notSendMail = false;
    //-------------- Size stuff -----------------
    public List<List<Integer>> sizesx = new ArrayList<>();
    /**
     * Height in pixels that a chosen preview size must exceed, read by findSizeFromSupportedList.
     */
    private int previewHeight = 400;
    public final int myREQUEST_3_PERMISSIONS = 299;
    /**
     * Order matters: verifyStoragePermissions reads index 0 as read, 1 as write and 2 as camera.
     */
    public String[] mPermissions = {
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
    };


    @Override
    protected void onResume() {
        super.onResume();
        try {
            // On first launch onCreate may already have opened the camera; the null check keeps it
            // from being opened a second time, and after onPause it triggers the reopen.
            if (mCamera == null) {
                startCamera_();
            }
        } catch (Exception e) {
            Log.v("20jul", "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Releasing here frees the camera for other apps while this screen is hidden.
            if (mCamera != null) {
                yLogv("21feb09","** onPause camera stopped **");
                closeCameraAndPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext =getApplicationContext();
        // mkIRPATHx creates one folder level only, so the myGPS folder must be made before its JPG
        // subfolder.
        myGPS_DIR = new File( getExternalFilesDir(null), "myGPS");
        mkIRPATHx(myGPS_DIR);
        myGPS_DIR_JPG = new File( myGPS_DIR, "JPG");
        mkIRPATHx(myGPS_DIR_JPG);
        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();

        setContentView(R.layout.shortcut_javamail_main);

        // Runs after setContentView because startCamera_ looks up the preview frame and buttons in
        // this layout.
        verifyStoragePermissions(this);
        _editTextMails = findViewById(R.id.editTextMails);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The address text is stored under the key toMails, which sendMail_ and onStop also write.
        String savedMails = Utils.getSharedPrefS("toMails",mContext);
        yLogv("20jul","+++ MainActivity/onCreate +++ \""+savedMails +"\"");
        if (savedMails !="") _editTextMails.setText(savedMails);

        //block gallery
        Button _btngallery = findViewById(R.id.btn_gallery);
        String marinaid = Utils.getSharedPrefS("marinaid", mContext);
        // With no group id the gallery button is greyed and its label shows the nogroup text in
        // the parentheses instead of an id.
        if (marinaid ==""){
            _btngallery.setTextColor(Color.GRAY);
            marinaid = getResources().getString(R.string.nogroup);
        }
        _btngallery.setText(getResources().getString(R.string.galleryxx)+"("+marinaid +")");

        final EditText _titlex = findViewById(R.id.mltitlx_);
        String mtitle = Utils.getSharedPrefS("scMailTitle",mContext);
        if (mtitle.equals("")==false){
            _titlex.setText(mtitle);
        }
        final Button btn_sendTxt = findViewById(R.id.btn_sendtextmsgmail_);
        btn_sendTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three send controls are disabled so a second send cannot start; sendMail_
                // re-enables them itself only when there is no network, otherwise the buttons are
                // passed on to javaMailSendMail.
                findViewById(R.id.btn_sendtextmsgmail_).setEnabled(false);
                findViewById(R.id.btn_takepicture).setEnabled(false);
                findViewById(R.id.mailonly).setEnabled(false);
                Utils.putSharedPrefS("scMailTitle",_titlex.getText().toString(),mContext); //save titlex
                Utils.yLog(false,"21nov","+++++++++++ title +++++ ",_titlex.getText().toString());
                // Subject is the saved map name, the current date from getNowDate and the title,
                // separated by single spaces.
                String subject = Utils.getSharedPrefS("nameonmap",mContext)+" " +getNowDate() + " " + _titlex.getText().toString();
                EditText _text = findViewById(R.id.mlcontentx_);
                String bodyText = _text.getText().toString();
                // "no" for mail-only and "no" for the text-message flag; the three dummy strings
                // mean there is no image, and sendMail_ compares the file name against that exact
                // text.
                sendMail_("no", "no", subject,bodyText, "Not send jpg dummy","Not send jpg dummy","Not send jpg dummy");
                hideKB_afterSend();
            }
        });
        findViewById(R.id.mailonly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.btn_sendtextmsgmail_).setEnabled(false);
                findViewById(R.id.btn_takepicture).setEnabled(false);
                findViewById(R.id.mailonly).setEnabled(false);
                Utils.putSharedPrefS("scMailTitle",_titlex.getText().toString(),mContext); //save titlex
                Log.v("21nov","+++++++++++ title2 +++++ " +_titlex.getText().toString());
                String subject = Utils.getSharedPrefS("nameonmap",mContext)+" " +getNowDate() + " " + _titlex.getText().toString();
                EditText _text = findViewById(R.id.mlcontentx_);
                String bodyText = _text.getText().toString();
                // Same as the text-send button except the mail-only flag is "yes".
                sendMail_("yes", "no", subject,bodyText, "Not send jpg dummy","Not send jpg dummy","Not send jpg dummy");
                hideKB_afterSend();
            }
        });
        // The saved address is passed so setup_addresslpw can tell whether it belongs to the saved
        // address list.
        setup_addresslpw(savedMails);

        final Button swTmplLang = findViewById(R.id.tmplvoicelang);
        swTmplLang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txt=swTmplLang.getText().toString();
                String pref;
                // A label starting with "JP" switches to EN and any other label switches to JP;
                // the choice is saved and that language's templates are reloaded.
                if (txt.matches("^JP.*$")) {
                    txt="EN";
                    pref="EN";
                } else {
                    txt = "JP";
                    pref = "JP";
                }
                swTmplLang.setText(txt);
                String[] tmplList;
                Utils.putSharedPrefS("tmplvoicelang_JPEN",pref,mContext);
                tmplList = util_g.readToTmplateAnyway(pref,mContext);

                // The adapter already exists by the time this button can be clicked, so it has to
                // be told the list changed.
                updateNotify_msgAdapter(tmplList,"needUpdateNotify");
                Log.v("21nov09","--- msgAdapter is updated : "+tmplMsgList.size());
            }
        });
        final MyAutoCompleteTextView multilinetxt = findViewById(R.id.mlcontentx_);
        // The stored template language sets the toggle label and picks which templates are loaded.
        String  voicetmpl= util_g.getJPorEN(mContext);
        if (voicetmpl.equalsIgnoreCase("EN")) {
            swTmplLang.setText("En");
        } else {
            swTmplLang.setText("JP");
        }
        String[] tmplList = util_g.readToTmplateAnyway(voicetmpl,mContext);
        // The adapter is still null here, so the refill must skip notifyDataSetChanged; the
        // adapter is then built over the filled list.
        updateNotify_msgAdapter(tmplList,"NoNeedUpdateNotify");
        msgAdapter = new AutoLocationAdapter(this, R.layout.each_item, tmplMsgList);
        multilinetxt.setAdapter(msgAdapter);
        multilinetxt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                Log.v("20jun01",";;;;;  "+position);
            }
        });

    }


    /**
     * Copies each template into tmplMsgList in order; only the exact mode "needUpdateNotify"
     * notifies msgAdapter, which must be non-null in that case.
     */
    public void updateNotify_msgAdapter(String[] tmplList,String mode){
        tmplMsgList.clear();
        for (int i=0; i < tmplList.length; i++){
            tmplMsgList.add(tmplList[i]);
        }
        if (mode.equals("needUpdateNotify")) {
            msgAdapter.notifyDataSetChanged();
        }
    }
    public void hideKB_afterSend(){
        // With no focused view there is no window token, so the keyboard is left alone.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    private void verifyStoragePermissions(Activity activity) {
        int permissionREAD = ContextCompat.checkSelfPermission(activity, mPermissions[0]);
        int permissionWRITE = ContextCompat.checkSelfPermission(activity, mPermissions[1]);
        int permissionCAMERA = ContextCompat.checkSelfPermission(activity, mPermissions[2]);
        // If any of the three permissions is missing, all three are requested together and the
        // camera start waits for onRequestPermissionsResult; otherwise it starts at once.
        if (permissionWRITE != PackageManager.PERMISSION_GRANTED || permissionREAD != PackageManager.PERMISSION_GRANTED  || permissionCAMERA != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions(
                    this,
                    mPermissions,                                        //Permission String
                    myREQUEST_3_PERMISSIONS //request no.
            );
        } else {
            startCamera_();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case myREQUEST_3_PERMISSIONS: {
                boolean permissionOK = true;
                // permissionOK stays true only if every result is granted.
                for (int i=0; i< grantResults.length; i++){
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) permissionOK=false;
                }
                // A cancelled request arrives with empty arrays, which would pass the loop above,
                // so the length check is what keeps the camera from starting then.
                if (grantResults.length > 0 && permissionOK) { //After all permission is checked, and OK then start camera from activity
                    startCamera_();
                } else {
                    Toast.makeText(this, "＊カメラ使用不許可＊", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }


    public void startCamera_() {
        // Returns quietly when no camera could be opened, leaving the preview frame as it is and
        // the capture and gallery buttons without click listeners.
        mCamera = getCameraInstance();
        if (mCamera == null) return;
        // sizesx has to be filled before the CameraPreview exists, because its surfaceChanged
        // reads it through param_w_h.
        _supportedPreviewSizes(mCamera);
        mPreview = new CameraPreview(this, mCamera);
        FrameLayout preview = findViewById(R.id.camera_preview);

        preview.setVisibility(View.VISIBLE);

        preview.addView(mPreview);
        final Button btn_capture = findViewById(R.id.btn_takepicture);
        btn_capture.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {
                        // Capture and text-send are disabled before shooting; mPictureListener
                        // later passes the photo to sendMail_.
                        btn_capture.setEnabled(false);
                        findViewById(R.id.btn_sendtextmsgmail_).setEnabled(false);
                        // Only the JPEG callback is given, so no shutter or raw image callback
                        // runs.
                        mCamera.takePicture(null, null, mPictureListener);
                        Utils.yLog(false, "--------------  take picture in JavaMail -------------");
                    }
                }
        );
        Button _btngallery = findViewById(R.id.btn_gallery);
        _btngallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery page is opened in a browser with the saved group id as its myKey
                // query value, or a toast explains that no group is set.
                if (!Utils.isNetworkAvailable(getApplication())) {
                    Toast.makeText(mContext, "No network", Toast.LENGTH_SHORT).show();
                    return;
                }
                String marinaid = Utils.getSharedPrefS("marinaid", mContext);
                if (!marinaid.equals("")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mapgallery.example/MainDisp_WebMapView.php?myKey=" + marinaid));
                    startActivity(intent);
                }else{
                    Toast.makeText(mContext,getResources().getString(R.string.nogroup4gallery),Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    public void filelistx(File myFOLDER) {
        // Logs the name of each entry in the folder together with its index.
        File[] fileLists = myFOLDER.listFiles();
        for (int jj = 0; jj < fileLists.length; jj++) {
            Utils.yLog(false, "\n", jj + ":", "Dir : ", myFOLDER + "  " + fileLists[jj].getName());
        }
    }
    void closeCameraAndPreview() {
        // Steps run in order: stop the preview, drop the preview callback, detach CameraPreview
        // from its surface so later surface events no longer reach handlers that use mCamera,
        // release and clear the camera, then remove the view.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mPreview.getHolder().removeCallback(mPreview); //remove shared surfaceview
            mCamera.release();
            mCamera = null;

            FrameLayout preview = findViewById(R.id.camera_preview);
            preview.removeView(mPreview);
        }

    }
    void mkIRPATHx(File mkdirpath) {
        // Result of mkdir is ignored; an existing folder is left as it is.
        if (mkdirpath.exists() == false) {
            mkdirpath.mkdir();
        }
    }
    public boolean doesContainSpecialChar(String _text){
        // Returns true when the text contains a line feed or carriage return anywhere.
        if (_text.contains("\n") || _text.contains("\r")) {
            Utils.yLog(false, "include special char :: ", _text);
            return true;
        }else{
            Utils.yLog(false, "Not include special char :: ", _text);
            return false;
        }
    }
    /**
     * Sends mail through javaMailSendMail. The two flags are "yes" or "no" strings, and the last
     * three arguments are the short model name, the file name and the full path of the photo, or
     * the dummy text when there is none.
     */
    public void sendMail_(String mailonly,String sendtxtmsg, String subject, String _text, String longnamex, String jpgnopathname,String jpgwithpathname) {
        if (Utils.isNetworkAvailable(getApplication()) == false) {  // network check
            String netstatus = "No Netwok";
            // Without network the photo file stays in the JPG folder and its name is shown in the
            // toast; all three buttons are re-enabled before returning.
            if (jpgnopathname.equals( "Not send jpg dummy")==false) netstatus +=" and image is saved\n"+jpgnopathname;
            Toast.makeText(mContext, netstatus, Toast.LENGTH_LONG).show();
            findViewById(R.id.btn_sendtextmsgmail_).setEnabled(true);
            findViewById(R.id.btn_takepicture).setEnabled(true);
            findViewById(R.id.mailonly).setEnabled(true);
            return;
        }
        // The address text is trimmed and any line breaks left inside it are removed before it is
        // saved under toMails.
        String tomails = _editTextMails.getText().toString().trim();
        if (doesContainSpecialChar(tomails)) {
            tomails = tomails.replaceAll("[\n\r]", "");
            Utils.yLog(false,"*111*",tomails);
        }
        // Saved before the check below, so an unusable address is still remembered.
        Utils.putSharedPrefS("toMails",tomails,mContext);
        Utils.yLog(false, "jMMainAct 1111 " + myGPS_DIR,tomails);
        notSendMail = false;
        // Examples: "a@b" is rejected as shorter than 5 characters, "abcde" for having no @, and
        // "ab@cd" passes.
        if (tomails.matches("^ *$") || tomails.length() < 5 || !tomails.contains("@")) {
            // blank, too short or without @
            notSendMail = true;
        }
        ProgressBar pb = findViewById(R.id.progressbar_);
        // Brings the progress bar in front of the camera preview and other views.
        pb.bringToFront(); //Show Progressbar

        javaMailSendMail jms_tomails;

        // The buttons and progress bar go to the sender along with notSendMail, so with no usable
        // address but a saved group id the else branch below still runs it.
        jms_tomails = new javaMailSendMail(mContext,mailonly,(Button)findViewById(R.id.mailonly),
                (Button)findViewById(R.id.btn_sendtextmsgmail_),
                (Button)findViewById(R.id.btn_takepicture),
                pb,
                notSendMail,
                tomails,
                subject,
                _text,
                longnamex,
                Utils.getSharedPrefS("marinaid",mContext),
                myGPS_DIR_JPG,
                jpgnopathname,sendtxtmsg,myGPS_DIR,jpgwithpathname);
        // No usable address and no group: on the main thread the photo is deleted by name from the
        // JPG folder (a no-op when no such file exists, as for the dummy name), a toast is shown
        // and the sender's btn_back is called instead of sending.
        if (notSendMail && Utils.getSharedPrefS("marinaid", mContext) == "") {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String noaddress = getResources().getString(R.string.noaddressnogroup);
                    File jpg2del_file = new File(myGPS_DIR_JPG, jpgnopathname);  //no mail address and no group: discard the photo
                    if (jpg2del_file.exists()) {
                        jpg2del_file.delete();
                        Utils.yLog(false, "no Group no mail address -> Cancel\ndelete " + jpg2del_file);
                    }
                    Toast.makeText(mContext, noaddress, Toast.LENGTH_LONG).show();
                    jms_tomails.btn_back();
                }
            });
        } else {
            yLogv("", " jmma 2222 " + tomails);
            jms_tomails.executeByConcurrentExecutorJMS();
        }
    }

    /**
     * Saves the JPEG bytes under a name from the model and the time, restarts the preview and
     * sends the file with the current title and body.
     */
    private Camera.PictureCallback mPictureListener = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                String _shortName = Build.MODEL.replaceAll(" ", "");
                // Spaces are removed and the result is cut to 5 characters, for example "Pixel 7
                // Pro" becomes "Pixel7Pro" and then "Pixel".
                if (_shortName.length() > 5) _shortName = _shortName.substring(0, 5);
                String filenamex = getNowDate2thumbnail(_shortName);
                File jpg_file = new File(myGPS_DIR_JPG, filenamex);
                // The name has minute resolution, so a second shot in the same minute replaces the
                // earlier file.
                if (jpg_file.exists()) {
                    jpg_file.delete(); //delete same file and update
                    Utils.yLog(false,"*** Deleting "+ jpg_file);
                }
                try (FileOutputStream fos = new FileOutputStream(jpg_file)) {
                    fos.write(data); //file is created
                }
                // The camera stops its preview after takePicture, so it is restarted here.
                camera.startPreview();
                Utils.yLog(false, " scjm 0000 " + jpg_file);
                if (!jpg_file.exists()) {
                    Utils.yLog(false, " jmma 0011 " + jpg_file);
                    Toast.makeText(shortCutJM.this, "No photo exist, Cancel this", Toast.LENGTH_LONG);
                    return;
                }
                EditText _text;
                String subject = Utils.getSharedPrefS("nameonmap", mContext) + " " + getNowDate()+" "+((EditText)findViewById(R.id.mltitlx_)).getText().toString();
                _text = findViewById(R.id.mlcontentx_);
                String bodyText = _text.getText().toString();
                // An empty body gets a default text ending with the current date.
                if (bodyText.equals("")){
                    bodyText="I got fish. See the attached photo : "+getNowDate();
                }
                sendMail_("no","yes", subject,bodyText, _shortName, filenamex, jpg_file.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns the first back-facing camera id, or -1 when there is none.
     */
    private int findBackFacingCamera() {
        int cameraId = -1;
        // Search for the back facing camera
        int numberOfCameras=Camera.getNumberOfCameras();
        // The loop stops at the first back-facing camera, so the lowest such id is used.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    public Camera getCameraInstance() {
        int camid = findBackFacingCamera();
        Utils.yLog(true,"== javaMail getCameraInstance back= " + camid,myGPS_DIR+"");
        Camera c = null;

        // Exceptions from Camera.open are logged and swallowed, so every failure reaches the
        // caller as null, which startCamera_ checks.
        try {
            c = Camera.open(camid); // attempt to get a Camera instance
            if (c == null) {
                yLogv("july30","============= camera null ");
            } else {
                yLogv("july30","============= camera OK ");
            }

        } catch (Exception e) {
            Log.v("july30","=== EXCEPTION === Call getCameraInstance ");
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    public String getNowDate() {
        String[] sArrayMonths = new DateFormatSymbols().getShortMonths();  // for multi languages
        final SimpleDateFormat sdfmm = new SimpleDateFormat("MM");
        final Date datemm = new Date(System.currentTimeMillis());
        String mm = sdfmm.format(datemm);
        // The two-digit month indexes the default-locale short month names, for example "03" picks
        // index 2; the day and "/yyyy HH:mm" follow with no space after the month.
        String monthx = sArrayMonths[Integer.parseInt(mm) - 1];
        final SimpleDateFormat sdf = new SimpleDateFormat("dd");
        final SimpleDateFormat sdf2 = new SimpleDateFormat("/yyyy HH:mm");
        final Date date = new Date(System.currentTimeMillis());
        return monthx + sdf.format(date) + sdf2.format(date);
    }


    /**
     * The surface callbacks work on the activity's mCamera field, so they depend on the camera
     * being open while this view is attached.
     */
    public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder mHolder;

        public CameraPreview(Context context, Camera camera) {
            super(context);

            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            mHolder = getHolder();
            mHolder.addCallback(this);
        }

        public void surfaceCreated(SurfaceHolder holder) {
            // The Surface has been created, now tell the camera where to draw the preview.
            try {
                mCamera.setPreviewDisplay(holder);
                // The preview is rotated 90 degrees, which is why param_w_h swaps width and height
                // for the view size.
                mCamera.setDisplayOrientation(90);
                mCamera.startPreview();
            } catch (IOException e) {
                Log.d("feb25", "Error setting camera preview: " + e.getMessage());
            }
        }

        /**
         * The camera is released by closeCameraAndPreview from onPause rather than here.
         */
        public void surfaceDestroyed(SurfaceHolder holder) {
            // empty. Take care of releasing the Camera preview in your activity.

        }
        private final Camera.PreviewCallback editPreviewImage = new Camera.PreviewCallback() {
            public void onPreviewFrame(byte[] data, Camera camera) {
                yLogv("20jul",        "******** PREVIEW callback is called ********");
            }
        };

        /**
         * The w and h values are not used; the preview size always comes from sizesx through
         * param_w_h.
         */
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // If your preview can change or rotate, take care of those events here.
            // Make sure to stop the preview before resizing or reformatting it.

            if (holder.getSurface() == null){
                // preview surface does not exist
                return;
            }

            // stop preview before making changes
            try {
                mCamera.stopPreview();
            } catch (Exception e){
                // ignore: tried to stop a non-existent preview
            }
            mCamera.setParameters(param_w_h(mCamera)); //changed to reflect w,h

            // start preview with new settings
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();

            } catch (Exception e){
                Log.v("feb25", "Error starting camera preview: " + e.getMessage());
            }
        }
        /**
         * For example, a chosen size of 640x480 gives the camera a 640x480 preview and this view
         * 480 px wide by 640 px tall, matching the rotated display.
         */
        public Camera.Parameters param_w_h(Camera mCamera) {
            int[] wxh = findSizeFromSupportedList(previewHeight,"param_w_h");
            this.setLayoutParams(new FrameLayout.LayoutParams(wxh[1],wxh[0]));

            yLogv("20jul", "<- Prev size to use -> " + sizesx.size() + " " + wxh[0] + " " + wxh[1]);
            Camera.Parameters parameters = mCamera.getParameters();

            parameters.setPreviewSize(wxh[0], wxh[1]);
            return parameters;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen directly; onPause and onStop then release the camera and save the
        // addresses.
        finish();
    }
    @Override
    public void onStop() {
        super.onStop();
        // The raw field text is stored, without the trimming and line-break removal that sendMail_
        // does.
        Utils.putSharedPrefS("toMails",_editTextMails.getText().toString(),mContext);
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    public void setup_addresslpw(String _savedMails) {
        // Builds the saved-address popup anchored to the address field: a touch on the field's
        // right icon opens it, choosing an entry fills the field, and long presses on the two
        // buttons add or delete the current text.
        lpw = new ListPopupWindow(this);
        make_adapterList();
        if (adapterListlpw != null) Utils.yLog(false, "Popup mail addresses++>> ", adapterListlpw.size() + "", " " + adapterListlpw);

        adaptlpw = new ArrayAdapter<String>(this, R.layout.popup_spinner, adapterListlpw);

        lpw.setAdapter(adaptlpw);
        lpw.setAnchorView(_editTextMails);
        // Non-modal, so touches outside the popup still reach other views and dismiss it.
        lpw.setModal(false); // For dismissing when another items are clicked

        _editTextMails.setOnTouchListener(new View.OnTouchListener() { // right side button drawable   righ side is >=
            final int DRAWABLE_RIGHT = 2;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right icon; with a 600 px wide field
                    // and a 48 px icon, touches ending at x 552 or beyond count, and they are
                    // consumed even when the list is empty.
                    if (event.getX() >= (v.getWidth() - ((EditText) v).getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        if (adaptlpw.getCount()>0)  lpw.show();
                        return true;
                    }
                }
                return false;
            }
        });
        lpw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                _editTextMails.setTextColor(Color.BLACK);
                _editTextMails.setText(adapterListlpw.get(position));
                lpw.dismiss();
            }
        });
        Button btn_saveaddress = findViewById(R.id.btn_saveaddress);
        onclick_text(btn_saveaddress, getResources().getString(R.string.savemailadr));
        btn_saveaddress.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final String add = _editTextMails.getText().toString();
                // Empty text and duplicates are rejected; otherwise the address is appended, the
                // popup refreshed and the whole list saved under addresslist.
                if (add.equals("")) {
                    Toast.makeText(mContext, "空です(Empty)", Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (adapterListlpw.contains(add)) {
                    Toast.makeText(mContext, "Already exist", Toast.LENGTH_SHORT).show();
                    return true;
                }
                adapterListlpw.add(add);
                adaptlpw.notifyDataSetChanged();
                new Utils().putStringArrayPref(mContext, "addresslist", (ArrayList<String>) adapterListlpw); //saving arraylist to string
                Utils.yLog(false, "Added add list ", _editTextMails.getText().toString());
                Toast.makeText(mContext, " Adding " + add, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        Button btn_dele_address = findViewById(R.id.btn_dele_address);
        onclick_text(btn_dele_address, getResources().getString(R.string.deletemailadr));
        btn_dele_address.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final String add = _editTextMails.getText().toString();
                // Only an exact match is removed, the first occurrence, and the list is saved
                // again.
                if (adapterListlpw.contains(add) == false) return true;
                Utils.yLog(false, "1111111 adapter list " + adaptlpw.getCount());
                adapterListlpw.remove(adapterListlpw.indexOf(add));
                Utils.yLog(false, "2222222 adapter list " + adaptlpw.getCount());
                adaptlpw.notifyDataSetChanged();
                Utils.yLog(false, "4444444 adapter list " + adaptlpw.getCount());
                new Utils().putStringArrayPref(mContext, "addresslist", (ArrayList<String>) adapterListlpw);
                Toast.makeText(mContext, "Removing " + add, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        //set latest mail address when called first
        if (adapterListlpw.size() > 0 && adapterListlpw.contains(_savedMails) == false) {
            // A restored address not in the saved list is replaced by the first saved entry; an
            // empty list leaves the field as it was.
            _editTextMails.setText(adapterListlpw.get(0));
        }
    }
    public void onclick_text(Button btn, final String _description) {
        // A short tap only shows a hint; the buttons act on long press.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, _description, Toast.LENGTH_SHORT).show();
            }
        });
    }
    public void make_adapterList() { // registered address list
        // Replaces the list with the one stored under addresslist, which the popup adapter then
        // wraps.
        adapterListlpw = util_g.getStringArrayPref(mContext, "addresslist");
        for (String str : adapterListlpw) {
            Utils.yLog(false, "MakeAdapterList : " + adapterListlpw.size(), str);
        }
    }

    /**
     * The body is empty, so every yLogv call in this class produces no output.
     */
    public void yLogv(String _title, String... mssg) {
    }

    //-------------- Size stuff -----------------
    public void _supportedPreviewSizes(Camera camera) {
        // For example, at density 2.0 a 1280x720 size is stored as [1280, 720, 640, 360]; the sort
        // then orders entries by pixel width.
        List<Camera.Size> camsizes = camera.getParameters().getSupportedPreviewSizes();
        sizesx.clear();
        Context mcontext = getApplication();
        for (int i = 0; i < camsizes.size(); i++) {
            List<Integer> tmplist = new ArrayList<>();
            tmplist.add(camsizes.get(i).width);
            tmplist.add(camsizes.get(i).height);
            tmplist.add(convertPx2Dp(camsizes.get(i).width, mcontext));
            tmplist.add(convertPx2Dp(camsizes.get(i).height, mcontext));
            sizesx.add(tmplist);
        }

        Collections.sort(sizesx, new Comparator<List<Integer>>() {  //0-width, 1-height, 2-width_dp, 3-height_dp
            @Override
            public int compare(List<Integer> a, List<Integer> b) {
                return a.get(0).compareTo(b.get(0));
            }
        });
    }
    public int convertPx2Dp(int size_px, Context context) {
        Resources resx = context.getResources();
        DisplayMetrics metrics = resx.getDisplayMetrics();
        // Pixels are divided by density and truncated, for example 721 px at 3.0 gives 240.
        int size_dp = (int) (size_px / metrics.density);
        return size_dp;
    }
    /**
     * Works like param_w_h but resizes the preview FrameLayout instead of the SurfaceView.
     */
    public Camera.Parameters param_w_h_outofclass(Camera mCamera) {
        int[] wxh = findSizeFromSupportedList(previewHeight,"param_w_h");

        FrameLayout prev = findViewById(R.id.camera_preview);
        prev.setLayoutParams(new FrameLayout.LayoutParams(wxh[1],wxh[0]));

        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewSize(wxh[0],wxh[1]);
        return parameters;
    }
    public int[] findSizeFromSupportedList(int prevHeight,String mark){
        // first size taller than prevHeight, or index 3 when there is none
        int i = 0;
        // With sizes [[320,240],[640,480],[1280,720]] and 400, index 1 is the first taller size
        // and {640, 480} is returned; with no taller size, index 3 is used.
        while (i < sizesx.size() && sizesx.get(i).get(1) <= prevHeight) {
            i++;
        }
        if (i >= sizesx.size()) i = 3;
        int[] wxh = {sizesx.get(i).get(0), sizesx.get(i).get(1)};
        return wxh;
    }
    public String getNowDate2thumbnail(String modelname) {
        final Date date = new Date(System.currentTimeMillis());
        final SimpleDateFormat sdfmmm = new SimpleDateFormat("yyMMMdd", Locale.ENGLISH);
        final SimpleDateFormat sdfhhmm = new SimpleDateFormat("HHmm", Locale.ENGLISH);
        String ddmmm0dd = sdfmmm.format(date).replace(".","");
        String hhmm = sdfhhmm.format(date);
        return modelname + "@" + ddmmm0dd + "_" + hhmm +"_thumb.jpg";
    }

}
