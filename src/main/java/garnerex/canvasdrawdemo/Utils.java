/*
 * Gathers static and instance helpers for an Android app: preference access through one lazily
 * created shared SharedPreferences (xprefs), background HTTP work on single-thread executors, date
 * and device-name strings, small file and map persistence, and debug logging. Every preference
 * helper creates xprefs from the first Context it receives, and later calls reuse it. getFileList
 * sends its request off the main thread and posts the result back through a main-looper Handler,
 * which opens a download dialog or shows a toast. Logging goes through yLog, whose tag comes from
 * YMNOW.
 */
package garnerex.canvasdrawdemo;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils {
    static final boolean mDEBUG = true;
    /**
     * Shared by all preference helpers; it stays null until one of them receives a Context, and
     * after that the same instance is used whatever Context is passed.
     */
    public static SharedPreferences xprefs;

    /**
     * Returns false when there is no active network at all; otherwise it returns whether that
     * network reports itself connected.
     */
    public static Boolean isNetworkAvailable(Application app) {
        ConnectivityManager cm =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork!=null) {
            return activeNetwork.isConnected();
        }else{
            return false;
        }
    }

    /**
     * Builds a form-encoded chat payload on a worker thread and hands it to
     * FB_sendMessage2._sendMessage2 with the push URL and the argument 1. The sender name and icon
     * are read from preferences at send time, not when the method is called.
     */
    public static void execute_asyncChat(final String _gnameX, final String _msg, Context cntx){
        final Context cntxFinal = cntx;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.v("20sep","***** Replace executor 99 ");
                String mypname = urEncodex(getSharedPrefS("nameonmap",cntxFinal));
                String myicon = getSharedPrefS("myicon",cntxFinal);
                // An unset icon preference comes back as an empty string, so the icon falls back
                // to icon0.
                if(myicon.equals("")){myicon = "icon0";}

                // The message is prefixed by getNowDateChat, so sender Taro sending "hi" at 9:07
                // produces "Taro : M/D 9:07@hi" before URL encoding.
                final String pushmsg=urEncodex(getNowDateChat(cntxFinal)+_msg);
                final FB_sendMessage2 sender = new FB_sendMessage2();
                // Every value is URL-encoded except myicon, which is encoded inline here; mypname
                // was already encoded above.
                final String sendParms = "sendfcm="+pushmsg+"&group_="+urEncodex(_gnameX)+"&otherx="+urEncodex(myicon)+"&yourname="+mypname;

                yLog(true,"20nov","Util:sending pushmsg = ",_gnameX,sendParms);
                sender._sendMessage2(sendParms,"https://www.trackserver.example/FCM/push_notification3msg.php",1);

            }
        });
        // shutdown lets the one queued task run to completion and then frees the thread; it does
        // not wait for the send.
        executor.shutdown();
    }

    /**
     * URL-encodes the text as UTF-8. If that charset is reported unsupported, it returns "noname"
     * instead of throwing.
     */
    static String urEncodex(String rx) {
    String res;
        try {
            res = URLEncoder.encode(rx,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            res = "noname";
        }
        return res;
    }

    /**
     * Calendar.MONTH is zero-based, so it indexes the twelve abbreviations directly. The year is
     * reduced by 2000 without padding, so a result below ten has no leading zero.
     */
    public static String YMNOW(){
    String monthNames = "jan,feb,mar,apr,may,jun,jul,aug,sep,oct,nov,dec";
    String months[] = monthNames.split(",");
    Calendar cal1 = Calendar.getInstance();
    int m = cal1.get(Calendar.MONTH);
    int y = cal1.get(Calendar.YEAR);
        return y-2000+months[m];
    }

    /**
     * Returns "name : M/D H:MM@". The name is read from the nameonmap preference and becomes
     * "noname" when it is empty or missing.
     */
    public static String getNowDateChat(Context cntxFinal) {
        String defaultDateString = "0/0 0:00";
        Calendar mycal = Calendar.getInstance();
        // Calendar months are zero-based, so 1 is added to get the usual month number.
        int dateM = mycal.get(Calendar.MONTH) + 1;
        int dateD = mycal.get(Calendar.DAY_OF_MONTH);
        int dateHH = mycal.get(Calendar.HOUR_OF_DAY);
        int dateMM = mycal.get(Calendar.MINUTE);
        // Only the minute is padded: minute 7 becomes "07", while hour 9 stays "9".
        if (dateMM<10){
            defaultDateString = dateM + "/" + dateD + " " + dateHH + ":" + "0" + dateMM;
        }else{
            defaultDateString = dateM + "/" + dateD + " " + dateHH + ":" + dateMM ;
        }

        yLog(true,"date","sending date = ",""+dateM,defaultDateString);
        String mypname = getSharedPrefS("nameonmap", cntxFinal);
        if (mypname.equals("")){mypname = "noname";}
        // The trailing "@" separates this header from the message text that execute_asyncChat
        // appends.
        return  mypname + " : " + defaultDateString+"@";
    }

    /**
     * Reads a string array in the requested language by building a temporary Resources object
     * whose configuration locale is lang. It then restores the saved locale on the context's
     * resources.
     */
    public String[] getResStrArrayLang(Context ctx, int resid,String lang) {
        Resources res = ctx.getResources();

        Configuration originalConf = res.getConfiguration();
        Locale orignalLang = originalConf.locale;

        Configuration conf = ctx.getResources().getConfiguration();
        DisplayMetrics metrics = new DisplayMetrics();
        conf.locale = new Locale(lang);
        // The new DisplayMetrics is empty; only the locale matters for looking up strings.
        Resources resources = new Resources(ctx.getAssets(), metrics, conf);

        String[] msgtosend_array = resources.getStringArray(resid);

        // The locale is put back and reapplied because conf was taken from the same resources, so
        // the app's configuration is not left in lang.
        originalConf.locale = orignalLang;
        res.updateConfiguration(originalConf,null);

        return msgtosend_array;
    }

    /**
     * Prefers the user's saved template list under tmplmsgs99_ plus lang. If no list is saved, it
     * uses the bundled msgtosend_array in Japanese or English.
     */
    public String[] readToTmplateAnyway(String lang, Context ctx) {
        String[] tmplateInc ;

        if (chkPrefExists("tmplmsgs99_"+lang,ctx)){
            ArrayList<String> tmplist = getStringArrayPref(ctx,"tmplmsgs99_"+lang);
            tmplateInc = tmplist.toArray(new String[0]);
            Log.v("21july","---- 1 readToTmplateAnyway pref ---- "+lang);
        }else{
            String langx;
            // Only "JP" maps to Japanese resources; any other code, including "EN", loads English.
            if (lang.equals("JP")){ langx = "ja"; }else{ langx = "en"; }
            tmplateInc = getResStrArrayLang(ctx,  R.array.msgtosend_array, langx);
            Log.v("21july","---- 2  readToTmplateAnyway resource ---- "+lang);
        }
        return tmplateInc;
    }

    /**
     * Returns the stored voice-template language. On first use, it picks JP or EN from the device
     * locale and saves that choice, so later calls return the stored value even if the locale
     * changes.
     */
    public String getJPorEN(Context ctx) {
        String JPorEN = "JP";

        if (Utils.chkPrefExists("tmplvoicelang_JPEN", ctx)){
            JPorEN = Utils.getSharedPrefS("tmplvoicelang_JPEN", ctx);
        }else{
            // getDisplayLanguage names the language in the default locale's own language, so this
            // matches when the device default is Japanese.
            if(Locale.getDefault().getDisplayLanguage().equals("日本語")){
                Utils.putSharedPrefS("tmplvoicelang_JPEN","JP",ctx);
                JPorEN = "JP";
            }else {
                Utils.putSharedPrefS("tmplvoicelang_JPEN","EN",ctx);
                JPorEN = "EN";
            }
        }

        return JPorEN;
    }

    /**
     * Reports whether the key is present at all, even when its stored value is empty.
     */
    public static boolean chkPrefExists(String prefname, Context x){
        if (xprefs == null){
            xprefs = PreferenceManager.getDefaultSharedPreferences(x);
        }

        return xprefs.contains(prefname);
    }

    /**
     * Returns an empty string for a missing key, so callers cannot tell a missing key from a
     * stored empty value; use chkPrefExists for that.
     */
    public static String getSharedPrefS(String prefkey, Context x) {
        String p = "";
        if (xprefs == null){
            xprefs = PreferenceManager.getDefaultSharedPreferences(x);
        }

        if (xprefs.contains(prefkey)) {
            p = xprefs.getString(prefkey,"");
            return p;
        } else {
            return p;
        }
    }

    /**
     * commit writes synchronously, so a value saved here is visible to an immediate read on any
     * thread.
     */
    public static void putSharedPrefS(String prefkey, String pval, Context x) {
        if (xprefs == null){
            xprefs = PreferenceManager.getDefaultSharedPreferences(x);
        }

        SharedPreferences.Editor edt = xprefs.edit();
        edt.putString(prefkey,pval);
        edt.commit();
    }

    /**
     * Stores the list as one JSON array string. apply writes asynchronously, unlike
     * putSharedPrefS.
     */
    public void putStringArrayPref(Context x, String key, ArrayList<String> values) {
        if (xprefs == null){
            xprefs = PreferenceManager.getDefaultSharedPreferences(x);
        }

        SharedPreferences.Editor edt = xprefs.edit();
        JSONArray a = new JSONArray();
        for (int i = 0; i < values.size(); i++) {
            a.put(values.get(i));
        }
        if (!values.isEmpty()) {
            edt.putString(key, a.toString());
        } else {
            // Putting null through the editor removes the key, so saving an empty list makes
            // chkPrefExists false and readToTmplateAnyway falls back to resources.
            edt.putString(key, null);
        }
        edt.apply();
    }

    /**
     * Decodes the JSON array written by putStringArrayPref. A missing key gives an empty list;
     * JSON that fails to parse is printed and also gives an empty list, since the parse error
     * happens before any element is added.
     */
    public ArrayList<String> getStringArrayPref(Context x, String key) {
        if (xprefs == null){
            xprefs = PreferenceManager.getDefaultSharedPreferences(x);
        }

        String json = xprefs.getString(key, null);
        ArrayList<String> urls = new ArrayList<String>();
        if (json != null) {
            try {
                JSONArray a = new JSONArray(json);
                for (int i = 0; i < a.length(); i++) {
                    String url = a.optString(i);
                    urls.add(url);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return urls;
    }

    /**
     * True only for a non-empty string made entirely of ASCII letters, digits and underscores; the
     * anchors make find require a whole-string match.
     */
    public static boolean checkalpha(String s) {
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9_]+$");
        Matcher matcher = pattern.matcher(s);
        return matcher.find();
    }

 /**
  * td of 0 gives a short toast and any other value a long one; the toast sits at the top, 100
  * pixels down.
  */
 public void toastCenter(Context cx, String name, int td) {
        Toast toast;
        if (td == 0) {
            toast = Toast.makeText(cx, name, Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(cx, name, Toast.LENGTH_LONG);
        }
        toast.setGravity(Gravity.TOP, 0, 100);
        toast.show();
    }

    /**
     * Asks the server for the file names under subDirX and keeps those that fit the requested kind
     * in mPeers. If any are found, it opens DownloadFileDiagFragment2 with them. mPeers is filled
     * on the worker thread and read afterwards on the main thread.
     */
    public void getFileList(final String TRKorFPorMYGPS, final String subDirX,
                            final Context _Context, final AppCompatActivity apCompAct,
                            final FragmentActivity frgAct, final File IRPATH, final List<String> mPeers) {

        yLog(false,"20Dec31","***** xxx111 filelist on a server",subDirX,TRKorFPorMYGPS);
        // Bound to the main looper so the dialog and toasts run on the UI thread after the
        // background request ends.
        final Handler handler = new Handler(Looper.getMainLooper());

        final String fileListUrl = "http://www.trackserver.example/filelistingExtend2.php";

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                boolean listed = false;

                try {
                    yLog(true,"20Dec31","** Filelist on a server : ",subDirX);
                    urlConnection = (HttpURLConnection) new URL(fileListUrl).openConnection();
                    // Only the connect timeout is set to 5 seconds; reading the response uses the
                    // connection's default read timeout.
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);

                    final DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
                    // The single form field myfilelist carries the URL-encoded subdirectory name.
                    dos.writeBytes("myfilelist="+urEncodex(subDirX));
                    dos.flush();

                    int responseCode = urlConnection.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream responseStream = urlConnection.getInputStream();
                        InputStreamReader isr = new InputStreamReader(responseStream, "UTF-8");
                        BufferedReader br = new BufferedReader(isr);
                        String response_line;
                        int cnt = 0;
                        // mPeers is cleared only after an HTTP 200, so on failure it keeps
                        // whatever the caller passed in.
                        mPeers.clear();
                        while ((response_line = br.readLine()) != null) {
                            // Each line is URL-decoded before matching, so encoded names are
                            // tested in their readable form.
                            response_line = URLDecoder.decode(response_line,"UTF-8");

                            // By default, names ending in _trc or _trcX are kept. "downloadFP"
                            // keeps names starting with POINT_, and "DL_myGPS" keeps names
                            // containing myGPS followed later by zip. For example, boat_trc is
                            // kept by default but not for downloadFP.
                            String mypatt = "^.*_trc$|^.*_trcX$";
                            if (TRKorFPorMYGPS.equals("downloadFP")) mypatt = "^POINT_.*$";
                            if (TRKorFPorMYGPS.equals("DL_myGPS")) mypatt = "^.*myGPS.*zip.*$";
                            // A line must also contain at least one letter, so lines of only
                            // digits or punctuation are dropped.
                            if(response_line.matches("^.*[a-zA-Z].*$") && response_line.matches(mypatt))
                               mPeers.add(response_line);
                            yLog(true,"In Utils",""+(++cnt)+";"+response_line+";","" + mPeers.size());
                        }
                        listed = true;
                    } else {
                        // A non-200 reply leaves listed false, which later shows the
                        // network-unavailable toast.
                        urlConnection.getErrorStream();
                    }
                } catch (SocketTimeoutException ste) {
                    ste.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
                // Copied into a final local so the posted Runnable can read it.
                final boolean failed = !listed;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                            // There are three outcomes: names were found, so the dialog opens; the
                            // request failed, so the network toast shows; or the request succeeded
                            // with no matching names, so the "no points" toast shows.
                            if (!failed && mPeers.size() > 0) {
                                yLog(true," In Utils Calling DownloadFileDiagFragment2 to dowonload trk or myGPS.zip");
                                FragmentManager fm;
                                // apCompAct takes priority when it is non-null; otherwise frgAct
                                // must be non-null to supply the fragment manager.
                                if (apCompAct != null ) {
                                    fm = apCompAct.getSupportFragmentManager();
                                }else{
                                    fm = frgAct.getSupportFragmentManager();
                                }
                                DownloadFileDiagFragment2.newInstance(mPeers,subDirX,TRKorFPorMYGPS,IRPATH)
                                        .show(fm,null
                                        );
                            } else if (failed) {
                                Toast.makeText(_Context, _Context.getString(R.string.netnotavail), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(_Context, "-- No TRK and FishPoint ポイントなし --", Toast.LENGTH_SHORT).show();
                            }
                    }
                });
            }
        });
        // Only stops new tasks; the queued request still runs to completion.
        executor.shutdown();
    }

    /**
     * mkdir creates only the last directory level, and its result is not checked; the same File is
     * returned either way.
     */
    public File mkIRPATHx(File IRPATH){
        if (!IRPATH.exists()) { IRPATH.mkdir(); }
        return IRPATH;
    }

    /**
     * Returns a device name kept in myGPS/DeviceName.txt under the app's external files directory.
     * The name is created once and then reused, and each call also saves it in the devicename
     * preference.
     */
    public String mDeviceName(Context cntx){
        File IRPATH = new File(cntx.getExternalFilesDir(null), "/myGPS");
        IRPATH = mkIRPATHx(IRPATH);
        File mDevicefile = new File(IRPATH+"/DeviceName.txt");
        String mDeviceX = "noname";

        if (!mDevicefile.exists()) {
            try {

                // Math.random()*99+1 lies between 1 and just under 100, so the cast gives 1 to 99,
                // and %02d pads it, e.g. 7 becomes "07".
                String a = String.format("%02d", (int)(Math.random()*99+1));
                mDeviceX = Build.MODEL.replaceAll(" ","") + a;
                // Spaces are removed first, then any other non-alphanumeric character becomes "_":
                // model "Ab Cd-1" with suffix "07" gives "AbCd_107".
                mDeviceX = mDeviceX.replaceAll("[^a-zA-Z0-9]","_");
                yLog(true,"yomay17","======== In utils mDevicefile not exist!! created and writing =============> "+mDeviceX);
                FileOutputStream fos = new FileOutputStream(mDevicefile);
                OutputStreamWriter osw = new OutputStreamWriter(fos);
                osw.append(mDeviceX);
                osw.close();
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.v("Exception", "Device file write failed: " + e.toString());
            }
        }else{
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(mDevicefile));
                String line;
                // Lines are joined with no separator, so a multi-line file reads as one string.
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
                mDeviceX = text.toString();
                yLog(true,"======== In utils mDevicefile Exist!! Just read it as =============> "+mDeviceX);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    // The name is saved even if the file write failed, in which case the next call creates a new
    // random name. A failed read leaves "noname".
    putSharedPrefS("devicename", mDeviceX, cntx);

    yLog(true,"In Utils mDevice returned = ",mDeviceX);
    return mDeviceX;
    }


    /**
     * Reads a serialized HashMap from the app's private data directory. A missing file, an I/O
     * error or an unknown class all return the empty map created below.
     */
    public HashMap<String, String> readFrom(Context ctx, String filename) {
        // Reading from a file
        File directory = ctx.getDir("data", Context.MODE_PRIVATE);

        HashMap<String, String> hm_temp = new HashMap<String, String>();

        File file = new File(directory, filename);
        // The empty map is returned without creating the file.
        if (!file.exists()) return hm_temp;

        try (FileInputStream fis = new FileInputStream(file)) {

            ObjectInputStream is = new ObjectInputStream(fis);
            hm_temp = (HashMap<String, String>) is.readObject();
            is.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // readObject can return null if null was serialized, so the map may be null here and is
        // returned as null.
        if (hm_temp != null) {
            for (String name : hm_temp.keySet()) {
                Log.v("mar13", file + " *** " + hm_temp.get(name));
            }
        }

        return hm_temp;
    }

    /**
     * Replaces the file with the serialized map. Failures are only printed, so the caller is not
     * told when the save did not happen.
     */
    public void writeto(Context ctx, HashMap<String, String> map, String fname) {
        File directory = ctx.getDir("data", Context.MODE_PRIVATE);
        //create a file
        File file = new File(directory, fname);

        //Saving in a file
        try {
            ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(file));
            os.writeObject(map);
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * The result uses the codes listed below; a network with some other transport also gives 0.
     */
    public int getConnectionType(Context ctx) {
    /*---- Connection Type
     * // No Connection 0
     * // 3G 1
     * // WiFI 2
     * // VPN 3
     */
        ConnectivityManager cManager = (ConnectivityManager) ctx.getSystemService
                (Context.CONNECTIVITY_SERVICE);

        Network network = null;
        NetworkInfo info = null;

        // From Android M on, capabilities of the active Network are used; older versions use the
        // deprecated NetworkInfo type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (cManager == null) return 0;

            network = cManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = cManager.getNetworkCapabilities(network);

            if (networkCapabilities == null) return 0;

            // The order of the checks decides mixed cases: a VPN running over Wi-Fi reports both
            // transports and returns 2, not 3.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                return 2;
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                return 1;
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                return 3;
        }else{
            if(cManager == null) return 0;

            info = cManager.getActiveNetworkInfo();

            if (info == null) return 0;

            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return 2;
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return 1;
            }
            if (info.getType() == ConnectivityManager.TYPE_VPN) {
                return 3;
            }
        }
        // Reached when the active network's transport or type is none of the three checked, or
        // when an M-or-later check matched nothing.
        return 0;
    }

    /**
     * Copies src to dst with a 1024-byte buffer, overwriting dst. Both streams are closed in
     * nested finally blocks even when a read or write throws, and the exception still reaches the
     * caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // The loop ends when read returns -1 at end of file.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Logs only when b is true, so callers switch single calls on and off with the flag.
     */
    public static void yLog(boolean b, String ... msg){
        if (b) yLogv(msg);
    }

    /**
     * Joins the parts with a leading space each: ("a","b") logs "##  a b". The tag is YMNOW(), so
     * all entries in one month share a tag.
     */
    public static void yLogv(String ... msg){
    String msg2 = "";
        for (String c:msg) {
            msg2 += " "+c;
        }
        Log.v(YMNOW(),"## "+msg2);
    }
}
