/*
 * Shows the GPS track on a SurfaceView and runs the boat app's main screen: map buttons, camera
 * and gallery, group chat with voice input, and saved fish points. A background drawing thread
 * waits on mLock and draws one frame each time drawImmediately or an EventBus location update
 * calls notifyAll. Before each frame it copies the bounding box and meter widths from longService
 * into static fields, which xC/yC use to map longitude and latitude to pixels. The activity
 * starts, changes and stops the location service with startService intents whose "actionType"
 * extra selects the action. Camera, gallery, chat and forced-update requests first pass a server
 * group/password check in callCamera. Fish points are loaded from XML in onCreate and written back
 * in onStop.
 */
package garnerex.canvasdrawdemo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MainActivityGPS extends FragmentActivity implements Fragment1.OnCompleteListener, FBmsgDialog.ChoosePeerDialogListener{
    static final boolean mDEBUG = false;

    /**
     * Shared with other screens; the observer registered in onCreate reads a String[] whose
     * element 0 names the action and whose later elements carry its data.
     */
    public static viewModelMessageX viewModelMsgX;

    /**
     * msgAdapter wraps tmplMsgList, the chat template messages, and gpsmodeAdapter_ feeds the GPS
     * interval spinner with the five labels built in onCreate.
     */
    public ArrayAdapter<String> msgAdapter,gpsmodeAdapter_;

    GestureDetector gestureDetector;
    ScaleGestureDetector scaleGestureDetector;

    // ------  variable for Double Tab and Pinch ----
    private static final int RESULT_CAMERA = 1001;
    /**
     * Reassigned by doDraw1 every frame from lockCanvas and only valid until unlockCanvasAndPost
     * posts it.
     */
    static Canvas can; 		// global canvas

    static float widenX; 	// for centering zoom-scale
    static float widenY;
    static float zoomX; 	// for centering zoom-scale hole size
    static float zoomY;

    /**
     * Top-left origin of the north-arrow figure, offset by the current shift so the figure stays
     * at the same place on screen after a flick.
     */
    static float xx0, yy0;
    /////////// flick //////
    Bitmap bmp;
    /**
     * Set by showMsgPanelFunc to the first word of a message that contains a help word, then
     * passed to the clickable help span so HelpOpenGMap knows whom to show.
     */
    static volatile String _whoAssertHelp = "";
    /**
     * When true at onResume the chat panel is made visible and redrawn, and the flag is then
     * cleared so this happens once per return.
     */
    static volatile boolean _returnFromMaps = false;
    /**
     * Holds "false" or "true@<sender> ..."; HelpOpenGMap sets it and the next location update
     * opens MapsHelp for that sender, then resets it to "false".
     */
    static volatile String HelpAsserted = "false";  // from googlemap
    /**
     * Glyph strings for the icon font loaded in onCreate; showIcon picks one by the message's icon
     * number and doDraw1 picks one by each other boat's iconid_.
     */
    static final String[] iconFontAry = {"\uf3bb", "\uf343", "\uf279", "\uf3a0", "\uf3a4",
        "\uf369","\uf36a", "\uf36f", "\uf2d8", "\uf141", "\uf10f", "\uf137","\uf2be", "\uf272",
        "\uf27a","\uf2a6"};

    /**
     * Written by onResume and onPause, read by code outside this class.
     */
    public static volatile boolean _iamForeground = false; // set TRUE in onResume
    final int GPS_ACTIVATE_REQUEST_CODE = 551;
    final int REQUEST_CAMERA = 552;
    /**
     * Only busyPeriod_ is read in this class: once longService.oneSecCnt exceeds it,
     * EventBus_latilongiUpdate drops the update and moves the spinner to entry 3.
     */
    public static int EVERY_ = 5; 			// to draw track lines
    public static int saveItem_ = 2;
    public static int busyPeriod_ = 120;
    public static int bigData_ = 4000;
    public static int _bigEvery = 1;
    /**
     * Returned by getNowDateJapHour when the clock is not recalculated on that second.
     */
    String prev_hhmm_ = "--"; // will be used only when starting up the App
    /**
     * Step between old-track points drawn in doDraw1; with 1 every point of pointList2 is joined.
     */
    static volatile int _every_old = 1;

    /**
     * Thinning of a long current track: above _startReduceTrack points, the newest _last500 points
     * are drawn one by one and the older ones every _evry_cur-th point, aiming at roughly
     * _reducedTrkNum older segments.
     */
    public int _startlast500 = 0, _evry_cur = 0, _last500 = 600, _reducedTrkNum = 700, _startReduceTrack = 1400;

    /**
     * Set by onResume; the next surfaceCreated draws the track once more and clears it.
     */
    static volatile boolean   kick_doDraw1_at_onResume = false;
    /**
     * True while the pager activity launched on the first surfaceCreated is in front; onPause then
     * keeps the GPS mode, and onResume clears it.
     */
    static boolean  gotoPager = false;
    private static SurfaceView  surfaceView2;
    Typeface       iconfont_;
    /**
     * The instance is only used as the callback and drawing Runnable for surfaceview1's holder; it
     * is not added to the layout.
     */
    private static CustomSurfaceView mSV;
    static SharedPreferences  shared_Pref;

    /**
     * Set when the view model reports "localcamera_nonet"; onActivityResult then only tells the
     * user the photo stayed on the phone and clears it.
     */
    static volatile boolean   localSaveCamera = false;
    /**
     * Flipped every frame, so the current track alternates between blue and green on each redraw.
     */
    boolean mColor = true;
    private static  boolean filename_ = true;

    // ---------------  G P S  ---------------------
    static volatile boolean   goCameraNoGPSChange = false;
    /**
     * Spinner index of the start-up GPS mode; index 4 is the last, shortest entry, and it is
     * updated to the chosen position when the mode changes.
     */
    static int gpsModeDefault_ = 4;
    /**
     * Shown as the accumulated distance in myInfo whenever GPS is off or the caller asks for the
     * stopped view.
     */
    public static int accumTotalOldtrack = 0;
    boolean GPSData;

    /**
     * lastXPixel/lastYPixel hold the pixel of the newest current-track point from the last frame;
     * prevLast* keep the values from the frame before.
     */
    public static float prevLastX, prevLastY;
    public static float lastXPixel, lastYPixel;

    /**
     * Target thumbnail height in pixels passed to readJPEGsave before an upload.
     */
    public static int galleryPictureHeight = 384;

    // -------  variables for flick  --------------
    static int flgDirection = 999;
    /**
     * One-frame shift derived from flgDirection; doDraw1 adds it to shiftX/shiftY and sets it back
     * to zero in the same frame.
     */
    static float accmX = 0, accmY = 0;

    /**
     * Holder of surfaceview1, set once in the CustomSurfaceView constructor and used by every
     * doDraw1 call.
     */
    static SurfaceHolder _holder;
    static float vX,vY;
    static float dX,dY;

    /**
     * Only the first surfaceCreated checks the pager preference and draws directly; later ones
     * just wake the drawing thread.
     */
    static boolean firstTime = true;

    /**
     * Consumed by the next doDraw1, which sets shiftX and shiftY to 0 and clears the flag.
     */
    public static boolean goCenter = false; // false: keep the shifting , true: to show center
    static float rightEdge;
    /**
     * Vertical position of the scale bar, recomputed each frame in canvas coordinates.
     */
    static float yBar_0;
    /**
     * Screen centre in translated canvas coordinates, where the "x" centring mark is drawn.
     */
    float _centerX, _centerY;

    /**
     * Loop state shared by the drawing loops in doDraw1: previous point in degrees and the running
     * index.
     */
    static double 	_lastX = 0.0, _lastY = 0.0;
    static int 		_iS;

    /**
     * IRPATH2 also holds the fish-point XML file and the TRACK subfolder made by folderSetup.
     */
    static File IR1PATH = null, IRPATH2 = null; // old folder on external storage, new folder in app external files dir
    static Context myContext;
    /**
     * Set by the OK button of the mark dialog; the next location update appends a FishPoint at the
     * new position and clears it.
     */
    static boolean savePoint = false;
    /**
     * "STATIC" when the current track has fewer than two points, otherwise "DYNAMIC"; set whenever
     * a map screen is opened from here.
     */
    static volatile String mTarget = "STATIC";
    ///////  normalize  //////////
    static double xMin = 9999, yMax = -99999; 			// normalizing all data to 0 - sideLength
    /**
     * Degree spans xMax - xMin and yMax - yMin, recomputed by mFixScreen every frame; xC/yC divide
     * by them.
     */
    static double dataRangeX, dataRangeY; 			// will be set in mFixScreen

    /**
     * Read with get(i) for i from 0 up to size()-1, so keys must run 0..n-1 without gaps.
     */
    public static HashMap<Integer, TrackPoint> pointList2   = new HashMap<>(); // old track list

    /**
     * Kept sorted with FPComparator after loading; writeXml numbers the items by their position in
     * this list.
     */
    static ArrayList<FishPoint> pointListF     = new ArrayList<FishPoint>(); // fish point list
    /**
     * Both start at -999 until the first fix arrives; the "< -180" checks use this to tell that no
     * position has come in yet.
     */
    static double 	mLati = -999, mLongi = -999;
    static float 	mBearing = 0;
    /**
     * Sign of the last pinch: +1 when spreading, -1 when pinching in.
     */
    static int pinchingScale = 0;
    static float  canvasScale = 1;
    // ////////  Double Tap to change screen  ////
	static int whereAmI = 0;  	// 0 or 1 (View off either Fragment 1 or 2)
	static String _mDevice = "noname";

    /**
     * First used once to scale the arrow bitmap to 30%, then reused each frame; setRotate replaces
     * the whole matrix, so that earlier scale does not carry into the rotation.
     */
    static Matrix   myMat     = new Matrix();
    /**
     * Current-position arrow at 30% of the resource size, made once in onCreate.
     */
    static Bitmap   bmpCurArrow;
    int             wCPx,hCPx;

    private double screenWidthP;
    private double screenHeightP;

    /**
     * Side length of the square drawing area (the shorter screen edge); xC/yC map the data into
     * this square.
     */
    static double  smallerEdgeP;
    static double  biggerEdgeP;
    /**
     * Share of the square used on each axis: the wider data axis gets 1 and the other axis
     * width/height, so the track keeps its aspect ratio.
     */
    static double  SEPratioX, SEPratioY;
    /**
     * Last mapped pixel, reused by xC/yC when a data range is zero.
     */
    static double 		prevX, prevY;
    /**
     * Pixel margins that centre a narrow track inside the square, computed by mFixScreen.
     */
    static double  		deltaX_P, deltaY_P; 			// margin in pixel
    /**
     * Larger of xwidthM and yheightM in meters; doDraw1 labels the quarter-width scale bar with a
     * quarter of it.
     */
    float biggerDataRangeM;
    //////  translation  //////
    float shiftX = 0, shiftY = 0;
    /**
     * Display density used to scale text sizes in onCreate.
     */
    float screenFitting;
    Resources res;
    /**
     * Shows the map scale as a fraction such as "1 / 40", with "10 / 1" used for the 0.11 step.
     */
    public static TextView        scaleValueText_;
    Spinner spinnergps_;

    public static Calendar   calendar_;
    int     res_id;
    /****  Methods for drawing lines and circles  ***/
    Paint        paint_         = new Paint();
    Paint        paintLabel     = new Paint();
    Paint     paintBLACK2    = new Paint();

    Paint paintREDBLUE   = new Paint();
    Paint paintFP        = new Paint();
    Paint paintBOTTOM    = new Paint();
    Paint paintR_        = new Paint();
    Paint paintFont      = new Paint();

    int          testDegree          = 0;
    /**
     * Per-frame copy of longService.othersPos, so drawing works on a snapshot while the service
     * keeps updating its list.
     */
    ArrayList<boatP> othersXY          = new ArrayList<>();

    /**
     * True while the activity is paused; the drawing thread then skips frames.
     */
    static boolean  StopDraw1;
    ////////   define constants to reduce track points   ///////
    final boolean   mDEBUG2         = false ;

    final boolean   _DEBUG          = false;

    /**
     * Fling thresholds in pixels and pixels per second: a flick must travel more than MIN_DISTANCE
     * along one axis, stay within MAX_OFF_PATH on the other, and be faster than
     * THRESHOLD_VELOCITY.
     */
    final private int 		MIN_DISTANCE        = 120;
    final private int 		MAX_OFF_PATH        = 250;
    final private int 		THRESHOLD_VELOCITY  = 200;
    /**
     * File name under IRPATH2 for fish points; readXml also migrates a legacy file with the same
     * name minus ".xml".
     */
    String			PointFile          = "yoTEST.xml";
    String			FISH 				= "AMA";
    /**
     * Bounding boxes copied from longService in copyVariable; the A box is drawn only by
     * debugLines.
     */
    double          xMinA              = 9999;
    double          xMaxA              = -9999;
    double          yMinA              = 99999;
    double          yMaxA              = -99999;

    double 			xMax               = -9999;
    double 			yMin               = 99999;
/**   In the geographical system  Xmin = Longi min;   Ymax = Lati max.   In the Canvas class 0,0 is at the top left corner    **/

    public  HashMap<Integer, TrackPoint> pointListT   = longService.trackList; // new list on memory

    /**
     * Five "meter@msec" mode strings built in onCreate in the same order as the spinner labels.
     */
    ArrayList<String>   _gpsMode                  = new ArrayList<>();
    /**
     * Monitor the drawing thread waits on; drawImmediately and each location update call notifyAll
     * on it to request one frame.
     */
    private Object mLock                      = new Object();
    Thread      _thread                       = null;
    /**
     * True while only the current track is displayed; the next press of _btnDispNewOld then shows
     * the old track as well.
     */
    boolean DISPBUTTON                  = false;
    Button  _btnDispNewOld,_btnGalleryWide,_btnCamFocus,_gmapBtn,_markBtn,_btnClrHelp;
    TextView        _textTop,_timeTextTop,_speedTextTop;
    /**
     * Set when a map screen is opened so onPause leaves the GPS mode unchanged; onPause clears it
     * again.
     */
    boolean openGmapX_ = false;
    private String filePath;

    static volatile Context myContx;
    static String accumStr;

    /**
     * Serialized to the private file "map" in onStop and read back in onCreate.
     */
    static HashMap<String, String> mHMap3   = new HashMap<String, String>();
    static int accum_;
    static String 		mChosenMode;
    /**
     * Lets the spinner's first onItemSelected call, caused by setSelection in onCreate, pass
     * without changing the GPS mode.
     */
    boolean firstTimeOnCreate = true;
    /**
     * Partial wake lock acquired in onCreate and released in onDestroy, so the CPU keeps running
     * while the screen is off.
     */
    PowerManager.WakeLock myWL;
    int listSize;
    int listSize2;
    /**
     * Arrow rotation: bearing plus 180 degrees, folded into 0..360.
     */
    float mBearing180_;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so group/password checks from callCamera run one after another in the
     * order requested.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    void Log20aug(String label, String message) {}

    void yLogv(String label, String message) {}

    void yLogv2(String label, String message) {}

    /**
     * Both intervals are 900; onResume applies the fast one and onPause the slow one to
     * longService.sendingInterval.
     */
    int sendingInterval_slow = 900;
    int sendingInterval_fast = 900;
    /**
     * Registered for ACTION_TIME_TICK in onResume and unregistered in onPause, so the clock text
     * updates once a minute while in front.
     */
    private final MyDateChangeReceiver mDateReceiver = new MyDateChangeReceiver();
    /**
     * Records only the pinch direction while scaling and asks for a redraw when the gesture ends.
     */
    private final ScaleGestureDetector.SimpleOnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            yLogv("yoyo", "   ------------   Start : SCALE GESTURE 1 -------- " + detector.getScaleFactor());

            return super.onScaleBegin(detector);
        }
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // A factor above 1 means the fingers are moving apart.
            if(detector.getScaleFactor() > 1.0){
                pinchingScale = +1;
            } else {
                pinchingScale = -1;
            }

            return true;
        }
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            yLogv("yoyo", "   ------------   End : SCALE GESTURE 3 ---------" + detector.getScaleFactor());

            drawImmediately();
        }

    };


    private final GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {

        /* A flick shifts the drawing area by a quarter of the screen edge */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            FragmentManager fmanager = getSupportFragmentManager();
            Fragment1 fragment = (Fragment1) fmanager.findFragmentByTag("frag1Visible");
            if(fragment != null && fragment.isVisible()){
                yLogv("yoko", "===== Flick ===== I AM IN FRAGMENT and RETURN");
                return false; // flicks are ignored while Fragment1 is shown
            }

            // Example: a drag from x=500 to x=300 with a vertical drift of 50 and vX=800 gives
            // 500-300=200 > 120, 50 < 250 and 800 > 200, so flgDirection becomes 2 and the next
            // frame shifts left.
            try {
                vX=Math.abs(velocityX);
                vY=Math.abs(velocityY);
                dX = Math.abs(e1.getX() - e2.getX());
                dY = Math.abs(e1.getY() - e2.getY());

                if (dY < MAX_OFF_PATH && e1.getX() - e2.getX() > MIN_DISTANCE && vX > THRESHOLD_VELOCITY) {
                    flgDirection = 2; // from Right to Left
                } else if(dY < MAX_OFF_PATH && e2.getX() - e1.getX() > MIN_DISTANCE && vX > THRESHOLD_VELOCITY){
                    flgDirection = 0; // from Left to Right
                } else if (dX < MAX_OFF_PATH && e1.getY() - e2.getY() > MIN_DISTANCE && vY > THRESHOLD_VELOCITY) {
                    flgDirection = 1; // from Bottom to Top
                } else if (dX < MAX_OFF_PATH && e2.getY() - e1.getY() > MIN_DISTANCE && vY > THRESHOLD_VELOCITY) {
                    flgDirection = 3; //from Top to Bottom
                } else {
                    flgDirection = 999;  // no effect in draw()
                }
            } catch (Exception e) {
                yLogv("yoko", "onFling " + e);
            }
            // Redraws even when the flick was not recognised; a value of 999 just leaves the shift
            // as it is.
            drawImmediately();

            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Double tap toggles between this map (0) and Fragment1 (1).
            if (whereAmI == 0) {
                whereAmI = 1;
                yLogv("aug21", "========  Double Tap to #2 ========");
                getSupportFragmentManager();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                // IRPATH2 is set by folderSetup in onCreate, before any gesture can arrive.
                bundle.putString("IRxPATH", IRPATH2.toString());
                Fragment1 fragment1 = new Fragment1();
                fragment1.setArguments(bundle);

                // Replacing android.R.id.content covers the whole activity layout with the
                // fragment.
                ft.replace(android.R.id.content, fragment1, "frag1Visible");
                // Putting the transaction on the back stack lets the next double tap remove the
                // fragment with popBackStackImmediate.
                ft.addToBackStack(null);
                moveFragment1st = true;
                ft.commit();
            } else if(whereAmI == 1) {
                // popBackStackImmediate finishes synchronously, and clearing StopDraw1 lets the
                // drawing thread resume on the map.
                getSupportFragmentManager().popBackStackImmediate();
                whereAmI = 0;
                yLogv("aug21", "=======  Double Tap to #1 ======");
                StopDraw1 = false;
            }
            return super.onDoubleTap(event);
        }
    };

    /**
     * One listener shared by the map, mark, zoom-in, zoom-out and display-toggle buttons; it
     * dispatches on the identity of the clicked view.
     */
    public View.OnClickListener onClickAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == _gmapBtn) {
                toastCenter(getResources().getString(R.string.greenbutton_), "");
            } else if (v == _markBtn) {
                // The return value is not used here.
                longService.isStarted();
                if (longService.mLocationManager == null) {
                    Toast.makeText(MainActivityGPS.this, getResources().getString(R.string._gpsoff), Toast.LENGTH_LONG).show();
                } else if (pointListT.size() == 0) {
                    Toast.makeText(MainActivityGPS.this,
                            "\u307e\u3060\u822a\u8de1\u30c7\u30fc\u30bf\u304c\u3042\u308a\u307e\u305b\u3093(No Track)",
                            Toast.LENGTH_LONG).show();
                } else {
                    myAlertUpdate(getResources().getString(R.string.addFP1),
                            getResources().getString(R.string.gmapido)
                            + String.format("%.5f", longService.latest_mLati) + "\n"
                            + getResources().getString(R.string.gmapkeido)
                            + String.format("%.5f", longService.latest_mLongi));
                    yLogv("20may22", longService.latest_mLati + " " + longService.latest_mLongi);
                }
            } else {
                // scale steps cycle between 0.11 and 1000
                float newScale = 1000.0f;
                // Zoom-in ladder: 0.11 → 1 → 2 → 4 → 10 → 20 → 40 → 100 → 200 → 400 → 1000, and
                // 1000 (or any unlisted value) wraps to 0.11.
                if (v == _btnCamFocus) {
                    // With GPS off, findClosestPoint picks a new centre that refresh_redraw then
                    // uses.
                    if (!isOSEnabledGPS()) {
                        findClosestPoint();
                    }
                    float myScale = longService.myScale;
                    // Exact float comparisons rely on myScale holding one of these literal values;
                    // for example 400 matches no branch and keeps the default 1000.
                    if (myScale == 0.11f) {
                        newScale = 1.0f;
                    } else if (myScale == 1.0f) {
                        newScale = 2.0f;
                    } else if (myScale == 2.0f) {
                        newScale = 4.0f;
                    } else if (myScale == 4.0f) {
                        newScale = 10.0f;
                    } else if (myScale == 10.0f) {
                        newScale = 20.0f;
                    } else if (myScale == 20.0f) {
                        newScale = 40.0f;
                    } else if (myScale == 40.0f) {
                        newScale = 100.0f;
                    } else if (myScale == 100.0f) {
                        newScale = 200.0f;
                    } else if (myScale == 200.0f) {
                        newScale = 400.0f;
                    } else if (myScale != 400.0f) {
                        newScale = 0.11f;
                    }
                    longService.myScale = newScale;
                    // Label example: 40 gives "1\n-------\n40", while 0.11 gives "10\n-------\n1".
                    String scaleText = (newScale != 0.11f) ? "1\n-------\n" + (int) newScale : "10\n-------\n1";
                    scaleValueText_.setText(scaleText);
                    refresh_redraw();
                    return;
                }
                // Zoom-out ladder: 1000 → 400 → 200 → 100 → 40 → 20 → 10 → 4 → 2 → 1 → 0.11, and
                // 0.11 (or an unlisted value) matches no branch and wraps to 1000.
                if (v == _btnGalleryWide) {
                    if (!isOSEnabledGPS()) {
                        findClosestPoint();
                    }
                    float myScale = longService.myScale;
                    if (myScale == 1000.0f) {
                        newScale = 400.0f;
                    } else if (myScale == 400.0f) {
                        newScale = 200.0f;
                    } else if (myScale == 200.0f) {
                        newScale = 100.0f;
                    } else if (myScale == 100.0f) {
                        newScale = 40.0f;
                    } else if (myScale == 40.0f) {
                        newScale = 20.0f;
                    } else if (myScale == 20.0f) {
                        newScale = 10.0f;
                    } else if (myScale == 10.0f) {
                        newScale = 4.0f;
                    } else if (myScale == 4.0f) {
                        newScale = 2.0f;
                    } else if (myScale == 2.0f) {
                        newScale = 1.0f;
                    } else if (myScale == 1.0f) {
                        newScale = 0.11f;
                    }
                    longService.myScale = newScale;
                    String scaleText = (newScale != 0.11f) ? "1\n-------\n" + (int) newScale : "10\n-------\n1";
                    scaleValueText_.setText(scaleText);
                    refresh_redraw();
                    return;
                }
                // Toggles between "current and old track" and "current track only", resetting the
                // scale to 1 and the view to centre each time.
                if (v == _btnDispNewOld) {
                    yLogv("march07", "%%%%%%%%%%%% " + DISPBUTTON);
                    if (DISPBUTTON) {
                        setDispWhole();
                        // Without an old track the view falls back to current-only and returns
                        // before the button label and DISPBUTTON change.
                        if (pointList2.size() == 0) {
                            yLogv("march07", " 2 %%%%%%%% pointlist2 track array has NO!! data %%%%%%%%%");
                            longService.displayOldTrack = false;
                            longService.resetMaxMin4NewScreen(mLati, mLongi);
                            // The "CurrentDataOnly" argument makes longService size the screen
                            // from the current track alone; the no-argument call also takes the
                            // old track into account.
                            longService.reset_xwidthM("CurrentDataOnly");
                            drawImmediately();
                            return;
                        }
                        yLogv("march07", " 1 %%%%%%%% pointlist2 track array has SOME!! data %%%%%%%%%");
                        canvasScale = 1.0f;
                        longService.displayOldTrack = true;
                        longService.resetMaxMin4NewScreen(mLati, mLongi);
                        longService.reset_xwidthM();
                        drawImmediately();
                        _btnDispNewOld.setText(spanButtonTitle(7, getResources().getString(R.string.newoldifont)));
                        DISPBUTTON = false;
                    } else {
                        // A current-only view needs at least two points to draw a line.
                        if (pointListT.size() < 2) {
                            Toast.makeText(MainActivityGPS.this,
                                    "\u73fe\u822a\u8de1\u304c\u306a\u3044\u306e\u3067\n\u8868\u793a\u3067\u304d\u307e\u305b\u3093\n(No Track data)",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        yLogv("march07", " 3 %%%%%%%% display myself %%%%%%%%%");
                        setDispWhole();
                        canvasScale = 1.0f;
                        longService.displayOldTrack = false;
                        longService.resetMaxMin4NewScreen(mLati, mLongi);
                        longService.reset_xwidthM("CurrentDataOnly");
                        drawImmediately();
                        _btnDispNewOld.setText(spanButtonTitle(7, getResources().getString(R.string.newonlyifont)));
                        DISPBUTTON = true;
                    }
                }
            }
        }
    };

    /**
     * Touch listener on the two scale buttons; it returns false so their click and long-click
     * handlers still run.
     */
    public final View.OnTouchListener buttonOnOffDrawable = new View.OnTouchListener() {
        Drawable mDrawable;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // With no current track, the button look is left untouched.
            if (pointListT.size() == 0) {
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mDrawable = v.getBackground();
                yLogv("yo", "----color down -----");
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.btn_bground_redgreen);
                if (v == _btnGalleryWide) {
                    // The gallery button styles its whole label, while the camera button styles up
                    // to character 7.
                    int jj_ = getResources().getString(R.string.scalemiifont).length();
                    _btnGalleryWide.setText(spanButtonTitle(jj_, getResources().getString(R.string.scalemiifont)));
                } else {
                    _btnCamFocus.setText(spanButtonTitle(7, getResources().getString(R.string.scaleplifont)));
                }
                yLogv("yo", "----color up -----");
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // myContext and myContx are the application context, kept in static fields for use from
        // helper code and callbacks.
        myContext = this.getApplicationContext();
        myContx = getApplicationContext();

        // Must run before readXml and before a double tap, since both use IRPATH2.
        folderSetup();

        Utils ut = new Utils();
        _mDevice = ut.mDeviceName(myContext);
        Utils.yLog(false, "MainActivityGPS mDevice = " , _mDevice);

        String marinaid_ = Utils.getSharedPrefS("marinaid",myContext);
        String fcmToken_ = Utils.getSharedPrefS("fcmtoken",myContext);
        yLogv("2018sep12",">>>>>>>>  Token&group check network and group  <<<<<<<" + marinaid_);
        // Registration with the push server runs in silent mode ("yes"), which suppresses its
        // toasts; firebase_register_ itself rechecks the stored group and token.
        if(marinaid_ != "" && fcmToken_ != "" && isNetworkAvailable()) {
            firebase_register_("yes");
            yLogv("2018sep12",">>>>>>>>  Token&group is registered  <<<<<<<");
        }
        screenFitting = getDensity();
        paintREDBLUE.setColor(Color.RED);
        paintREDBLUE.setStrokeWidth((float) 20.0);

        paintLabel.setColor(Color.BLACK);
        // Text sizes scale with density; at density 3.0 labels are 40 px and icon glyphs 80 px.
        paintLabel.setTextSize((float) (screenFitting * 40.0f / 3.0));
        paintLabel.setStrokeWidth((float) 20.0);

        paintFont.setTextSize((float) (screenFitting * 80.0f / 3.0));
        paintFont.setColor(Color.RED);
        iconfont_ = Typeface.createFromAsset(getAssets(), "fonts/ionicons.ttf");
        paintFont.setTypeface(iconfont_);

        paintFP.setColor(Color.MAGENTA);
        paintBOTTOM.setColor(Color.BLACK);
        paintBOTTOM.setStrokeWidth((float) 5.0);

        paint_.setStrokeWidth((float) 10.0);
        paint_.setColor(Color.BLACK);
        paint_.setTextSize(70);
        paintR_         .setStrokeWidth((float) 10.0);
        paintR_.setColor(Color.BLACK);
        paintR_.setTextSize(70);
        paintBLACK2.setStrokeWidth((float) 5.0);
        paintBLACK2.setColor(Color.BLACK);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Created here if the service has not yet set it; isOSEnabledGPS returns false while it is
        // null.
        if (longService.mLocationManager == null)
            longService.mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        Bitmap arrowBitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.currentlong2);
        myMat.setScale((float) 0.3, (float) 0.3);
        wCPx =   arrowBitmap.getWidth(); hCPx = arrowBitmap.getHeight();
        // Scaled once to 30% with myMat; each frame only rotates and places this bitmap.
        bmpCurArrow = Bitmap.createBitmap(arrowBitmap, 0, 0, wCPx, hCPx, myMat, true); // at onCreate once ONLY

        // Keep the CPU running while tracking
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        myWL = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Yo:MyTag");
        // Acquired without a timeout, so it stays held until onDestroy releases it.
        myWL.acquire();

        gestureDetector      = new GestureDetector(this, onGestureListener);
        scaleGestureDetector = new ScaleGestureDetector(this, onScaleGestureListener);

        surfaceView2       = findViewById(R.id.surfaceview1);
        // The constructor registers surface callbacks on surfaceView2's holder; the drawing thread
        // starts when the surface is created.
        mSV = new CustomSurfaceView(this, surfaceView2);

        _btnClrHelp = this.findViewById(R.id.resethelp);
        _btnClrHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Replaces "Help" in any letter case with "He1p", and the katakana word matched
                // alongside "help" in showMsgPanelFunc with a lookalike, so the history no longer
                // triggers the red help span.
                longService.msgHistory = longService.msgHistory.replaceAll("(?si)Help", "He1p")
                        .replaceAll("(?s)ヘルプ", "ヘルブ");
                 // The false flag re-renders the history without adding a new entry.
                 showMsgPanelFunc("DUMMY", "dummy", false);
            }
        });

        _gmapBtn  = this.findViewById(R.id.gmapbtn_);
        _gmapBtn.setTypeface(iconfont_);
        int jj_ = 6; //R.string.gmapifont
        _gmapBtn.setText(spanButtonTitle(jj_, getResources().getString(R.string.gmapifont)));
        _gmapBtn.setOnClickListener(onClickAction);
        _gmapBtn.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // The map needs at least two points in either the current or the old track.
                if (pointListT.size() < 2 && pointList2.size() < 2) {
                    Toast.makeText(MainActivityGPS.this, "現旧航跡データがありません\n(No TRACK)", Toast.LENGTH_SHORT).show();
                } else {
                    openGmapX_ = true;
                    mTarget = (pointListT.size() < 2) ? "STATIC" : "DYNAMIC";
                    Intent in = new Intent(myContext, MapsActivity.class);
                    in.putExtra("hideUpdateBtn", "yes");
                    startActivity(in);
                }
                return true;
            }
        });

        _markBtn = this.findViewById(R.id.markbtn_);
        _markBtn.setTypeface(iconfont_);
        jj_ = getResources().getString(R.string.markifont).length();
        _markBtn.setText(spanButtonTitle(jj_, getResources().getString(R.string.markifont)));
        _markBtn.setOnClickListener(onClickAction);
        _markBtn.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if( isNetworkAvailable() == false) {
                    toastCenter(getResources().getString(R.string.netnotavail), "short");

                } else if(longService.latest_mLati < -180.1 ) { //initial value is -999
                    toastCenter(getResources().getString(R.string.nodata), "short");
                }else {
                    String marinatmp = Utils.getSharedPrefS("marinaid",myContext);
                    String passwd = Utils.getSharedPrefS("yourname",myContext);
                    // "SUDDEN" passes the server check and then asks the service for an immediate
                    // location update.
                    callCamera("SUDDEN", "main", marinatmp, passwd);
                }
                return true;
            }
        });

        _btnCamFocus = this.findViewById(R.id.buttonscalep);
        _btnCamFocus.setTypeface(iconfont_);
        jj_ = 7; // R.string.scaleplifont
        _btnCamFocus.setText(spanButtonTitle(jj_, getResources().getString(R.string.scaleplifont)));
        _btnCamFocus.setOnClickListener(onClickAction);
        _btnCamFocus.setOnTouchListener(buttonOnOffDrawable);
        _btnCamFocus.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                toastCenter("Start CAMERA", "");
                String marinatmp = Utils.getSharedPrefS("marinaid",myContext);
                String passwd = Utils.getSharedPrefS("yourname",myContext);

                // The camera opens after the server check, or directly when there is no network.
                callCamera("camera", "main", marinatmp, passwd);
                _btnCamFocus.setText(spanButtonTitle(7, getResources().getString(R.string.scaleplifont)));
                return true;
            }
        });

        jj_ = getResources().getString(R.string.scalemiifont).length();
        _btnGalleryWide = this.findViewById(R.id.buttonscalem);
        _btnGalleryWide.setTypeface(iconfont_);
        _btnGalleryWide.setText(spanButtonTitle(jj_, getResources().getString(R.string.scalemiifont)));
        _btnGalleryWide.setOnClickListener(onClickAction);
        _btnGalleryWide.setOnTouchListener(buttonOnOffDrawable);
        _btnGalleryWide.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                toastCenter("Photo Gallery starts", "");
                String marinatmp = Utils.getSharedPrefS("marinaid",myContext);
                String passwd = Utils.getSharedPrefS("yourname",myContext);

                // "library" opens the web gallery for the group after the server check.
                callCamera("library", "main", marinatmp, passwd);
                int jj_ = getResources().getString(R.string.scalemiifont).length();
                _btnGalleryWide.setText(spanButtonTitle(jj_, getResources().getString(R.string.scalemiifont)));
                return true;
            }
        });

        _btnDispNewOld        = this.findViewById(R.id.btndispnewold);
        _btnDispNewOld.setTypeface(iconfont_);
        _btnDispNewOld.setText(spanButtonTitle(7, getResources().getString(R.string.newonlyifont)));
        _btnDispNewOld.setOnClickListener(onClickAction);
        _showMsgPanel = false;

        _btnDispNewOld.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                  String marinatmp = Utils.getSharedPrefS("marinaid",myContext);
                  String passwd = Utils.getSharedPrefS("yourname",myContext);
                  // When the chat panel is hidden, the long press goes through the server check
                  // ("PushMsg") and _camorlib then shows it; when it is shown, it is hidden here
                  // and any voice recognizer is destroyed.
                  if( _showMsgPanel == false ) {
                      callCamera("PushMsg", "main", marinatmp, passwd);
                  } else {
                       findViewById(R.id._chatpanel).setVisibility(View.INVISIBLE);
                       findViewById(R.id._chatbuttons).setVisibility(View.INVISIBLE);
                        _showMsgPanel = false;
                       Log.v("21jun", "----------21jun 21july02 voice recognition exit");
                       if(voiceRecognizer != null) {
                           voiceRecognizer.destroy();
                           voiceRecognizer = null;
                           toastCenter( getResources().getString(R.string.voice_stop), "short");
                       }
                   }
                return true;
            }
        });
        /* EN/JP button of the template messages */
        final Button swTmplLang  = findViewById(R.id.tmplvoicelang);
        swTmplLang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the label between JP and EN, saves it as the template and voice language,
                // and reloads the matching template list into the adapter.
                String localJE_f = swTmplLang.getText().toString();
                if(localJE_f.equals("JP")) {
                    localJE_f = "EN";
                } else {
                    localJE_f = "JP";
                }
                swTmplLang.setText(localJE_f);
                localJE_f = swTmplLang.getText().toString();
                Utils.putSharedPrefS("tmplvoicelang_JPEN", localJE_f, myContext);

                String[]    s_results = ut.readToTmplateAnyway(localJE_f, myContext);

                updateNotify_msgAdapter(s_results, "neednotify");
                Log.v("21july11", "--- msgAdapter is updated : " + tmplMsgList.size());
            }
        });
        String localJE_ = ut.getJPorEN(myContext);
        swTmplLang.setText(localJE_);
        String[]    s_results = ut.readToTmplateAnyway(localJE_, myContext);

        // "noNeedNotify" is required here because msgAdapter is only created on the next line and
        // is still null.
        updateNotify_msgAdapter(s_results, "noNeedNotify");
        // The adapter wraps tmplMsgList itself, so later clear/add calls in
        // updateNotify_msgAdapter show up after notifyDataSetChanged.
        this.msgAdapter = new AutoLocationAdapter(this, R.layout.each_item, tmplMsgList);
        AutoCompleteTextView   actc_mgrp = findViewById(R.id.msgtosend);
        actc_mgrp.setAdapter(msgAdapter);

        actc_mgrp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
              @Override
              public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                  Log.v("20jun01", ";;;;; " + tmplMsgList.get(pos) + " " +  pos );
                  // Positions in a filtered suggestion list differ from list indices, so the index
                  // is looked up by the item text.
                  _seledItem = tmplMsgList.indexOf(msgAdapter.getItem(pos));
              }
          }
        );
        final Button sendmsgbtn  = findViewById(R.id.sendmsgbtn);
        final EditText  _msgx =  findViewById(R.id.msgtosend);
        sendmsgbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!Utils.isNetworkAvailable(getApplication())) {
                    toastCenter(getResources().getString(R.string.netnotavail), "short");
                    return;
                }
                // The literal text "ERROR_CLIENT" is removed, and a message that is empty after
                // that is not sent.
                String localmsg = _msgx.getText().toString().replace("ERROR_CLIENT", "");
                if(localmsg.equals("")) {
                    toastCenter( getResources().getString(R.string.replacestep), "short");
                } else {
                    _msgx.setText("");
                    String _group = Utils.getSharedPrefS("marinaid", myContext);
                    // Sends only when a group name is stored, hiding the soft keyboard first.
                    if (!_group.equals("")) {
                        View view = getCurrentFocus();
                        if( view != null) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        Utils.execute_asyncChat(_group, localmsg, myContext);
                    }
                }
            }
        });
        sendmsgbtn.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                String tmplmsg_ = _msgx.getText().toString();
                // A text that is already a template or empty changes nothing; template entries 0
                // and 3 cannot be replaced.
                if(tmplMsgList.contains(tmplmsg_) || tmplmsg_.equals("")) {
                    // nothing to replace
                } else if(_seledItem ==0 || _seledItem ==3) {
                    toastCenter("The message can not be changed" , "");
                }else {
                    replaceAddTemplMsg(_seledItem, tmplmsg_, "replaceTempl");
                }
                return false;
            }
        });

        // Spinner work start
        String _timeS = getResources().getString(R.string._time);
        // Regex for a mode string ending in "@1000", the one-second interval; onCompleteOld skips
        // its redraw in that mode.
        shortest_interval = "^.*@1000$";
        String [] _meterArrayProd = {"3m/","3m/","1m/","1m/","0m/"};
        String [] _meterArray = {"60"+_timeS,"30"+_timeS,"10"+_timeS,"5"+_timeS,"1"+_timeS};
        for(int i=0; i<5; i++) {
            String _time_ = _meterArrayProd[i] + _meterArray[i];
            // msec2param turns each label into "meter@msec"; if the time string were "sec",
            // "3m/60sec" would become "3@60000".
            _gpsMode.add(msec2param(_time_));
            yLogv("jun16", "####################> " + msec2param(_time_));
        }
        // The start-up mode uses 0 m with the interval at index gpsModeDefault_, and
        // initiateGPS_main converts it with msec2param.
        _gpsModeDefault = "0m/" + _meterArray[gpsModeDefault_];
        yLogv("yoyoyoyoyo", "--------- xxxxxxxxxxxxxxxxxxxx ---------------------" + _gpsModeDefault);
        spinnergps_ = findViewById(R.id.gpsmode1);
        gpsmodeAdapter_ = new ArrayAdapter<String>(this, R.layout.zero_spinner_item, _meterArray) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                // Even rows get a green background and odd rows white, so neighbouring entries are
                // easy to tell apart.
                if (position % 2 == 0)
                    view.setBackgroundColor(Color.parseColor("#66CDAA"));
                else
                    view.setBackgroundColor(Color.parseColor("#FFFFFF"));

                return view;
            }
        };
        gpsmodeAdapter_.setDropDownViewResource(R.layout.zero_spinner_item);

        spinnergps_.setAdapter(gpsmodeAdapter_);
        spinnergps_.setSelection(gpsModeDefault_);
        spinnergps_.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos_, long id) {
                String _mChosenMode = gpsmodeAdapter_.getItem(pos_).toString();
                // Drops everything from the first line break, so a two-line label keeps only its
                // first line.
                _mChosenMode = _mChosenMode.replaceAll("\\n.*$", "");
                // Prefixes the meter part for this position; position 2 gives "1m/" plus the
                // label, which msec2param later turns into "1@...".
                mChosenMode = _meterArrayProd[pos_] + _mChosenMode;

                if (firstTimeOnCreate) { // the initial selection does not change the GPS mode
                    firstTimeOnCreate = false;
                } else  if (longService.isStarted() && isOSEnabledGPS()) {
                    gpsModeDefault_ = pos_;
                    mChosenMode     = msec2param(mChosenMode);
                    yLogv("nov30", "----- (1) modechange = " + mChosenMode);

                    Utils.putSharedPrefS("gpssetting", mChosenMode, myContext);
                    modeChange(mChosenMode);
                    // onMessageEvent enables the spinner again when a mode acknowledgement
                    // arrives.
                    spinnergps_.setEnabled(false); // re-enabled when the service reports the new GPS mode
                } else {
                    toastCenter(getResources().getString(R.string._gpsoff), "short");
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> view) {

            }
        });
        // Spinner work finish

        _textTop = findViewById(R.id.textDistance);
        _timeTextTop = findViewById(R.id.showTime);
        _speedTextTop = findViewById(R.id.showSpeed);
        scaleValueText_ = findViewById(R.id.textscalevalue);
        scaleValueText_.setText("1\n-------\n1");
        /*********  FLICK symbol  ************/
        res      = MainActivityGPS.this.getResources();
        res_id   = R.drawable.flicktran;
        bmp      = BitmapFactory.decodeResource(res, res_id);
        // Source rectangle covering the whole flick bitmap; mFlickSymbole scales it into its
        // target rectangle.
        orgRect  = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

        // Loads fish points from IRPATH2, then sorts them; readFrom returns an empty map if the
        // file does not exist.
        readXml(PointFile,IRPATH2);
        Collections.sort(pointListF, new FPComparator());
        mHMap3 = readFrom("map");  // if not exists, mHMap3 is Empty

        if(!isOSEnabledGPS()) {
            Toast.makeText(this, getResources().getString(R.string.enablegps), Toast.LENGTH_LONG).show();
            // onActivityResult starts GPS tracking when the user returns with the provider
            // enabled.
            enableLocationSettings();
        } else {
            initiateGPS_main();
        }
        // Extras "pushMsgBack" and "iconZ" carry a push message that was opened from the system
        // tray.
        if (getIntent().getExtras() != null) { // a message delivered while the app was in the background
            String message = getIntent().getExtras().getString("pushMsgBack");
            String icon = getIntent().getExtras().getString("iconZ");
            if(message !=null) {
                yLogv("20jan09", "@MainActivityGPS : App in BG : MSG system tray =>" + message + " icon =>" + icon);
                showMsgPanelFunc(message, icon, true);
            }
        } else {
            yLogv("april09", "**MainActivityGPS : getIntent() is Null");
        }

        // -----------   V I E W  M O D E L  ------------------
        viewModelMsgX = new ViewModelProvider(this).get(viewModelMessageX.class);
        // The first array element selects the action; "groupPassCheck" arrays must have at least
        // four elements because onGroupPassChecked reads index 3.
        Observer<String[]> observer = new Observer<String[]>() {
            @Override
            public void onChanged(final String[] strAry) {
                Utils.yLog(true, "MainActGPS observer called ", strAry[0], strAry[1], strAry[2]);
                if(strAry[0].equals("msgfromApp")) {
                    showMsgPanelFunc(strAry[1], strAry[2], true);
                } else if(strAry[0].equals("marinaMessage")) {
                    FragmentManager fm = getSupportFragmentManager();
                    myDialog dialogFragment =
                            myDialog.newInstance("foreground", "ウェブからメッセージです("
                                    + getNowDateJap(false) + ")",strAry[1], "dummy");
                    dialogFragment.show(fm, null);

                }else if (strAry[0].equals("localcamera_nonet")) {
                    localSaveCamera = true;
                    cameraIntent();
                } else if (strAry[0].equals("groupPassCheck")) {
                    onGroupPassChecked(strAry);
                }
            }
        };
        viewModelMsgX.getMarinaIconx().observe(this, observer);

        voiceInputSwitch = findViewById(R.id.voicerecog);

        // Starts a ten-second voice session in the saved template language unless one is already
        // running.
        voiceInputSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onGoingRecog == true){
                    toastCenter( "Voice running now!", "" );
                } else {
                    String tmplVoicelang_ = Utils.getSharedPrefS("tmplvoicelang_JPEN", myContext);
                    initRecognizer(tmplVoicelang_);
                    startRecognizer();
                }
            }
        });

    }
    private Intent            intent;
    /**
     * Static and replaced by each initRecognizer call; the chat panel toggle destroys it and sets
     * it to null.
     */
    private static SpeechRecognizer  voiceRecognizer;
    /**
     * Set on the first onReadyForSpeech; results that arrive before that are ignored.
     */
    private boolean           recognizeActive;
    /**
     * Guards against starting a second session; set by startRecognizer and cleared by the timer's
     * onFinish.
     */
    private volatile boolean  onGoingRecog = false;
    Button  voiceInputSwitch;
    /**
     * Builds the speech intent with a Japanese locale for "JP" and English otherwise, and creates
     * a new recognizer each time.
     */
    private void initRecognizer(String speakerLang) {
        intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        if(speakerLang.equals("JP")) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.JAPAN.toString());
            toastCenter( "音声入力 = " + speakerLang, "short" );
        } else {
            toastCenter( "Voice input = " + speakerLang, "short" );
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.ENGLISH.toString());
        }
        voiceRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        voiceRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                recognizeActive = true;
            }
            @Override
            public void onBeginningOfSpeech()    {}
            @Override
            public void onRmsChanged(float rmsdB)   {}
            @Override
            public void onBufferReceived(byte[] buffer) {}
            @Override
            public void onEndOfSpeech() {}
            @Override
            public void onError(int error) {
                try {
                    Thread.sleep(1000);
                    Log.v("21jun", "");
                } catch (Exception ex) {
                }
            }
            @Override
            public void onResults(Bundle results) {
                if (!recognizeActive) {
                    return;
                }
                List<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Only the top recognition hypothesis is appended to the message box.
                if (list.size() > 0) {
                    AddText(list.get(0));
                }
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                Log.v("21jun", "partial");
            }
            @Override
            public void onEvent(int eventType, Bundle params) {}
        });
    }

    private void startRecognizer() {
        voiceRecognizer.startListening(intent);
        onGoingRecog = true;
        // The label counts down whole seconds: at 7400 ms left it shows 7400 / 1000 % 60 = 7.
        new CountDownTimer(10000, 1000) { // listen for 10 seconds, tick every second

            public void onTick(long millisUntilFinished) {
                long secondLeft = millisUntilFinished / 1000 % 60;
                voiceInputSwitch.setText( getResources().getString(R.string.voice_input_going)
                        + " " + secondLeft);
            }
            public void onFinish() {
                // If the chat panel toggle destroyed the recognizer in the meantime, stopListening
                // is not called on it.
                if(voiceRecognizer != null){
                    stopRecognizer();
                    onGoingRecog = false;
                }
            }
        }.start();
    }

    public void stopRecognizer() {
        voiceInputSwitch.setText( getResources().getString(R.string.voice_input_switch));
        voiceRecognizer.stopListening();
    }

    private void AddText(String s) {
        // "NoVoice" is the text error2str gives for ERROR_NO_MATCH.
        if(s.equals("NoVoice")) {
            toastCenter( getResources().getString(R.string.voicestop_no_voice), "long" );

        } else {
            // The list is new on each call and so holds only s; the box text "hi" with s "see you"
            // becomes "hi see you ".
            ArrayList<String> voiceNow_vector = new ArrayList<>();
            voiceNow_vector.add(0, s);
            while(voiceNow_vector.size() > 3) {
                voiceNow_vector.remove(voiceNow_vector.size() - 1);
            }
            String voice3word = "";
            for(int i=0; i<voiceNow_vector.size(); i++) {
                String s3_ = voiceNow_vector.get(i);
                voice3word = s3_ + " " + voice3word;
            }
            EditText  _msgx = findViewById(R.id.msgtosend);
            _msgx.setText(_msgx.getText().toString() + " " + voice3word);
            Log.v("21jun", "** got written ** " + voice3word);
            voiceNow_vector.clear();
        }
    }

    public float getDensity() {
        DisplayMetrics dm = new DisplayMetrics();
        // Density is the display scale factor, for example 3.0 on a screen with three pixels per
        // density-independent pixel.
        float fDefaultPixcel = this.getResources().getDisplayMetrics().density;
        Utils.yLog(true, "** density " , "new= " + fDefaultPixcel , "old= ");
        return fDefaultPixcel;
    }

    public void  _createFolder(File folder) {
        // The else branch also covers a failed mkdir, not only an existing folder.
        if(!folder.exists() && folder.mkdir()) {
            yLog("Directory created", "" + folder);
        } else {
            yLog("Directory NOT created, already exist !!", "" + folder);
        }
    }

    public void copyDirFiles(File fromDirFile, File toDirFile) {
        Utils.yLog(true, "%%% " + fromDirFile , " " + toDirFile );

        try {
            Utils.yLogv("21feb22", "+++++++  Call copydirectory in fileutil");
            new FileUtils().copyDirectory(fromDirFile, toDirFile);
        } catch (IOException e) {
            Utils.yLogv("feb22", "** Fileutil copydirectory error" );
            e.printStackTrace();
        }
    }

    File mkIRPATHx(File dir) {
        if(!dir.exists()) {
            // mkdir creates only the last path element, so the parent must already exist.
            dir.mkdir();
        }
        return dir;
    }

    public void folderSetup() {
        /* myGPS moves from the old folder on external storage to the app's external files dir */
        String osRelease = Build.VERSION.RELEASE;
        int sdkInt = Build.VERSION.SDK_INT;
        IRPATH2 = new File(this.getExternalFilesDir(null) , "/myGPS");

        boolean mExternalExist2 = IRPATH2.exists();
        IR1PATH = new File( Environment.getExternalStorageDirectory() + "/myGPS");
        String state = Environment.getExternalStorageState();
        boolean mExternalExist = IR1PATH.exists();

        // After a case 2 copy the old folder is left in place, so later launches fall into case 3.
        if (!mExternalExist && !mExternalExist2) {   // Case 1: no folder yet
            Log.v("myGPS?", "++++ myGPS First time install this is!! Android OS=" + osRelease);
            mkIRPATHx(IRPATH2);
        } else if (mExternalExist && !mExternalExist2) {  // Case 2: only the old folder exists
            Log.v("myGPS?", "++++  myGPS is going to move to New Directory!!  Android OS=" + osRelease);
            copyDirFiles(IR1PATH, IRPATH2);
        } else if (mExternalExist && mExternalExist2) { // Case 3: both exist
            Log.v("myGPS?", "++++  myGPS Do nothing!! myGPS in both Old/New folders exist ::Android OS=" + osRelease);
        } else if (!mExternalExist && mExternalExist2) { // Case 4: only the new folder exists
            Log.v("myGPS?", "++++  myGPS Do nothing!! myGPS in old folder not exist and new exist!! Android OS=" + osRelease);
        }
        // TRACK is created under IRPATH2 on each launch if missing.
        trackFolder = mkIRPATHx(new File(IRPATH2, "TRACK"));
    }

    boolean isOSEnabledGPS() {
        return longService.mLocationManager == null ? false : longService.mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The first character (the icon glyph) gets 80 px, or 120 px on screens 800 px or wider, and
     * characters 2 up to _iS get 20 or 30 px; str must be at least _iS characters long.
     */
    public SpannableString spanButtonTitle(int _iS, String str){

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width  = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        yLogv ("july28", width + "       " + height + " " +  str);
        int valueB, valueS;
        valueS = (width <800)? 20:30;
        valueB = (width <800)? 80:120;
        // the icon (first char) is big, the label after it small
        AbsoluteSizeSpan asps = new AbsoluteSizeSpan(valueS);
        AbsoluteSizeSpan aspb = new AbsoluteSizeSpan(valueB);
        SpannableString str2 = new SpannableString(str);
        str2.setSpan(aspb, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        str2.setSpan(asps, 2, _iS, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str2;
    }

    /**********  Start 3 functions that CALL THE GPS Background ***************/
    void initiateGPS_main() {
        // Starts tracking only if the service is not already running, saving the start-up mode as
        // "gpssetting" and resetting "pushRegistered" to "NO".
        if (!longService.isStarted() ) {
            String gpsSetting = msec2param(_gpsModeDefault); // "meter@msec"
            yLogv("yo31", "%% MainActivity %%%%%%%  running ?  initialGPS = " + gpsSetting );
            Utils.putSharedPrefS("gpssetting", gpsSetting, myContext);
            mStart(gpsSetting);
            Utils.putSharedPrefS("pushRegistered", "NO", myContext);
        }
    }

    String msec2param(String s){
        // Example: "1m/10sec" becomes "1@10000", meters before "@" and milliseconds after.
        return s.replace("m/", "@").replace("sec", "000").replace("秒毎", "000");
    }

    private void mStart(String gpsSetting) {
        // "START" carries the device name and the "meter@msec" mode.
        Intent intent = new Intent(this, longService.class);
        intent.putExtra("actionType", "START");
        intent.putExtra("deviceName", _mDevice);
        intent.putExtra("msecMeter", gpsSetting);
        startService(intent);
        yLogv("yoko", "  start kicked devname=" + _mDevice + " " + gpsSetting);
    }

    public void mStop(String lmNull) {
        // "STOP" passes lmNull through to the service.
        Intent intent = new Intent(this, longService.class);
        intent.putExtra("actionType", "STOP");
        intent.putExtra("lmNull_", lmNull);
        startService(intent);
        yLogv("yoko", "  stop kicked ");
    }

    private void modeChange(String  msecMeter){
        // "CHANGE" switches the running service to a new "meter@msec" mode.
        Intent intent = new Intent(this, longService.class);
        intent.putExtra("actionType", "CHANGE");
        intent.putExtra("msecMeter", msecMeter);
        startService(intent);
        yLogv("yoko", "  Change kicked devname=" + _mDevice + " " + msecMeter);
    }

    ////////////   flicker  //////
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Only the gesture detector receives the activity's touch events.
        if (this.gestureDetector != null)
            return this.gestureDetector.onTouchEvent(motionEvent);
        return false;
    }

    private void enableLocationSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The result comes back to onActivityResult with GPS_ACTIVATE_REQUEST_CODE.
        startActivityForResult(settingsIntent, GPS_ACTIVATE_REQUEST_CODE);
    }

    void refresh_redraw() {
        // With GPS off and an old track loaded, the view centres on newCenterX_/Y_, which callers
        // fill with findClosestPoint first; otherwise it centres on the last known position.
        if (!isOSEnabledGPS() && pointList2.size() > 0) {
            mLongi = MainActivityGPS.newCenterX_;
            mLati = MainActivityGPS.newCenterY_;
            goCenter = true;
            GPSData = false;
            longService.resetMaxMin4NewScreen(mLati, mLongi);
            longService.reset_xwidthM();
            drawImmediately();
        } else {
            longService.resetMaxMin4NewScreen(mLati, mLongi);
            longService.reset_xwidthM();
            drawImmediately();
        }
    }

    /**
     * Resets the shift, scale 1 and its label so the next frame shows the whole data area.
     */
    static void setDispWhole() {
        goCenter = true;
        longService.myScale = 1;
        scaleValueText_.setText("1\n-------\n1");
    }

    void copyVariable(String str) {
        // "onResume" also takes the latest position; the drawing thread passes "dummy" and only
        // refreshes the bounds before each frame.
        if (str.equals("onResume")) {
            mLati = longService.latest_mLati;
            mLongi = longService.latest_mLongi;
        }
        xMinA = longService.xMinA;
        xMaxA = longService.xMaxA;
        yMinA = longService.yMinA;
        yMaxA = longService.yMaxA;
        xMin = longService.xMin;
        xMax = longService.xMax;
        yMin = longService.yMin;
        yMax = longService.yMax;
        xwidthM = longService.xwidthM;
        yheightM = longService.yheightM;
        GPSData = longService.GPSData;
    }

    @Override
    protected void onResume() {
        _iamForeground = true;
        if (longService.mLocationManager != null) {
            String fit2 = "1\n-------\n" + (int) longService.myScale;
            String fit1 = "5\n-------\n1";
            // The 0.11 step is labelled "5 / 1" here.
            if (longService.myScale == 0.11f) fit2 = fit1;
            scaleValueText_.setText(fit2);
            copyVariable("onResume");
            yLogv("nov", " locationmanager ON === onResume === " + longService.mLocationManager);
        }
        // Drawing is allowed again before super.onResume, so frames requested during resume are
        // drawn.
        StopDraw1 = false;
        super.onResume();
        registerReceiver(mDateReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        yLogv("march30march20", "=== onResume 2 LocalBroadcast REGISTERED=======");

        if (goCameraNoGPSChange) {
            goCameraNoGPSChange = false;
            // Returning from the camera skips the text refresh, the GPS mode restore and the
            // redraw kick below.
            return;
        }
        if (gotoPager) {
            gotoPager = false;
        }
        yLogv("march30", "=== onResume 1 localbroadcast =======");
        _textTop.setText(myInfo(false));
        // mSpeed is multiplied by 3.6 to turn m/s into km/h; 3.5 m/s shows as "12.6k/h ".
        _speedTextTop.setText(makeSpanSpeed(String.format("%.1f", longService.mSpeed * 3.6) + "k/h "));
        _timeTextTop.setText(getNowDate("new") + " ");
        yLogv("march30", "=== onResume 2 =======");
        // Restores the saved foreground GPS mode and fast send interval, undoing the slow mode
        // onPause set.
        if (longService.isStarted() && isOSEnabledGPS()) {
            longService.sendingInterval = sendingInterval_fast;
            String gpsSetting = Utils.getSharedPrefS("gpssetting", myContext);
            // restore the foreground GPS mode
            yLogv("nov30", "----- (2) modechange = " );

            modeChange(gpsSetting);
        } else {
            yLogv("yoAPR12", "===============  onResume not change GPS mode when gps not running");
        }

        kick_doDraw1_at_onResume = true;
        yLogv("jun20N", "***** 1 ***** " + _returnFromMaps);

        if (_returnFromMaps ) {
            if (findViewById(R.id._chatpanel).getVisibility() != View.VISIBLE) {
                findViewById(R.id._chatpanel).setVisibility(View.VISIBLE);
                findViewById(R.id._chatbuttons).setVisibility(View.VISIBLE);
                _showMsgPanel = true;
                yLogv("jun20N", "***** 2 ***** " );
            }
            showMsgPanelFunc("DUMMY", "dummy", false);
            _returnFromMaps = false; // only once
        }
    }
    static SpannableString spaSpd;
    public SpannableString makeSpanSpeed(String x_){
        spaSpd = new SpannableString(x_);
        // The last four characters, "k/h " in every caller, are drawn at half size; the text must
        // have at least four characters.
        spaSpd.setSpan(new RelativeSizeSpan(0.5f), spaSpd.length()-4, spaSpd.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spaSpd;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws if onResume never registered it; only that case is ignored
            // and any other IllegalArgumentException is rethrown.
            unregisterReceiver(mDateReceiver);
        } catch (IllegalArgumentException e) {
            if (e.getMessage().contains("Receiver not registered")) { } // ignore
            else{ throw e; }}
        _iamForeground = false;
        StopDraw1 = true;
        yLogv("feb28", "%%%%  gps update in background = " + "3@91000");

            // slow down the GPS in the background unless going to the pager, the map or the camera
            if( !gotoPager && longService.isStarted()  && isOSEnabledGPS() && openGmapX_ == false && goCameraNoGPSChange == false ) {
                // "3@91000" means 3 m and 91000 ms, the slow background mode; it is skipped when
                // leaving for the pager, a map or the camera.
                modeChange("3@91000");
                yLogv("nov30", "----- (3) modechange = " );
                longService.sendingInterval = sendingInterval_slow;
                yLogv("yoAPR12", " onPause: == GPS set to " + "3@91000");

            } else {
                yLogv("yoAPR12", " onPause :FirstTime GPS mode stays or LM = null or go Googlemap or goCamera");
                if(openGmapX_ && goCameraNoGPSChange) {
                    toastCenter("onPause : GPS NO CHANGE move to CAMERA/GoogleMap" , "");
                }
            }
        if (openGmapX_ == true) {
                openGmapX_ = false;
            }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so location events reach this activity only while it
        // is started.
        EventBus.getDefault().register(this);
    }

   @Override
   protected void onStop() {
        yLogv("yo", "--- Main onStop 1 ---");
		// Fish points and the map are saved here, on every onStop.
		writeXml(PointFile,IRPATH2);
		writeTo(mHMap3, "map");
        EventBus.getDefault().unregister(this);
       super.onStop();
   }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Checked first because release on a lock that is not held throws.
        if (myWL.isHeld()) {
            myWL.release();
        }
    }
    /******  RECEIVE from Location Service to EVENTBUS   **********************************************/
    @Subscribe
    public void onMessageEvent(MessageEvent event)
    {
        if(event._newGPSMODE.equals("NOACK")) {
            EventBus_latilongiUpdate(event._latilongibearing[0], event._latilongibearing[1], event._latilongibearing[2]);
        } else if(!spinnergps_.isEnabled()) {
            spinnergps_.setEnabled(true);
            Utils.yLog(true, "GPSmode", " ======  MainA eventBus received GPS mode changed to " + event._newGPSMODE);
        }
    }

    public void EventBus_latilongiUpdate(double _latiL, double _longiL, double _bearingM) {
        // Once the service's second counter exceeds busyPeriod_ (120), the counter is reset, the
        // spinner moves to entry 3 and this update is dropped.
        if (longService.oneSecCnt > MainActivityGPS.busyPeriod_) {
            longService.oneSecCnt = 0;
            spinnergps_.setSelection(3);
            return;
        } else {
            mBearing = (float) _bearingM;
            mLati = _latiL;
            mLongi = _longiL;
            yLogv("20jan09", "---- Main -------->" + HelpAsserted);
            if(HelpAsserted.matches("(?s)^true.*$")) {
                yLogv("20jan09", "---- Main Help asserted who? ----->" + HelpAsserted );
                Intent inZ = new Intent(myContext, MapsHelp.class);
                // Example: "true@alpha more text" gives "alpha": the "true@" prefix and everything
                // from the first space are removed.
                String str2 = HelpAsserted.replaceAll("(?s)^true@", "").replaceFirst("(?s) .*$","");
                inZ.putExtra("WhoAssertHelp", str2);
                yLogv("jun20main", " === Main(localBroadCast) putExtra#" + str2 );
                startActivity(inZ);
                HelpAsserted = "false";
                // The update stops here only when no valid fix has arrived yet.
                if(mLati < -180 ) return; // no valid position yet
            }
            // last_mLati/last_mLongi are embedded in photo messages by getNowDateJap.
            last_mLati = mLati;
            last_mLongi = mLongi;

            //// SAVE A FISH POINT   **********
            if (savePoint == true) {
                FishPoint fp1 = new FishPoint();
                fp1.x_ = mLongi;
                fp1.y_ = mLati;
                fp1.whatFish_ = mySuffix();
                // The new point's number is its index at the end of the list, and mySuffix names
                // it pa<next number>.
                fp1.no = pointListF.size();
                pointListF.add(fp1.no, fp1);
                savePoint = false;
                toastCenter("Added point = " + fp1.whatFish_, "");
            }
            // SAVE A FISH POINT Finish
            _textTop.setText(myInfo(false));
            _speedTextTop.setText(makeSpanSpeed(String.format("%.1f", longService.mSpeed * 3.6) + "k/h "));
            synchronized (mLock) {
                yLogv("yoDEBUG", "-------  issue mlock in main BroadcastReceiver  --------");
                // Wakes the drawing thread, which then copies the service's bounds and draws one
                // frame.
                mLock.notifyAll();
            }
        }
    }

    String showIcon(int icon) {
          String icons;
          // Out-of-range icon numbers, including negatives, fall back to entry 0.
          if(icon > -1 && icon < iconFontAry.length) {
              icons = "<font color='red'>" + iconFontAry[icon] + "</font>";
          }else {
              icons = "<font color='red'>" + iconFontAry[0] + "</font>";
          }
        return icons;
    }
    public void showMsgPanelFunc(String message, String icon, boolean mMsgFromApp) {
        int fontNo = 0;
        try {
            // "icon12" parses to 12; anything not numeric after stripping "icon", such as "dummy",
            // keeps font 0.
            fontNo = Integer.parseInt(icon.replaceAll("^icon", ""));
        } catch (NumberFormatException e) {   }
        String myName = Utils.getSharedPrefS("nameonmap", myContext);
        if ( !myName.equals("") && message.indexOf(myName)==0) {  // my own messages are shown as "ME"
            // String.replace replaces every occurrence of the name, not only the leading one.
            message = message.replace(myName, "ME");
            yLogv("20Jan09", "*****  showMsgPanel ***** " + message);
        }
        yLogv("20Jan09", "*****  showMsgPanel Func ***** " + myName + " " + icon + " "  + _showMsgPanel + ";;" + message);
        if(message.matches("(?i)^.*help.*$") || message.matches("^.*ヘルプ.*$")) {
            // The sender is the first word: "alpha help me" gives "alpha".
            _whoAssertHelp = message.replaceAll(" .*$", "");
            yLogv("20Jan09", "***** 2 showMsgPanel Func ***** " + _whoAssertHelp);
        }
        // Only messages from the app are added; the history is kept newest first, with "@" turned
        // into line breaks and an icon in front.
        if (mMsgFromApp) {
            _showMsgPanel = true;
            findViewById(R.id._chatpanel).setVisibility(View.VISIBLE);
            findViewById(R.id._chatbuttons).setVisibility(View.VISIBLE);

            String  str2_ = message.replace("@", "<br>");
            longService.msgHistory = showIcon(fontNo) + " " + str2_ + "<br><br>" + longService.msgHistory;
        }
        Spannable wordToSpan2 = new SpannableString(HtmlCompat.fromHtml(longService.msgHistory, HtmlCompat.FROM_HTML_MODE_LEGACY));

        // Hidden before the spans are set; setHelpColorRed shows it again if a help word is still
        // present.
        _btnClrHelp.setVisibility(View.GONE);
        // Three passes mark the photo phrases as gallery links, then the first help word is marked
        // red and clickable.
        wordToSpan2 = setHelpColorRed(setPictureUp(setPictureUp(setPictureUp(wordToSpan2, "picture is up"), "写真アップ"), "new photo uploaded"), "ヘルプ", "help");
        TextView askText_ = findViewById(R.id.showtext1_);
        String marinatmp = Utils.getSharedPrefS("marinaid",myContext);
        askText_.setHint(  getResources().getString(R.string.msgchatx) + " : " + marinatmp);
        askText_.setTypeface(iconfont_);
        askText_.setText(wordToSpan2, TextView.BufferType.SPANNABLE);

        // LinkMovementMethod is needed for the ClickableSpans to react to taps.
        askText_.setMovementMethod(LinkMovementMethod.getInstance());
        askText_.setHighlightColor(Color.TRANSPARENT);

        final ScrollView scrv_chat_ = findViewById(R.id.chat_);
        // Delayed by 50 ms so the scroll runs after the new text has been laid out.
        scrv_chat_.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrv_chat_.scrollTo(0, scrv_chat_.getTop());
            }
        }, 50);
    }

    /**
     * Searches the lower-cased text, so word must be given in lower case; each match found after
     * position 0 gets a span opening the gallery, and the search resumes one character after it.
     */
    Spannable setPictureUp(Spannable withMessage, String word) {
        int index = 1;
        int nn = 0;
        while(index > -1) {
            index =  withMessage.toString().toLowerCase().indexOf(word, nn);
            yLogv("20jan09", "%% Spanable setspan %%  =====> " + word + " " + nn
                    + " " + index + withMessage.toString());
            if( index > 0) {
                withMessage.setSpan(new _clickableSpan(index, "DUMMY", "DUMMY"), index,
                        index + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                nn = index + 1;
            }
        }
        return withMessage;
    }

    /**
     * Only the first occurrence of whichever help word comes first is marked; for "x help ヘルプ" the
     * English index 2 beats 7, so "help" at 2 turns red and clickable.
     */
    Spannable setHelpColorRed(Spannable withMessage, String word_J, String word_E) {
        int jj_J = withMessage.toString().toLowerCase().indexOf(word_J, 0);
        int jj_E = withMessage.toString().toLowerCase().indexOf(word_E, 0);
        int jj = -1;
        String helpword = "";

        if( (jj_J < 0) && (jj_E < 0) ) {
            helpword = "";
        } else if ((jj_J > -1) && (jj_E > -1)) {
            jj = (jj_J < jj_E ) ? jj_J : jj_E ;
            helpword = (jj_J < jj_E ) ? word_J : word_E ;
        } else if (jj_J > 0) {
            jj = jj_J;
            helpword = word_J;
        } else {
            jj = jj_E;
            helpword = word_E;
        }
        yLogv("20jan09", "%% Spanable setspan %%  =====> " + helpword + " " + jj_J
                + " " + jj_E + " " + jj + withMessage.toString());
        // A match at position 0 is not marked.
        if( jj > 0) {
            _btnClrHelp.setVisibility(View.VISIBLE);
            withMessage.setSpan(new _clickableSpan(jj, "HELPMSG", _whoAssertHelp), jj, jj + helpword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            withMessage.setSpan(new ForegroundColorSpan(Color.RED), jj, jj + helpword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return withMessage;
    }


    public void HelpOpenGMap(String helpWho_) {
        yLogv("20jan09", "++++++>" + helpWho_ + "#HelpOpenGMap");
        // The next location update sees this and opens MapsHelp for the sender.
        HelpAsserted = "true@"  + helpWho_ ;
        String marinatmp = Utils.getSharedPrefS("marinaid",myContext);
        String passwd = Utils.getSharedPrefS("yourname",myContext);
        // "SUDDEN" asks the service for an immediate position after the server check.
        callCamera("SUDDEN", "main", marinatmp, passwd);
        openGmapX_ = true;
        mTarget = (pointListT.size() < 2) ? "STATIC" : "DYNAMIC";
    }

    /**
     * Entries 0 and 3 are protected from replacement in the send button's long press.
     */
    volatile ArrayList<String> tmplMsgList = new ArrayList<>();// Title [0] is note

    static boolean moveFragment1st;
    /**
     * Centre picked by findClosestPoint, in degrees, and used by refresh_redraw when GPS is off.
     */
    static double newCenterX_,newCenterY_;


    /**
     * Scans fish points, then the old track, then the current track; a later point replaces the
     * centre only if it is strictly closer, and with all lists empty newCenterX_/Y_ keep their old
     * values.
     */
    public void findClosestPoint() {
    	float length_ = 1.0E9f;
    	String fntStr = "init" ;
    	for (int i=0; i<pointListF.size(); i++) {
            float distanceA_ = calcDist2center(pointListF.get(i).x_, pointListF.get(i).y_);
            if(distanceA_ < length_) {
  	       	 length_ = distanceA_;
	       	  	newCenterX_ = pointListF.get(i).x_;
	       	  	newCenterY_ = pointListF.get(i).y_;
		       	 fntStr = pointListF.get(i).whatFish_;
		     }
    	}
    	 yLogv("yox2", " ==== findClosest FishPoint  " + length_ + "  "
	       	    + newCenterX_ + " " + newCenterY_ + " " + fntStr );

    	for (int i=0; i<pointList2.size(); i++) {
            float distanceB_ = calcDist2center(pointList2.get(i).x_, pointList2.get(i).y_);
            if(distanceB_ < length_) {
      	       	 length_ = distanceB_;
    	       	  	newCenterX_ = pointList2.get(i).x_;
    	       	  	newCenterY_ = pointList2.get(i).y_;
    		 }
    	}

    	for (int i = 0; i< pointListT.size(); i++) {
            float distanceC_ = calcDist2center(pointListT.get(i).x_, pointListT.get(i).y_);
            if(distanceC_ < length_) {
      	       	 length_ = distanceC_;
     	       	  	newCenterX_ = pointListT.get(i).x_;
     	       	  	newCenterY_ = pointListT.get(i).y_;
     	 }
    	}
    }


    /**
     * Uses the last frame's mapping and shift; with smallerEdgeP 1000 and a point drawn at (600,
     * 500) the distance from (500, 500) is 100.
     */
    public float calcDist2center(double _x, double _y){ // pixel distance from the screen center
		float _diffX = (float)smallerEdgeP/ 2 - (xC(_x) + shiftX);
		float _diffY = (float)smallerEdgeP/ 2 - (yC(_y) + shiftY);
		return (float)Math.sqrt(_diffX * _diffX + _diffY * _diffY);
    }

	 /**
	  * Takes the highest number among names like "pa7" and adds one; with names pa1, pa7 and tuna
	  * the result is "pa8", and an empty list gives "pa1".
	  */
	 public String mySuffix() {
	    int pa_ = 0;
	    for (int i=0; i<pointListF.size(); i++) {
	    	String str2 = pointListF.get(i).whatFish_;
	    	if(str2.matches("^pa[0-9]+$")) {
	    		int suffix = Integer.parseInt(str2.replaceAll("^pa", ""));
	    		if(suffix > pa_) {
	    			pa_ = suffix;
	    		}
                yLogv("yo", i+ " == now and max ===  " + suffix + " " +  pa_);
	    	}
	    }
		return "pa" + ++pa_;
	}

    public void mFixScreen() {
        dataRangeX = xMax - xMin; //Global
        dataRangeY = yMax - yMin;
        // Example: xwidthM 300 and yheightM 1000 give SEPratioX 0.3 and SEPratioY 1.
        if(xwidthM > yheightM) {
            biggerDataRangeM = xwidthM;
            SEPratioY = yheightM / xwidthM;
            SEPratioX = 1;
        } else {
            biggerDataRangeM = yheightM;
            SEPratioY = 1;
            SEPratioX = xwidthM / yheightM;
        }

        // center a narrow data area with a margin
        if (xwidthM / yheightM < 0.66) {
            deltaX_P = _marginX = (yheightM - xwidthM) * smallerEdgeP / (2 * yheightM);
        } else {
            deltaX_P = 0;
        }
        if (yheightM / xwidthM < 0.66) {
            deltaY_P = _marginY = (xwidthM - yheightM) * smallerEdgeP / (2 * xwidthM);
        } else {
            deltaY_P = 0;
        }
        // Every point is pushed down by an eighth of the edge, 125 px on a 1000 px square.
        deltaY_P = deltaY_P + smallerEdgeP / 8;
        yLogv("yo", ">>>> biggerdatarangem smalleredgeP deltaX_P deltay_P  : "
                + biggerDataRangeM + " " + smallerEdgeP + " " + deltaX_P + " " + deltaY_P);
    }

    static double _marginX, _marginY;
    public static float xC(double x_) {
        float xC_;
        // Maps longitude to pixels as (x - xMin) * smallerEdgeP / dataRangeX * SEPratioX +
        // deltaX_P; with xMin 0, range 0.01, edge 1000, ratio 1 and no margin, x = 0.005 gives
        // 500.
        double xCorrected = smallerEdgeP * x_ - smallerEdgeP * xMin;
        // With a zero range each call steps 10 px right of the last result, so points still spread
        // out.
        if(dataRangeX == 0) {
            xC_ = (float) (prevX + 10);
        }else {
            xC_ = (float) ((xCorrected) / dataRangeX * SEPratioX + deltaX_P); // removing min value and normalized
            prevX = xC_;
        }
        return xC_;
    }


    public static float yC(double y_) {
        float yC_;
        // Latitude grows upward while canvas y grows downward, so the distance is measured from
        // yMax; yMax itself maps to deltaY_P at the top.
        double yCorrectedP  = smallerEdgeP * yMax - smallerEdgeP * y_;
        if(dataRangeY == 0) {
            yC_ = (float) (prevY + 10);
        } else{
            yC_ = (float)((yCorrectedP) / dataRangeY * SEPratioY + deltaY_P);
            prevY = yC_;
        }
        return yC_;
    }

    //////////////  Write File //////////////////////////
    public void writeXml(String filenameX, File IRPATHX) {
        FileOutputStream fos;
        BufferedWriter writer;
        try {
            // Opened with append false, so the file is rewritten from the current list each time.
            fos = new FileOutputStream(IRPATHX + "/" + filenameX, false);
            Utils.yLog(false, "In writeXml", ">>>>>>>>>>>>>>  " + IRPATHX + "/" + filenameX);
            writer = new BufferedWriter(new OutputStreamWriter(fos));
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            serializer.startDocument(null, true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "rootNode");
            int n = 0;
            while (n < pointListF.size()) {
                FishPoint tmp = pointListF.get(n);
                serializer.startTag(null, "item");
                // Each item gets its list position as "no" and the text "x:A:y:B:name", which
                // take1stItem, take2ndItem and take3rdItem split again.
                serializer.attribute(null, "no", n + "");
                serializer.text(tmp.x_ + "");
                serializer.text(":A:" + tmp.y_);
                serializer.text(":B:" + tmp.whatFish_);
                serializer.endTag(null, "item");
                ++n;
            }
            serializer.endTag(null, "rootNode");
            serializer.endDocument();
            serializer.flush();
            writer.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static File trackFolder;

    ////////////////////////  Read File   ////////////////////////////////
    public void readXml(String filenameX, File IRPATHX) {
        File newfile_ = new File(IRPATHX, "/" + filenameX);
        File oldfile_ = new File(IRPATHX, "/" + filenameX.replace(".xml", ""));

        // A legacy file without the extension is renamed to the ".xml" name first.
        if( oldfile_.exists() == true) {
            oldfile_.renameTo(newfile_); // old name without .xml is renamed
            Utils.yLog(true, ">>>> READXML  " + oldfile_ + " renameto " + newfile_);
        }
        // Without a file the list is left as it is; otherwise it is cleared and filled from the
        // file.
        if(newfile_.exists() != true) {
            Utils.yLog(false, "myGPS フォルダーを作ります(myGPS folder created)");
            return;
        }

        pointListF.clear();
        try {
            FileInputStream fis1 = new FileInputStream(IRPATHX + "/" + filenameX);
            final BufferedReader br1 = new BufferedReader(new InputStreamReader(fis1, "UTF-8"));
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(br1);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                eventType = parser.getEventType();
                String name = parser.getName();
                if (eventType == XmlPullParser.START_TAG && name.equals("item")) {
                     FishPoint tg = new FishPoint();
                    tg.no = Integer.parseInt(parser.getAttributeValue(null, "no"));
                    // nextText reads the item's text and leaves the parser on its end tag.
                    String 	tmp    = parser.nextText();
                    String	x_item = take1stItem(tmp);
                    String  y_item = take2ndItem(tmp);
                    String	fish   = take3rdItem(tmp);
                    tg.x_ = Double.parseDouble(x_item);
                    tg.y_ = Double.parseDouble(y_item);
                    tg.whatFish_ = fish;
                    pointListF.add(tg);
                }
                parser.next();
            }
            br1.close();
            fis1.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }
    /* Item format:  x :A: y :B: whatfish  */
    static String take1stItem(String str) {
        // For "1.5:A:2.5:B:pa3" the three helpers give "1.5", "2.5" and "pa3"; the third also
        // drops any ":C:" tail.
        return str.replaceFirst(":A:.*$", "");
    }
    static String take2ndItem(String str) {
        return str.replaceFirst("^.*:A:", "").replaceFirst(":B:.*$","");
    }
    static String take3rdItem(String str) {
        return str.replaceFirst("^.*:B:", "").replaceFirst(":C:.*$","");
    }

    /**
     * Marks the data bounding box in white from (xMin, yMax) to (xMax, yMin), the A box in cyan,
     * and the bottom of the square with a black line.
     */
    void debugLines(Canvas can) {
        Paint paintWHITE  = new Paint(); 			// XminYmax and XmaxYmin in white circles
        paintWHITE.setColor(Color.WHITE);
        paintWHITE.setStrokeWidth((float) 25.0);

        Paint paintCYAN = new Paint();
        paintCYAN.setColor(Color.CYAN);
        paintCYAN.setStrokeWidth((float) 5.0);

        Paint paintBLACK         = new Paint();
        paintBLACK.setColor(Color.BLACK);
        paintBLACK.setStrokeWidth((float) 5.0);

        can.drawCircle(xC(xMin), yC(yMax), (float) 45.0, paintWHITE);
        can.drawLine(xC(xMin), yC(yMax), xC(xMax), yC(yMin), paintWHITE); // diagonal bar
        can.drawCircle(xC(xMax), yC(yMin), (float) 45.0, paintWHITE);
        can.drawCircle(xC(xMinA), yC(yMinA), (float) 30.0, paintCYAN);
        can.drawLine(xC(xMinA), yC(yMinA), xC(xMaxA), yC(yMaxA), paintCYAN); // diagonal bar
        can.drawCircle(xC(xMaxA), yC(yMaxA), (float) 30.0, paintCYAN);
        can.drawLine(0, (float) smallerEdgeP, (float) smallerEdgeP, (float) smallerEdgeP, paintBLACK);
    }

    Rect orgRect; 			// bmp

    private boolean isNetworkAvailable() {
        return Utils.isNetworkAvailable(MainActivityGPS.this.getApplication());
    }

    /**************     threads   track drawing    ******************/
    class CustomSurfaceView extends SurfaceView implements SurfaceHolder.Callback,
            Runnable{

        public CustomSurfaceView(Context context, SurfaceView sv) {
            super(context);
            MainActivityGPS._holder = sv.getHolder();
            MainActivityGPS._holder.addCallback(this);
        }
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int iw,
                                   int ih) {
            // Screen size in pixels; the smaller edge becomes the side of the square data area.
            screenWidthP = iw; screenHeightP = ih;
            smallerEdgeP = (screenWidthP > screenHeightP) ? screenHeightP: screenWidthP;
            biggerEdgeP = (screenWidthP < screenHeightP) ? screenHeightP: screenWidthP;
            drawImmediately();
        }
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            // The thread is created once and survives later surface recreations.
            if (_thread == null) {
                _thread = new Thread(this);
                _thread.start();
                yLogv("yo31", " --------------- Started New thread ------------------");
            } else {
                if (!_thread.isAlive()) {
                    yLogv("yo32", "----------------- Thread Alive and Started -----------------");
                    _thread.start();
                } else {
                    yLogv("yo33", "----------------- Thread alive -----------------");
                }
            }
            if(firstTime == true) {

                String _showPager = Utils.getSharedPrefS("_showPager",myContext);
                yLogv("march29", "###### About to Pager " + _showPager);
                // The pager opens on the first surface unless the "_showPager" preference is
                // "noShow".
                if(_showPager.equals("noShow")){
                    gotoPager = false;
                } else {
                    gotoPager = true;
                    Executors.newSingleThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            String str = "fromMain";
                            Log.v("20sep", "***** Replace executor 21");
                            Intent intentz = new Intent(MainActivityGPS.this.getApplication(), pgKickPager.class);
                            intentz.putExtra("EXTRA_SESSION_ID", str);
                            MainActivityGPS.this.startActivity(intentz);

                        }
                    });
                }
                // The first frame is drawn directly on this callback's thread rather than through
                // the waiting thread.
                StopDraw1 = false;
                firstTime = false;
                yLogv("yo", "xxxxxxxxx First time call xxxxxx");
                doDraw1(_holder); // first drawing
            } else {
                drawImmediately();
            }
            yLogv("yokoApr13", "1 ======   Kick doDraw1 kick_doDraw1_at_onResume = " + kick_doDraw1_at_onResume);
            if(kick_doDraw1_at_onResume == true) {
                // Draws once more after onResume so the track appears without waiting for a
                // location update.
                doDraw1(_holder); // redraw the track after onResume
                kick_doDraw1_at_onResume = false;
                yLogv("yokoApr13", "2 ======   Kick doDraw1 kick_doDraw1_at_onResume = " + kick_doDraw1_at_onResume);
            }
            yLogv("yo35", "( ( ( notify all call shortly ---- stopdraw1 " + StopDraw1 + " firsttime=" + firstTime);
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder arg0) {
            yLogv("yo", "11111111111   Surfaceview destroyed  111111111111");
        }
        // drawing loop: waits for mLock notifications and redraws
        @Override
        public void run() {
            while(true) {
                try {
                    // Each notifyAll on mLock releases one pass of the loop.
                    synchronized (mLock) {
                        mLock.wait(); }
                } catch (InterruptedException e1) {
                    e1.printStackTrace(); }
                yLogv("yo37", "======= inside run ========== stopdraw1=" + StopDraw1);
                if( !StopDraw1)
                {
                    // Refreshes the bounds from the service before drawing so the mapping fits the
                    // newest data.
                    copyVariable("dummy");
                    doDraw1(_holder);
                }
            }
        }
        private void doDraw1(SurfaceHolder holder) {
            yLogv("yoAPR11", ") ) ) ) -Inside doDraw1-  StopDraw = " + StopDraw1);
            // Skips drawing while paused.
            if(StopDraw1) return;
            can = holder.lockCanvas();

            smallerEdgeP = (can.getWidth() > can.getHeight()) ? can.getHeight() : can.getWidth(); // side length
            biggerEdgeP = (can.getWidth() < can.getHeight()) ? can.getHeight() : can.getWidth();
            // goCenter wins over a pending flick; otherwise a flick moves by a quarter edge, for
            // example -250 px in x for a right-to-left flick on a 1000 px square.
            if(goCenter == true){
                shiftY = 0; shiftX = 0; goCenter = false;
            } else if (flgDirection == 0) {
                accmX = (float)smallerEdgeP/ 4;
            } else if (flgDirection == 1) {
                accmY = 0 - (float)smallerEdgeP/ 4;    // - is up
            } else if (flgDirection == 2) {
                accmX = 0 - (float)smallerEdgeP/ 4;
            } else if (flgDirection == 3) {
                accmY = (float)smallerEdgeP/ 4;
            } else {
                accmY = 0;
                accmX = 0;
            }
            flgDirection = 999; // consume the flick
            shiftX = shiftX + accmX;
            shiftY = shiftY + accmY;
            accmY = 0; accmX = 0;
            // All later drawing is offset by the shift; items meant to stay fixed on screen
            // subtract shiftX/shiftY from their own coordinates.
            can.translate(shiftX, shiftY);
            can.drawColor(Color.YELLOW);
            // Must run before any xC/yC call in this frame, since it sets the ratios and margins
            // they use.
            mFixScreen();
            // reference bar at the bottom
            yBar_0 = (float)(screenHeightP * 0.86) - shiftY;
            can.drawLine((float)50 - shiftX, yBar_0 - 20,(float)50 - shiftX, yBar_0 + 20, paintR_);
            rightEdge = ((float) (smallerEdgeP /4)) + 50 -shiftX;
            can.drawLine(rightEdge, yBar_0 - 20, rightEdge, yBar_0 + 20, paintR_);
            can.drawLine((float)50 - shiftX, yBar_0, rightEdge, yBar_0, paintR_);
            yLogv("yoko", " ------  reference bar :  biggerdatarangem = " + biggerDataRangeM );
            // The label is a quarter of the larger data range: 8000 m gives "2000m ", and 40000 m,
            // being over 20000, gives 40000 / 4000 = "10km ".
            String str_ = (biggerDataRangeM > 20000) ? Math.round(biggerDataRangeM / 4000) + "km " : (int) biggerDataRangeM / 4 + "m " ;
            // Shows "0m" while GPS runs with fewer than two current points, or when there is no
            // track at all.
            str_ = (longService.trackList.size() < 2 && longService.mLocationManager != null && longService.mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) ? "0m"  : str_;
            str_ = (longService.trackList.size() == 0 && pointList2.size() == 0)  ? "0m"  : str_;
            can.drawText(str_, (float)120 - shiftX, yBar_0 - 30, paintR_);
            _centerX = (float)smallerEdgeP/ 2 - shiftX;
            _centerY = (float)smallerEdgeP/ 2 - shiftY;
            can.drawText("x", _centerX, _centerY, paintR_); // Centering mode cross mark
            yLogv("yo", "centering test " + shiftX + " " + shiftY);
            // Four lines drawn near the top-left corner form the north-arrow figure.
            xx0 = (float)smallerEdgeP / 30 - shiftX;
            yy0 = (float)smallerEdgeP / 15 - shiftY;
            can.drawLine( 30 + xx0,  yy0, 30 + xx0, 140 + yy0, paintBOTTOM);
            can.drawLine( 0 + xx0, 70 + yy0, 70 + xx0, 70 + yy0, paintBOTTOM);
            can.drawLine( 30 + xx0,  yy0, 0 + xx0, 70 + yy0, paintBOTTOM);
            can.drawLine( 5 + xx0, 100 + yy0, 55 + xx0, 100 + yy0, paintBOTTOM);
            if(mColor == true) {
                paint_.setColor(Color.BLUE);
            } else {
                paint_.setColor(Color.GREEN);
            }
            mColor = (mColor) ? false : true;
            _lastX = 0; _lastY = 0;
            listSize2 = pointList2.size();
            // The old track is drawn only on the map view, joining consecutive points with the
            // _every_old step.
            if(whereAmI == 0 && listSize2 > 0 ) {
                yLogv("yomay22", " oldtrack num  = " + pointList2.size());
                _lastX = pointList2.get(0).x_; _lastY = pointList2.get(0).y_;
                for(_iS=1; _iS<listSize2; _iS+=_every_old) {
                    can.drawLine(xC(_lastX), yC(_lastY), xC(pointList2.get(_iS).x_), yC(pointList2.get(_iS).y_), paintBLACK2);
                    _lastX = pointList2.get(_iS).x_; _lastY = pointList2.get(_iS).y_;
                }
            }

            ////// Current track: older part thinned out, last part drawn fully
            listSize = pointListT.size();
            int lastIndex;
            // Example: 2000 points give _startlast500 = 2000 - 600 = 1400 and _evry_cur = 1400 /
            // 700 + 1 = 3, so the first 1400 points are joined every third point and the last 600
            // one by one.
            if(listSize > _startReduceTrack) {
                yLogv("yomay22-1", "--- " + listSize + " --- ");
                _startlast500 = listSize - _last500;
                _evry_cur = (_startlast500 / _reducedTrkNum) + 1;
                _lastX = pointListT.get(0).x_; _lastY = pointListT.get(0).y_;
                for(_iS=1; _iS< _startlast500; _iS+=_evry_cur) {
                    can.drawLine(xC(_lastX), yC(_lastY), xC(pointListT.get(_iS).x_), yC(pointListT.get(_iS).y_), paint_);
                    _lastX = pointListT.get(_iS).x_; _lastY = pointListT.get(_iS).y_;
                }
            }
            // Starts where thinning stopped, so its first segment joins the last thinned point to
            // point _startlast500; at index 0 there is no earlier point to join.
            for(lastIndex = (listSize - 1), _iS = _startlast500; _iS < listSize; _iS++) {
                if (_iS != 0) {
                    can.drawLine(xC(_lastX), yC(_lastY), xC(pointListT.get(_iS).x_), yC(pointListT.get(_iS).y_), paint_);
                }
                if (_iS == lastIndex) {
                    if(_evry_cur > 0) {
                        yLogv2("yomay22-4", " --- Total _startlast500/_evry_cur +_last500 = " + ((_startlast500 / _evry_cur) + _last500) + " " + _evry_cur);
                    }
                    // With at least two points, the previous frame's last pixel is kept before it
                    // is overwritten.
                    if(listSize > 1) {
                        prevLastX = lastXPixel;
                        prevLastY = lastYPixel;
                    }
                    lastXPixel = xC(pointListT.get(_iS).x_); lastYPixel = yC(pointListT.get(_iS).y_);
                    // A bearing below 0.01 counts as none, and a glyph centred on the point by
                    // half the text size is drawn instead of the arrow.
                    if (mBearing < 0.01) { // no bearing: draw an icon instead of the arrow
                        float shift_ = paintFont.getTextSize() / 2;
                        can.drawText("\uf4b3", lastXPixel - shift_, lastYPixel + shift_, paintFont);
                    } else {
                        mBearing180_ = mBearing + 180;
                        // Example: bearing 270 gives 450, folded to 90.
                        if (mBearing180_ > 360) {
                            mBearing180_ = mBearing180_ - 360;
                        }
                        myMat.setRotate(mBearing180_, 36.0f, 48.0f);
                        // The rotation pivot (36, 48) is moved onto the last point, so the arrow
                        // turns around that point.
                        myMat.postTranslate(lastXPixel - 36.0f, lastYPixel - 48.0f);
                        can.drawBitmap(bmpCurArrow, myMat, paintREDBLUE);
                    }
                }
                 _lastX = pointListT.get(_iS).x_;
                 _lastY = pointListT.get(_iS).y_;
            }
            ///////// DRAWING OTHER Boats ///////////
            yLogv("19dec17", "-- sendingNow_ -->" + longService.sendingNow_);
            // Other boats are drawn only while the service is sending, from a snapshot of its
            // list; the "mgps_" prefix is removed from their names.
            if(longService.sendingNow_) {
                othersXY.clear();
                if(longService.othersPos.size() > 0) {
                    othersXY.addAll(longService.othersPos);
                }
                yLogv("yoyoyo", "------------------------- " + othersXY.size());
                for(int k=0; k<othersXY.size(); k++)
                {
                    double cenX = xC(othersXY.get(k).x_);
                    double cenY = yC(othersXY.get(k).y_);
                    String otherName = othersXY.get(k).name_.replaceAll("^mgps_", "");
                    can.drawText(otherName, ((float)cenX - 20), ((float)cenY - 40), paintLabel);
                    can.drawText(iconFontAry[othersXY.get(k).iconid_], (int)cenX - 8, (int)cenY - 33 + paintFont.getTextSize(), paintFont);
                    yLogv("19dec17", othersXY.get(k).name_ + " " + otherName + " <= device name =============  " + othersXY.get(k).time_);
                  }
            }
            // The first current point is marked with a 40 x 40 px square.
            if(pointListT.size()!=0) { // start point
                can.drawRect(xC(pointListT.get(0).x_) - (float)20, yC(pointListT.get(0).y_) - (float)20, xC(pointListT.get(0).x_) + (float)20, yC(pointListT.get(0).y_) + (float)20, paintLabel);
            }
            //  Draw FishPoints
            for(_iS=0; _iS<pointListF.size(); _iS++)
            {
                can.drawCircle(xC(pointListF.get(_iS).x_), yC(pointListF.get(_iS).y_), 15, paintFP);
                can.drawText(pointListF.get(_iS).whatFish_, xC(pointListF.get(_iS).x_) - (float)20, yC(pointListF.get(_iS).y_) - (float)40, paintLabel);
            }
            ///////////  Last: Flick Symbol
            mFlickSymbole(can, paint_);
            holder.unlockCanvasAndPost(can);
        }
        // = = = = = Flick Symbol = = = = =
        void  mFlickSymbole(Canvas can, Paint paint_) {
            // Alpha 80 stays on paint_ until the next frame's setColor, which sets the alpha back
            // to opaque together with the colour.
            paint_.setAlpha(80);
            int wI = (int) ((float)can.getHeight() * 0.3);  // resized image w
            int xL = (int) ((float)can.getHeight() * 0.35);
            int x1 = can.getWidth() - xL - (int) shiftX;
            // Size and place depend on the canvas height: 30% of it wide, 35% of it from the right
            // edge, vertically centred, with the shift subtracted so the symbol stays put.
            int y1 =  can.getHeight() / 2 - (int) shiftY;  // stays in place while shifting
            Rect dstRect = new Rect(x1, y1, x1 + wI, y1 + wI);
            can.drawBitmap(bmp, orgRect, dstRect, paint_);
        }
    }  // end of CustomSurfaceView

    public void yLog(String... str_) {
        String allTexts = "";
        // Joins all parts with a trailing space each and logs them under one tag.
        for(String a: str_){
            allTexts = allTexts + a + " ";
        }
        Log.v("20oct", "+++ " + allTexts);
    }

    public void toastCenter(String text_, String longOrshort) {
        Toast toast;
        // "long" in any letter case gives a long toast; any other text, including "", gives a
        // short one, shown 400 px below the top.
        if(longOrshort.equalsIgnoreCase( "long")) {
            toast = Toast.makeText(this, text_, Toast.LENGTH_LONG);
        } else {
            toast = Toast.makeText(this, text_, Toast.LENGTH_SHORT);
        }
        toast.setGravity(Gravity.TOP, 0, 400);
        toast.show();
    }

    /**
     * Fragment1 calls this when it closes; with at most one current point the old track is drawn,
     * otherwise the bounds are reset and the view redrawn unless the fastest mode is active.
     */
    @Override // Fragment calls me
    public void   onCompleteOld() {
            _btnDispNewOld.setText(spanButtonTitle(7, getResources().getString(R.string.newoldifont)));
        whereAmI = 0;
        yLogv("yoMAY9", "------------------>>>>>>>>>>>>  CallBack called from fragment");
        if(pointListT.size() <= 1) { //just started and no data
            drawWithOldTrack();
        } else {
            yLogv("yo", "-------  tracklist size != 0 so not called drawWithOldtrack " + pointListT.size());
            longService.resetMaxMin4NewScreen(mLati,mLongi);
            longService.reset_xwidthM();
            _btnDispNewOld.setText(spanButtonTitle(7, getResources().getString(R.string.newoldifont)));
            DISPBUTTON = false;
            if(!longService.GpsModeNow.matches(shortest_interval)) { // only at non-fast
                drawImmediately();
            }
        }
        // With no location manager the info line shows old-track totals.
        if (longService.mLocationManager == null) {
            yLogv("yo2", ">>>>>>>>>>>>  onCompleteOld => mLocationmanager is null");
            _textTop.setText(myInfo(true));
        }
    }

    /**
     * Resets the bounds to the current position and redraws with the stopped-view info text.
     */
    public void drawWithOldTrack() {
        longService.resetMaxMin4NewScreen(mLati,mLongi);
        longService.reset_xwidthM();
        yLogv("yoNew", "---- drawWithOld Track File ----  " + xMin + " " + xMax
                + " " + yMin + " " + yMax + " " + xwidthM + " " + yheightM);
        _textTop.setText(myInfo(true));
        drawImmediately();
    }

    /**
     * Builds " points:others 積算=<total>直線=<straight>", where totals above 10000 m show in km
     * (12500 gives "12km ; ") and straight distances from 3000 m show in km (3500 gives "3km ; ").
     */
    String myInfo(boolean longstop) { // text of the top info line
        String totalPoints_ = "";
        String str_distNow = "-";
        if (!longstop && longService.mLocationManager != null && isOSEnabledGPS()) {
            accum_ = longService.accumTotal;
            str_distNow = ((int) longService.mStraightDist > 2999) ? (int) longService.mStraightDist / 1000 +  "km ; " : (int) longService.mStraightDist + "m ; ";
        } else {
            accum_ = accumTotalOldtrack;
        }
        int othersNum_ = (longService.othersNum < 0) ? 0 : longService.othersNum;
        try {
            // Pauses the calling thread for 500 ms before the point counts are read.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(longService.mLocationManager != null && isOSEnabledGPS()) {
            totalPoints_ = longService.myPoints + ":" + othersNum_;
        } else {
            totalPoints_ = "" + pointList2.size();
        }
        accumStr = (accum_ > 10000) ? accum_ / 1000 + "km ; " : accum_ + "m ; ";
        return " " + totalPoints_ + " 積算=" + accumStr + "直線=" + str_distNow;

    }

    /**
     * Requests one frame from the drawing thread; StopDraw1 still decides whether it is drawn.
     */
    void drawImmediately(){ // wakes up the drawing thread
        yLogv("yo", " = = = = drawImmedeately is Called = = = =");
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        toastCenter( getResources().getString(R.string.backbutton), "short");
        FragmentManager fmanager = getSupportFragmentManager();
        int backStackNum = fmanager.getBackStackEntryCount();
        return false;
    }

    private File cameraFile;
     private Uri cameraUri;

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera intent is only used to check that a camera app exists and, below Lollipop, to
        // grant URI access; the activity actually started is shortCutJM.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            goCameraNoGPSChange = true;
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                grantPermission(takePictureIntent);
                yLogv("may25", "==== < 21 SPECIAL GRANT to CAMERA:THIS=" + android.os.Build.VERSION.SDK_INT);
            } else {
                yLogv("may25", "==== No GRANT to CAMERA:THIS=" + android.os.Build.VERSION.SDK_INT);
            }
            Intent in = new Intent(myContext, shortCutJM.class);
            startActivity(in);
        }
    }


    /**
     * Grants read and write access to cameraUri to every activity that can handle the capture
     * intent.
     */
    void grantPermission(Intent takePictureIntent) {
        List<ResolveInfo> resInfoList = myContext.getPackageManager()
                .queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            myContext.grantUriPermission(packageName, cameraUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        yLogv("nov30", "$$$$$$$$$$$$$ >>>>  " + this.isOSEnabledGPS() + " " + requestCode + "  " + resultCode);
        yLogv("nov30", "xxxxx$$$$$$$$$ 551 -1  0");

        // Coming back from location settings: tracking starts if GPS is now on, otherwise only the
        // old track is shown.
        if(requestCode == GPS_ACTIVATE_REQUEST_CODE) {
            boolean gpsOSNow_ = this.isOSEnabledGPS();
            yLogv("nov30", "22222####$$$$$ >>>>  " + gpsOSNow_ + " " + requestCode + "  " + resultCode + " -1");
            if(gpsOSNow_) {
                initiateGPS_main();
            }else {
                longService.displayOldTrack = true;
            }
        } else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_CANCELED) {
          yLogv("nov30", "1111111111111");
        } else if(isNetworkAvailable() == false || localSaveCamera ==  true){
            yLogv("yofeb16", "Netowrk not avail");
            toastCenter( getResources().getString(R.string.savedthisphone) + " " +  _fileNameUp, "");
            localSaveCamera = false;
        } else if(requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            yLogv("nov30", "22222222222");
            // On success the peer dialog asks for a message; onPeerChosen then uploads the photo.
            if (cameraUri != null) {
                yLogv("yoAPR20", "cameraUri == not null");
                FragmentManager        fm = getSupportFragmentManager();
                FBmsgDialog   peer_ = FBmsgDialog.newInstance();
                peer_.show(fm, null);
            } else {
                yLogv("yojan20", "cameraUri == null");
            }
        }
    }

    private void cameraIntent() {
        dispatchTakePictureIntent();
    }
    @Override
    public void onPeerChosen(final String fcmMsg) {
        yLogv("yokomay16", "====================-  called OK ===================");
        final String _groupname = Utils.getSharedPrefS("marinaid",myContext);
        String _thumbName = _fileNameUp.replace(".jpg", "_thumb.jpg");
        final Handler handler = new Handler(Looper.getMainLooper());
            Executors.newSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    Log.v("20sep", "***** Replace executor 23 : photo upload");
                    // make the thumbnail, push the message, then upload the thumbnail
                    readJPEGsave(galleryPictureHeight);
                    FB_sendMessage2 sndMesg2 = new FB_sendMessage2();
                    String picAddMesg_ = "";
                    // An empty message falls back to the default text resource.
                    if(fcmMsg.equals("")) {  picAddMesg_ = getNowDateJap(true) + "@" + getResources().getString(R.string.todayfish); } else {
                        picAddMesg_ = getNowDateJap(true) + "@" + fcmMsg;  }

                        Log20aug("20aug", "%%%%%%%>>>> " + picAddMesg_);
                    // URL-encoded because it is sent as a form value in "sendfcm=...&group_=...".
                    try { picAddMesg_ = URLEncoder.encode(picAddMesg_, "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace();  }
                    String _group = Utils.getSharedPrefS("marinaid", myContext);
                    if(!_group.equals("")) {
                        final String main_contents2 = "sendfcm=" + picAddMesg_ + "&group_=" + _group;
                        sndMesg2._sendMessage2(main_contents2, "https://www.service-host.example/FCM/push_notification3msg.php", 1); } else {
                         handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 toastCenter("push message not sent", "short");
                             }
                         });  }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log20aug("20aug", "****>>>> " + _fileNameUp + "  --  " + _thumbName + " -- " + _groupname);
                            UploadFile2 fileuploadTask = new UploadFile2(MainActivityGPS.this, "http://www.service-host.example/uploadfile.php", _thumbName, _thumbName, "", _groupname + "/JPG", "/JPG/", IRPATH2);
                            fileuploadTask.executeByConcurrentExecutor();
                            yLogv("20Oct", " ----- camera uploading start in on ActivityResult -------");
                        }
                    });
                }
            });

        }

    /**
     * Scales to height ii with the same aspect ratio: a 3000 x 4000 photo and ii = 384 give ratio
     * 0.096 and width 288, saved next to the photo as "_thumb.jpg".
     */
    void readJPEGsave(int ii) { // ii = thumbnail height
        Bitmap bmObj = BitmapFactory.decodeFile(filePath);
        float imageRatio = (float) ii / bmObj.getHeight();
        int subWidth = (int) (bmObj.getWidth() * imageRatio);
        Bitmap thumbImg = ThumbnailUtils.extractThumbnail(bmObj, subWidth, ii);
        File tmpFile = new File(filePath.replace(".jpg", "_thumb.jpg"));
        Log20aug("20aug", subWidth + " -- w x h --- " +  imageRatio + " readJPEGsave saved   " + tmpFile);
        writeExternalToCache(thumbImg, tmpFile);
    }

    void writeExternalToCache(Bitmap bmObj, File tmpFile)  {
       try {
           tmpFile.createNewFile();
           FileOutputStream fos = new FileOutputStream(tmpFile);
           BufferedOutputStream bos = new BufferedOutputStream(fos,8192); // 8kb buffer
           // JPEG at quality 100 through an 8 KB buffer.
           bmObj.compress(Bitmap.CompressFormat.JPEG, 100, bos);
           bos.flush(); bos.close();	fos.close();
       } catch (FileNotFoundException e) {
           e.printStackTrace();
       } catch (IOException e) {
           e.printStackTrace();
       }
    }

    void fileDelete(File oldfileName, String why) {
        // Does nothing when the file is missing and only logs when delete fails.
        if(oldfileName.exists()){
            if( oldfileName.delete() ){
                yLogv("yojan20", "---------- file Deleted " + why);
            }else {
                yLogv("yojan20", "xxxxxxxxxx file not exit");
            }
        }
    }

    volatile int _seledItem = 2;

    /**
     * Offline, "camera" still opens the camera, the other kinds only toast; online calls from
     * "main" first check the group and password on the server on the worker thread and act on the
     * reply on the main thread.
     */
    public void callCamera(final String CamOrLib, String source, final String _subDirSvr, final String _passwdGroup) {
        Fragment1 frag1;
        frag1 = new Fragment1();
        if ( isNetworkAvailable() == false && CamOrLib.equals("library")) {
            toastCenter(getResources().getString(R.string.netnotavail2), "");
        } else if ( isNetworkAvailable() == false && CamOrLib.equals("camera") ) {
               toastCenter(getResources().getString(R.string.netnotavail2), "long" );
            cameraIntent();  // the camera works without network, the photo stays on the phone
        } else if ( isNetworkAvailable() == false && CamOrLib.equals("PushMsg") ) {
            toastCenter(getResources().getString(R.string.netnotavail), "SHORT");
        } else if ( isNetworkAvailable() == false && CamOrLib.equals("SUDDEN") ) {
            toastCenter(getResources().getString(R.string.netnotavail), "SHORT");
        } else if ( isNetworkAvailable() == true && source.equals("main")) {
            // check group and password on the server first
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.v("20sep", "***** Replace executor 22");
                    final String fromMySQL = Fragment1.sendMessageGrp("CHK,GROUP," + _subDirSvr + "," + _passwdGroup, "https://www.service-host.example/phpTest.php");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // "case1" means group and password match, and the request goes ahead;
                            // "case2" and any other reply open GroupOperations to fix the group or
                            // create it.
                            if (fromMySQL.matches("^case1.*$")) {
                                toastCenter(getResources().getString(R.string.bothOK) + " : " + _subDirSvr, "");
                                // Push registration is refreshed for every kind except the forced
                                // location update.
                                if(!CamOrLib.equals("SUDDEN")) {firebase_register_("no"); }
                                _camorlib(CamOrLib, _subDirSvr);
                            } else if (fromMySQL.matches("^case2.*$")) {
                                toastCenter(getResources().getString(R.string.gOKpBAD), "");
                                FragmentManager fm = getSupportFragmentManager();
                                GroupOperations dialogFragment =
                                        GroupOperations.newInstance("cameracase2:" + CamOrLib, _subDirSvr, _passwdGroup);
                                dialogFragment.show(fm, null);
                            } else {
                                FragmentManager fm = getSupportFragmentManager();
                                GroupOperations dialogFragment =
                                        GroupOperations.newInstance("cameracase3:" + CamOrLib, _subDirSvr, _passwdGroup);
                                dialogFragment.show(fm, null);
                            }
                        }
                    });
                }
            });
        } else {
            toastCenter("not calling anything","");
        }
    }
    /**
     * Carries out a checked request; any kind other than camera, library or SUDDEN toggles the
     * chat panel.
     */
    public void _camorlib(final String camOrLib, final String _subDirSvr) {
        if (camOrLib.equals("camera")) {
            cameraIntent();
        } else if (camOrLib.equals("library")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_UrlGallery + _subDirSvr)));
        } else if (camOrLib.equals("SUDDEN")) {
            Intent intent = new Intent(this, longService.class);
            intent.putExtra("actionType", "SuddenlyUpdate");
            intent.putExtra("LOCUPDATE1","LOCUPDATE1");
            startService(intent);
            yLogv("aug07", "In Main : CALL Suddenly Update !!");
        } else {
            if(_showMsgPanel == false) { // not yet shown
                _btnClrHelp.setVisibility(View.GONE);
                findViewById(R.id._chatpanel).setVisibility(View.VISIBLE);
                findViewById(R.id._chatbuttons).setVisibility(View.VISIBLE);
                // When the panel opens, existing history is rendered without adding an entry.
                if( longService.msgHistory.length() > 0 ) {
                    showMsgPanelFunc("", "dummy", false);
                }
            } else {
                findViewById(R.id._chatpanel).setVisibility(View.INVISIBLE);
                findViewById(R.id._chatbuttons).setVisibility(View.INVISIBLE);
            }
            _showMsgPanel = (_showMsgPanel == true)? false: true;
        }
    }


    @Override
    public void onNewIntent(Intent newIntent) {
        // setIntent is not called, so getIntent() still returns the launch intent; the new extras
        // are only logged.
        super.onNewIntent(newIntent);
            Bundle extraBundle_ = newIntent.getExtras();
        Bundle startExtras_ = getIntent().getExtras();
        if (startExtras_ != null) {
            for (String key_ : startExtras_.keySet()) {
                yLogv("march27", "Key: " + key_ + " Value: " + startExtras_.getString(key_));
            }
        }
            yLogv("march27", "1%%onNewIntent%%%%%% WebView onNewIntent " + extraBundle_);
            if (extraBundle_ != null) {
                if (extraBundle_.containsKey("message")) {
                    yLogv("feb23", "2%%onNewIntent%%%%%% WebView onNewIntent " + extraBundle_.getString("message"));
                } else if (extraBundle_.containsKey("loadhtml")) {
                    yLogv("jan15", "onNewIntent " + extraBundle_.getString("loadhtml"));
                }
                if (extraBundle_.containsKey("url")) {
                    yLogv("feb23", "3 %%onNewIntent%%%%%% WebView onNewIntent " + extraBundle_.getString("url"));
                }
            }
    }

    public void myAlertUpdate(String title_, String msessage_) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msessage_);
        TextView customTitle = textviewVisual(Color.BLACK, 17);
        customTitle.setText(title_);
        builder.setCustomTitle(customTitle);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                FISH = "P";
                // FISH is also set to "P".
                savePoint = true; // the point is saved at the next location update
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                return;
            }
        });
        builder.show();
    }

    public TextView textviewVisual(int _color, int _size) {
        TextView customTitle = new TextView(this);
        customTitle.setGravity(Gravity.CENTER);
        customTitle.setTextColor(_color);
        customTitle.setTextSize(_size);
        return customTitle;
    }

    /**
     * The replace button appears only when the text is not already a template; confirming writes
     * it at _seleditem and saves the list under "tmplmsgs99_" plus the current language.
     */
    public void   replaceAddTemplMsg(final int _seleditem, final String _msg, final String _whatx) {
     if (_msg.equals("")) return;
     final   AlertDialog.Builder builder = new AlertDialog.Builder(this);
     builder.setMessage("  (" + (_seleditem) + ") " + _msg  );
     TextView customTitle = textviewVisual(Color.BLACK, 17);
     customTitle.setText(getResources().getString(R.string.replacetempl));
     builder.setCustomTitle(customTitle);
     if (! tmplMsgList.contains(_msg)) {
         builder.setPositiveButton(getResources().getString(R.string.replacetemplbtn), new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
                 if (_whatx.equals("replaceTempl")) {
                     if (!tmplMsgList.contains(_msg)) {
                         tmplMsgList.set(_seleditem, _msg);
                     }
                     Utils utils = new Utils();
                     String _tmplvoicelang_JPEN = Utils.getSharedPrefS("tmplvoicelang_JPEN", myContext);
                     utils.putStringArrayPref(getApplicationContext(), "tmplmsgs99_" + _tmplvoicelang_JPEN, tmplMsgList);
                     Log.v("21july", "++ just savedToPref : tmplmsgs99_" + _tmplvoicelang_JPEN + " " + _seleditem + " " + _msg + "\n " + tmplMsgList);
                 }
             }
         });
     }
     builder.setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
         }
     });
     builder.show();
 }


    public  void writeTo(HashMap<String, String> obj, String path) {
        // getDir creates the app-private "data" directory if needed; the map is written with Java
        // serialization.
        File file = new File(getDir("data", Context.MODE_PRIVATE), path);
        try {
            ObjectOutputStream osw = new ObjectOutputStream(new FileOutputStream(file));
            osw.writeObject(obj);
            osw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty map when the file is missing or reading fails before the cast.
     */
    public  HashMap<String, String> readFrom(String path) {
        HashMap<String, String> obj = new HashMap<String, String>();
        File file = new File(getDir("data", Context.MODE_PRIVATE), path);
        if(!file.exists()){
            return obj;
        }
        try {
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis); // load HashMap
            obj = (HashMap<String, String>) ois.readObject();
            ois.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if(obj != null) {
            Set set = obj.keySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                String value = obj.get(key);
                Log.v("mar13", file + " *** " + value);
            }
        }
        return obj;
    }

    public void updateNotify_msgAdapter(String [] _tmplArray, String _whatDO) {
        // The list is cleared and refilled in place, because msgAdapter wraps this same list.
        tmplMsgList.clear();
        for(int mm=0; mm< _tmplArray.length; mm++) {
            tmplMsgList.add(_tmplArray[mm]); //template message contents
        }
        if(_whatDO.equals("neednotify")) { msgAdapter.notifyDataSetChanged(); }
    }

    /**
     * Maps recognizer error codes to text; ERROR_NO_MATCH becomes "NoVoice", the value AddText
     * handles.
     */
    private String error2str(int error) {
        if (error == SpeechRecognizer.ERROR_AUDIO) {
            return "ERROR_AUDIO";
        }
        if (error == SpeechRecognizer.ERROR_CLIENT) {
            return "ERROR_CLIENT";
        }
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            return "ERROR_INSUFFICIENT_PERMISSIONS";
        }
        if (error == SpeechRecognizer.ERROR_NETWORK) {
            return "ERROR_NETWORK";
        }
        if (error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) {
            return "ERROR_NETWORK_TIMEOUT";
        }
        if (error == SpeechRecognizer.ERROR_NO_MATCH) {
            return "NoVoice";
        }
        if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
            return "RECOGNIZER BUSY";
        }
        if (error == SpeechRecognizer.ERROR_SERVER) {
            return "ERROR_SERVER";
        }
        if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            return "ERROR_SPEECH_TIMEOUT";
        }
        return "ERROR";
    }

    /**
     * Span for history text: "HELPMSG" opens the help map for the stored sender, and any other
     * type opens the group gallery after the server check.
     */
    public class _clickableSpan extends ClickableSpan {
        int pos;
        String spanType;
        String helpFromWho;

        public _clickableSpan(int pos, String spanType, String helpFromWho) {
            this.pos = pos;
            this.spanType = spanType;
            this.helpFromWho = helpFromWho;
        }

        @Override
        public void onClick(View view) {
            yLogv("20jan09", "+++++++++>>>>>>> " + spanType + " " + helpFromWho);
            if (spanType.equals("HELPMSG")) {
                HelpOpenGMap(helpFromWho);
            } else {
                String marinatmp = Utils.getSharedPrefS("marinaid", myContext);
                String passwd = Utils.getSharedPrefS("yourname", myContext);
                callCamera("library", "main", marinatmp, passwd);
            }
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            super.updateDrawState(paint);
            // Drawn black and underlined instead of the default link colour.
            paint.setColor(Color.BLACK);
            paint.setUnderlineText(true);
        }
    }

    public class MyDateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            yLogv("nov07 MyDateChangeReceiver",  "Time changed " +  getNowDateJapHour() + " " + getNowDate("new"));
            _timeTextTop.setText( getNowDate("new") + " ");
        }
    }

    public String getNowDateJapHour()  {
        // Recalculates while oneSecCnt is below 2 or at values 10 past a multiple of 20 (10, 30,
        // 50...), otherwise returns the cached text; 30 recalculates, 31 does not.
        if ( (longService.oneSecCnt >= 2) && (longService.oneSecCnt - 10) % 20 != 0) {
            yLogv("july05", "yo 1 --- Not calculate Clock -------------- " + longService.oneSecCnt);
            return  prev_hhmm_;
        } else {
            yLogv("july05", "yo 2 --- calculate Clock -------------- " + longService.oneSecCnt);
            calendar_ = Calendar.getInstance();
            calendar_.add(Calendar.MONTH, 1);
            int hour_ = calendar_.get(Calendar.HOUR_OF_DAY);
            int min_ = calendar_.get(Calendar.MINUTE);
            String hhmm_ = (min_ < 10) ? hour_ + ":0" + min_ : hour_ + ":" + min_;
            return  prev_hhmm_ = hhmm_;
        }
    }

    public String getNowDateJap(boolean b) {
        calendar_ = Calendar.getInstance();
        int hour_ = calendar_.get(Calendar.HOUR_OF_DAY);
        int month_ = calendar_.get(Calendar.MONTH) + 1; // MONTH is 0-based
        int date_ = calendar_.get(Calendar.DATE);
        // Month, day and hour joined with the Japanese unit characters.
        String myDate_ = month_ + "月" + date_ + "日" + hour_ + "時";

        yLogv("2018april03", "=============XXXXX size of point XXXXXXXXX========= " + pointListT.size());
        // With b true and a current track the last position is added as "#lat:::lon#", otherwise
        // "#dummy#"; the map name defaults to "noname".
        String baseStr_ = (pointListT.size() > 0 && b == true) ? ("#" + last_mLati + ":::" + last_mLongi + "#") : "#dummy#";
        String pref_ = Utils.getSharedPrefS("nameonmap", myContext);
        pref_ = pref_.equals("") ? "noname" : pref_;
        return (b == true) ? pref_ + " " + myDate_ + "@" + baseStr_ : myDate_;

    }
    String _UrlGallery = "http://www.service-host.example/MainDisp_WebMapView.php?myKey=";
    public String getNowDate(String sortorshow){

        final Date date = new Date(System.currentTimeMillis());
        final DateFormat df = new SimpleDateFormat("yyMMMdd", Locale.ENGLISH);
        final DateFormat df_t = new SimpleDateFormat("HHmm", Locale.ENGLISH);

        // "old" gives a sortable "yyMMMdd_HHmm" stamp with dots removed, anything else "HH:mm".
        final String date_ = df.format(date).replace(".", "");
        final String date_t = df_t.format(date);
        if (sortorshow.equals("old")){
            return date_  + "_" + date_t;
        } else {
            DateFormat df2 = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            return df2.format(date);
        }
    }
    static String shortest_interval;
    /**
     * The anchored pattern makes find act as a full match; an empty word returns false.
     */
    public boolean checkalpha(String word) { // alphanumeric and underscore only
        Pattern p = Pattern.compile("^[a-zA-Z0-9_]+$");
        Matcher m   = p.matcher(word);
        return m.find();
    }


    public void firebase_register_(final String silent) {
        yLogv("sep13", "*** device name *** " + _mDevice);
        String token_ = "", marinaid_ = "";
        token_   = Utils.getSharedPrefS("RegisteredToken", myContext);
        String fcmtoken_ = "";
        String token_short;
        String copygroup_ = "";
        copygroup_ = Utils.getSharedPrefS("RegisteredGname",myContext);
        // Only the first 12 characters of each token are logged.
        token_short                     = token_.substring(0, Math.min(token_.length(), 12));
        yLogv("sep13", "**1 TOKEN in AppServer " + copygroup_ + " : " + token_short );

        marinaid_ = Utils.getSharedPrefS("marinaid", myContext);
        fcmtoken_ = Utils.getSharedPrefS("fcmtoken", myContext);
        token_short                     = fcmtoken_.substring(0, Math.min(fcmtoken_.length(), 12));
        yLogv("sep13", "**2 TOKEN on Phone " + marinaid_ + " : " + token_short );

        // Three cases: a missing group or token only warns, a token and group already registered
        // only confirm, and any other pair registers; silent "yes" suppresses the first two
        // toasts.
        if(marinaid_.equals("") || fcmtoken_.equals("")) {
            if(!silent.equals("yes")) toastCenter("groupname/fcmtoken is BLANK\nSet group/password on #2 PANEL","");
            yLogv("sep13", "CASE 1 : token is " + token_short );
        }  else if (token_.equals(fcmtoken_) && copygroup_.equals(marinaid_)) {
            // already registered with this token and group
            if (!silent.equals("yes")) toastCenter("Chat is ready : " + copygroup_, "");
            yLogv("sep13", "Dec3 CASE 2 : " + silent + " :: " + token_short );
        } else {
            _registerToken(fcmtoken_, marinaid_);
            yLogv("sep13", "CASE 3 About to register : " + marinaid_ + " " + token_short );
        }

    }
    /**
     * Posts Token, Group_ and Device_ as a form on a new worker thread; on a reply the main thread
     * stores the pair as registered and current.
     */
    public void _registerToken( final String token, final String _groupnameX_) {

        OkHttpClient client2 = new OkHttpClient();
        FormBody formBody2 = new FormBody.Builder().add("Token", token).add("Group_", _groupnameX_).add("Device_",_mDevice).build();
        final Request request2 = new Request.Builder().url("http://www.service-host.example/FCM/register3.php").post(formBody2).build();
        final Handler handler = new Handler(Looper.getMainLooper());

        Executors.newSingleThreadExecutor().execute(new Runnable() {

            @Override
            public void run() {
                Log.v("20sep", "***** Replace executor 22");
                ResponseBody rBody2 = null;
                try {
                    rBody2 = client2.newCall(request2).execute().body();
                    yLogv("aug13", "---->> Requesting /FCM/register3.php to register Token : " + _groupnameX_ + "\nreturn = " + rBody2.string());
                } catch (IOException e) { e.printStackTrace(); } finally { if (rBody2 != null) { rBody2.close(); } }
                final boolean sent = rBody2 != null; // null when the request failed: nothing is stored, so it is tried again
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!sent) { toastCenter(getResources().getString(R.string.netnotavail), ""); return; }
                        toastCenter( getResources().getString(R.string.registered_) + " : " + _groupnameX_ , "");
                        Utils.putSharedPrefS("RegisteredToken", token, myContext);
                        Utils.putSharedPrefS("RegisteredGname", _groupnameX_, myContext);
                        yLogv("sep13", "---->> Registered /FCM/register3.php to register Token : " + _groupnameX_);
                        Utils.putSharedPrefS("marinaid", _groupnameX_, myContext);
                        Utils.putSharedPrefS("fcmtoken", token, myContext);
                    }
                });
            }
        });
    }
    /**
     * strAry[1] is the server text, strAry[2] the case and strAry[3] where the check started, such
     * as "cameracase2:camera".
     */
    public void onGroupPassChecked(String[] strAry) {
        String str = strAry[1];
        String letter = strAry[2]; // case1: OK - case2: password not matched - case3: group created
        String _origin = strAry[3];
        String marinatmp = Utils.getSharedPrefS("marinaid",myContext);
        Utils.yLog(true, strAry);
        Utils.yLog(true, "20oct20 = ", _origin, str, letter, _origin, marinatmp);
        // A chat registration whose group is fine or newly created only re-registers push and
        // skips the rest.
        if(_origin.equals("regist20aprchat") && letter.matches("^case[13]$")) {
            Utils.yLog(true, "chat register", "******** MainAct Broadcast1 ");
            firebase_register_("no");
            return;
        }
        final String message;
        if (letter.equals("case1")) {
            message = getResources().getString(R.string.bothOK) + " PwdFixNow";
            // After the user fixed the password (case1) or created the group (case3), the camera,
            // gallery or chat request that started the check is carried out.
            if(_origin.equals("cameracase2:camera")) {
                firebase_register_("no");
                cameraIntent();
            } else if (_origin.equals("cameracase2:library")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_UrlGallery + marinatmp)));
            } else if(_origin.matches("^cameracase[23]:PushMsg$")) {
                firebase_register_("no");
                _camorlib("PushMsg", marinatmp);
                Utils.yLog(true, "openChat", "###2020aprl0###  Comes to BroadcastR case3  ######");
            }
        } else if (letter.equals("case2")) {
            message = getResources().getString(R.string.passBAD);
        } else if (letter.equals("case3")) {
            Utils.yLog(true, "viewmodel", "### BroadcastR case3  ### " + _origin);
            message = getResources().getString(R.string.groupcreated);
            if(_origin.equals("cameracase3:camera")) {
                firebase_register_("no");
                cameraIntent();
            } else if (_origin.equals("cameracase3:library")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_UrlGallery + marinatmp)));
            } else if(_origin.equals("cameracase3:PushMsg")){
                firebase_register_("no");
                _camorlib("PushMsg", marinatmp);
                Utils.yLog(true, "case3 push", "***Main***  Comes to BroadCastRec case3  *******");
            }
        } else {
            message = "";
        }

        toastCenter(message + " \n" + str, "long");

    }

    /**
     * True while the chat panel and its buttons are visible.
     */
    volatile boolean _showMsgPanel = false;
    /**
     * Name of the photo being uploaded; the thumbnail name replaces ".jpg" with "_thumb.jpg".
     */
    String _fileNameUp;
    /**
     * Data width and height in meters, copied from longService in copyVariable; mFixScreen derives
     * ratios and margins from them.
     */
    float xwidthM;
    float yheightM;
    /**
     * Start-up mode label set in onCreate, such as "0m/" plus the shortest interval.
     */
    String _gpsModeDefault;

    static double last_mLati, last_mLongi; // last received position

}
