/*
 * Runs a foreground service that takes GPS fixes, keeps them in static track state that activities
 * read, and shares the position with a group server. onStartCommand reads an actionType extra:
 * START registers MyLocationListener and posts the notification, STOP tears everything down,
 * CHANGE re-registers with a new distance@millis setting, and SuddenlyUpdate sends the latest fix
 * at once. Each accepted fix is recorded right away, or, when CheckIfSend allows, first checked
 * against the group credentials on a worker thread and POSTed by sendMyLocation2Server. The server
 * reply is parsed into othersPos, and the fix is recorded on the main thread afterwards. Worker
 * threads do the network I/O, while track and bounding-box updates run on the main looper.
 */
package garnerex.canvasdrawdemo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

/**
 * Much of the state is static so that other screens can read the track, bounds and other boats
 * without binding; onBind returns null, so the service is only driven through startService
 * intents.
 */
public class longService extends Service {
    /**
     * Because this is false, every yLogv call in the class prints nothing; calls that go through
     * Log or Utils.yLog directly are not affected.
     */
    final boolean mDEBUG = false;
    static volatile boolean _MapsActivityOn;
    static volatile boolean _MapsHelpOn;
    static String msgHistory="";
    /**
     * Set true when a server send starts and cleared by the main-thread callback after the POST
     * and a 500 ms pause; fixes that arrive in between are dropped, not queued.
     */
    static boolean aTaskBusyNow = false;  //StopLocationUpdateTime
    /**
     * Counts the fixes replaced in place by over10000data since the last appended point once the
     * track is large.
     */
    public static int over10000cnt = 0;
    static double lastxAcc=0;static double lastyAcc=0;
    static volatile int othersNum;
    static boolean sendingNow_ = true;
    /**
     * Notification id passed to startForeground.
     */
    private final int serviceID = 1201;
    /**
     * Set from outside this class for START to register updates, because onStartCommand only uses
     * it when it is already non-null; stopStuff clears it and changeGPSmode fetches it again from
     * the system.
     */
    public static LocationManager mLocationManager;
    Context contx;
    /**
     * Receives fixes from the GPS provider and decides for each one whether to drop it, record it
     * locally, or send it to the server first.
     */
    public class MyLocationListener implements LocationListener {
        /**
         * Widens the min/max latitude and longitude box; it relies on onLocationChanged having
         * seeded all four values from the first fix of an empty track.
         */
        public void getMinMax(double lati_,double longi_){
            if(lati_ < minLati)minLati=lati_;
            if(lati_ > maxLati)maxLati=lati_;
            if(longi_ < minLongi)minLongi=longi_;
            if(longi_ > maxLongi)maxLongi=longi_;
        }
        @Override public void onLocationChanged(final Location location) {
             // While gotoPager is set, the fix is ignored completely, so even
             // latest_mLati/latest_mLongi are left as they were.
             if(MainActivityGPS.gotoPager) return;
             if(aTaskBusyNow)return;
            final double mLati; final double mLongi;
            final double mBearing;
            mLati = location.getLatitude(); mLongi = location.getLongitude();
            mBearing = location.getBearing();
            mSpeed = location.getSpeed();
            // The latest values are stored before the distance filter, so a SuddenlyUpdate request
            // can still send a fix that was too close to the previous one to be recorded.
            latest_mLati=mLati;latest_mLongi=mLongi;latest_mBearing=mBearing;
            // With an empty track there is nothing to compare against, so this fix seeds the
            // bounding box and the last accepted point and skips the distance check.
            if(trackList.size()==0){
                minLati = mLati;maxLati = mLati;
                minLongi = mLongi;maxLongi = mLongi;
                _lastLati = mLati;          _lastLongi = mLongi;
            } else{
                // results is a shared static array and results[0] receives the distance in metres.
                // Because _lastLati/_lastLongi move only when a fix is accepted, small steps add
                // up: fixes 0.04 m apart drop the second one but accept the third, which is 0.08 m
                // from the last accepted point.
                Location.distanceBetween(_lastLati, _lastLongi, mLati, mLongi, results);
                if(results[0] < 0.06){  return; }
                else{ _lastLati = mLati; _lastLongi = mLongi;   }
                getMinMax(mLati, mLongi);
            }
            // Without a send, the fix is recorded and published now. With a send, recording waits
            // until sendMyLocation2Server's main-thread callback runs after the POST.
            if (!CheckIfSend()) {
                getLatiAndLongi(mLati, mLongi);
                updateTrackToMain(mLati,mLongi,mBearing);
                return;
            }
            // The handler targets the main looper so that the toast and the later track updates
            // run on the UI thread, while the credential request runs on a new single-thread
            // executor.
            Handler handler = new Handler(Looper.getMainLooper());
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.v("20sep","***** Replace executor 8");
                    String groupname_ = getSharedPrefS("marinaid");
                    String password_ = getSharedPrefS("yourname");
                    // Only the exact reply case1:FolderOK:PasswdOK lets the fix be sent. Any other
                    // text, including a failed request, shows a toast and leaves this fix
                    // unrecorded. CheckIfSend has already moved lastTimex_ forward, so the next
                    // attempt waits a full interval.
                    final String fromSQL_rc = Fragment1.sendMessageGrp("CHK,GROUP," + groupname_ + "," + password_, "https://track-server.example/phpTest.php");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fromSQL_rc.equals("case1:FolderOK:PasswdOK")) {
                                yLogv("sep14", "&&&&&&&&& async task called &&&&&&&&&& ");
                                sendMyLocation2Server("N",mLati,mLongi,mBearing);
                            } else {
                                yLogv("feb27", "&&&&&&& uid pwd are wrong or net is unavailable &&&&&&&");
                                toastCenter("GName/Pwd is wrong OR Net not avail\n"+groupname_);
                            }
                        }
                    });
                }
            });            //other thread
            // shutdown lets the one queued task finish and then lets the executor's thread end; a
            // new executor is made for each sending fix.
            executor.shutdown();
        }
        /**
         * Provider callbacks can arrive off the UI thread, so the toast is posted to the main
         * looper.
         */
        @Override  public void onProviderDisabled(String provider){
            new Handler(getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Gps Disabled", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
        @Override public void onProviderEnabled(String provider){
            new Handler(getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Gps Enabled", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
        /**
         * Only the two loss states are logged; AVAILABLE and any other status are ignored.
         */
        @Override  public void onStatusChanged(String s,
                                              int i,
                                              Bundle bundle){
            switch(i){
                case LocationProvider.OUT_OF_SERVICE: yLogv("Status","-- OUT_OF_SERVICE --");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE: yLogv("Status","-- TEMPORARILY_UNAVAILABLE --");
                    break;
            }
        }
        /**
         * Returns true only when a group name is stored and the network is up. The first
         * qualifying call after sendingFirstLocation is set always sends, and after that a send
         * needs strictly more than sendingInterval seconds since lastTimex_. With 900 and a last
         * send at second 1000, second 1900 gives false and 1901 gives true. lastTimex_ is updated
         * whenever it returns true.
         */
        public boolean CheckIfSend(){
            boolean ret=false;
            String gname_ = getSharedPrefS("marinaid");
            boolean netStat = isNetworkAvailable();
            yLogv("jun27", "+++++++  Check GROUP NETSTAUS ++++++ " + gname_ + " "+netStat);
            if( !gname_.equals("")  && netStat ) {
                timex_ = System.currentTimeMillis() / 1000;
                timexInterval_ = timex_ - lastTimex_;
                yLogv("feb27", "%%%% 11 check time criteria? " +sendingInterval+" < "+timexInterval_+" " +sendingFirstLocation);
                if(sendingFirstLocation) {
                    sendingFirstLocation = false;
                    lastTimex_ = timex_;
                    ret = true;
                    yLogv("feb27", "###### 22 sending FirstLocation ########  2 time = " + lastTimex_);
                }
                else if (timexInterval_ > sendingInterval) {
                    lastTimex_=timex_;
                    yLogv("feb27", "###### 33 sending ########  3 time = " + sendingInterval+" <<< "+timexInterval_);
                    ret = true;
                }else{
                    yLogv("feb27", "###### 44 NOT sending ########  4 time = " + timexInterval_);
                }
            }
            return ret;
        }
    }
    /**
     * True between a START that reached the foreground step and the next stopStuff.
     */
    public static boolean isStarted(){
        return gStarted;
    }
     /**
      * A null intent, which START_STICKY restarts can deliver, and a missing extras bundle are
      * both answered with a toast and no other action. Otherwise the extras are expected to carry
      * an actionType string.
      */
     @Override public int onStartCommand(Intent intent_, int flags, int startId){
        chattingByShortCut = false;
         if(intent_ == null){ toastCenter(getResources().getString(R.string.crashservice));return START_STICKY;}
         if(intent_.getExtras() == null){ toastCenter(getResources().getString(R.string.crashservice));return START_STICKY;}
         if(intent_.getStringExtra("actionType").equals("START")){
            mDevice_ = intent_.getStringExtra("deviceName");
            String msecMeter_ = intent_.getStringExtra("msecMeter");
            Utils.yLog(false, "gpsstart","----  longService now ---",mDevice_,msecMeter_," ----");
             // msecMeter has the form distance@millis. Removing everything from the first @ leaves
             // the distance, and the greedy ^.*@ removes up to the last @, leaving the interval:
             // "10@5000" gives 10 m and 5000 ms. There is no digit check here as there is in
             // changeGPSmode, so both parts must parse as integers.
             String distanceL_ = msecMeter_.replaceAll("@.*$", "");
            String interval_;
            interval_ = msecMeter_.replaceAll("^.*@", "");
             int intMilliSec = Integer.parseInt(interval_);  //ミリ秒
             int intDistanceL = Integer.parseInt(distanceL_);//メートル
            // An existing listener is reused, so a repeated START does not leave a second listener
            // registered.
            if(mlistener==null) mlistener = new MyLocationListener();
            if(mLocationManager != null){
                Utils.yLog(true, "gpsstart","  >>> onStartCommand : Kicked requestlocationUpdate "+intMilliSec+" "+intDistanceL+" <<<");
                try {
                    // A missing location permission raises SecurityException, which is caught
                    // here; the mode is still published by _gpsmodenow afterwards.
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intMilliSec, intDistanceL, mlistener);
                }catch(SecurityException e){
                    e.getStackTrace();
                }
                _gpsmodenow(msecMeter_);
            }else{
                yLogv("yo2","  >>> onStartCommand2 : Not Kicked requestlocationUpdate "+intMilliSec+" "+intDistanceL+" <<<");
            }
            gStarted = true;
            // Tapping the notification opens MainActivityGPS.
            final PendingIntent pi = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivityGPS.class), 0);
            final Notification n;
            // The builder's channel id has to match the channel created below, which Android 8.0
            // and later need before the notification can be shown.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "my_channel_id_01");
            n =  builder.setContentTitle("TAP me and MAP appears")
                    .setContentText("GPS running")
                    .setContentIntent(pi).setSmallIcon(R.drawable.ic_stat_name).build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //8.0- NotificationChannelが必要
                String CHANNEL_ID = "my_channel_id_01";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        "my_channel_id_01",
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("fix no icon");
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            }
            // Putting the service in the foreground with serviceID keeps location updates running
            // while the app is in the background.
            startForeground(serviceID, n);
        }else if(intent_.getStringExtra("actionType").equals("STOP")){

            // STOP marks chattingByShortCut true, while every other command resets it to false at
            // the top; lmNull_ is only passed on for logging.
            chattingByShortCut = true;
            Utils.yLog(true, "onStop", "chattingByShortCutChat "+chattingByShortCut);
            String lmNull_ = intent_.getStringExtra("lmNull_");
            stopStuff(lmNull_);

        }else if(intent_.getStringExtra("actionType").equals("CHANGE")){
            String msecMeter_ = intent_.getStringExtra("msecMeter");
            yLogv("yo2","---------- "+" longService Change  ---------- "+msecMeter_);
            changeGPSmode(msecMeter_);// change gps
        }else if(intent_.getStringExtra("actionType").equals("SuddenlyUpdate")) {
            yLogv("20jan09h","CALL Suddenly Update !!");
            // Runs on a worker thread. prevSentLat/prevSentLong and latest_ both start at
            // -99999.0, so before any fix, or when the fix is unchanged since the last sudden
            // send, the values compare equal. In that case negative coordinates are sent instead,
            // which the callback keeps out of the track and out of the local broadcast because
            // they are not above -180.1.
            Handler handler = new Handler(Looper.getMainLooper());
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.v("20sep", "***** Replace executor 9");
                    if(prevSentLat.equals(latest_mLati) && prevSentLong.equals(latest_mLongi)){
                        sendMyLocation2Server("SUDDEN",-999989,-99997,-99995);
                        yLogv("jun20", "------> SUDDEN -9999 No GPS data yet <------- " + latest_mLati);
                    }else{
                        sendMyLocation2Server("SUDDEN",latest_mLati,latest_mLongi,latest_mBearing);
                        yLogv("jun20", "------> SUDDEN GPS data's already arrived <------ " + latest_mLati+" "+latest_mLongi);
                    }
                    prevSentLat = latest_mLati;
                    prevSentLong = latest_mLongi;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            });
        }else{
            // Any other actionType is only logged; the service keeps running.
            yLogv("yo11","---------- "+" xxxxxxxx else xxxxxxxxx "+" ---------- ");
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly with
        // the null intent handled above.
        return START_STICKY;
    }
    /**
     * Unregisters the listener, drops both references, and leaves the foreground and stops the
     * service only if START had set gStarted. A later START needs mLocationManager to be set again
     * from outside, because onStartCommand does not obtain it.
     */
    void stopStuff(String lmNull_){
        yLogv("yoService","--- Stop stuff -- ");
        if(mLocationManager != null){
            if(mlistener != null) mLocationManager.removeUpdates(mlistener);
            mLocationManager = null;
            yLogv("yogps",">>1 stopped location manager "+lmNull_);
        }
        if(mlistener != null){
            mlistener = null;
            yLogv("yogps",">>2 stopped listener");
        }
        if(gStarted) {
            stopForeground(true);
            stopSelf();
            gStarted = false;
            yLogv("yogps",">>3 stopped foreground & service");
        }



    }
    /**
     * Accepts only strings made of ASCII digits, so signs, spaces and decimals fail; the pattern
     * also matches an empty string.
     */
    boolean checkGPS_int(String str1_){
        boolean val = false;
        val = str1_.matches("^[0-9]*$");
        yLogv("apr27","==============> "+val+" "+str1_);
        return val;
    }
    /**
     * Switching from "10@5000" to "0@1000" toasts "GPS CHANGE : 10@5000 => 0@1000" and parses 0 m
     * and 1000 ms. The same mode as GpsModeNow only toasts, and a part that is not digits returns
     * with no change. When mLocationManager is null nothing is re-registered and GpsModeNow stays
     * the same.
     */
    void changeGPSmode(String msecMeter_){
        yLogv("yo","LongService --- Change Setting new <- prev : "+msecMeter_+" <- "+GpsModeNow);
        if(msecMeter_.equals(GpsModeNow)){
            toastCenter("GPS : "+msecMeter_);
            return;
        }
        String modeinfo_ = GpsModeNow+" => "+msecMeter_;
        toastCenter("GPS CHANGE : "+modeinfo_);
        String str1 = msecMeter_.replaceAll("@.*$", "");
        String str2 = msecMeter_.replaceAll("^.*@", "");
        if(!checkGPS_int(str1) || !checkGPS_int(str2)){
            toastCenter("GPS Param Wrong, No Change : "+str1+" "+str2);
            return;
        }
        final int intMilliSec = Integer.parseInt(str2);  //ミリ秒
        final int intDistanceL = Integer.parseInt(str1);//メートル
        if(mLocationManager != null){
            if(mlistener != null){
                mLocationManager.removeUpdates(mlistener);
                mLocationManager = null;
                mlistener = null;
                yLogv("yoGPS","------>>1 mLocationmanager stopped <-------");
            }
            // After the old listener is removed, the worker waits 2 s, and then the main thread
            // builds a new listener and manager and registers them; no fixes are delivered during
            // that gap.
            Handler handler = new Handler(Looper.getMainLooper());
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.v("20sep", "***** Replace executor 10");
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mlistener = new MyLocationListener();
                            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            try {
                                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intMilliSec, intDistanceL, mlistener);
                            } catch (SecurityException e) {
                                e.getStackTrace();
                            }
                            _gpsmodenow(msecMeter_);
                            yLogv("yoGPS", ">>1 longSercice restart location manager " + msecMeter_);
                        }
                    });
                }
            });
        }
    }
    /**
     * Records the mode string, which the CHANGE path compares against, and posts it on EventBus
     * with the fixed array {999.9, 999.9, 999.9} in place of a fix.
     */
    void _gpsmodenow(String msecMeter_){
        GpsModeNow = msecMeter_;
        double[] myloc = {999.9, 999.9, 999.9};
        MessageEvent messageEvent = new MessageEvent(myloc, GpsModeNow);// gpsのモードを通知する
        EventBus.getDefault().post(messageEvent);
    }
    public boolean isNetworkAvailable() {   return Utils.isNetworkAvailable(getApplication());    }
    void yLogv(String str1 , String str2){
        if(mDEBUG) Log.v(str1,str2);
    }
    /**
     * Used outside the shortest-interval mode. Below MainActivityGPS.bigData_ points every fix is
     * appended. Above it, the last point at dataIndex_ is overwritten until the counter passes
     * _bigEvery, and then one fix is appended and the counter resets. With _bigEvery 3, four fixes
     * overwrite and the fifth appends, one new point per _bigEvery+2 fixes.
     */
    public boolean over10000data(double lati,double longi,int dataIndex_){
        yLogv("yomay30 1","=============1  "+intLeng_+"  "+over10000cnt);
        if(intLeng_ < MainActivityGPS.bigData_ ){ return true; }
        else if( over10000cnt > MainActivityGPS._bigEvery ){
            over10000cnt=0;
            yLogv("yomay30 2","=============2  "+over10000cnt);
            return true;
        }
        else{
            over10000cnt += 1;
            trackList.get(dataIndex_).x_ = longi;
            trackList.get(dataIndex_).y_ = lati;
            yLogv("yomay30 3","=============3  "+over10000cnt);
            return false;
        }
    }
    static int _dataIndex = 0;
    static volatile int oneSecCnt =0;
   /**
    * Decides whether getLatiAndLongi appends a point. It assumes trackList keys run from 0 to
    * size-1, so intLeng_-1 is the newest key.
    */
   public boolean yo_save1perN(double lati,double longi){
       _dataIndex = intLeng_ - 1;
       // In the mode matching MainActivityGPS.shortest_interval, the first fix is kept and
       // afterwards only counts where oneSecCnt % EVERY_ equals saveItem_. If EVERY_ were 5 and
       // saveItem_ 0, counts 1, 5, 10 and 15 would append. Leaving that mode resets the count, so
       // coming back keeps its first fix again.
       if(GpsModeNow.matches(MainActivityGPS.shortest_interval)){
           oneSecCnt += 1;
           yLogv("apr14","<<<<<<<<<<====== GPS ONE SEC cnt ====> "+oneSecCnt+" "+intLeng_);
           if(oneSecCnt == 1){
               return true;
           }
           else if(oneSecCnt%MainActivityGPS.EVERY_ == MainActivityGPS.saveItem_){
               return true;
           }
           else{
               // not saved: overwrite the last point instead
               trackList.get(_dataIndex).x_ = longi;
               trackList.get(_dataIndex).y_ = lati;
               return false;
           }
       }else{
           oneSecCnt = 0;
           return over10000data(lati, longi,_dataIndex);
       }

  }

    /**
     * Widens the all-time extent (the ...A bounds), recomputes the visible window and its size in
     * metres, and then appends or overwrites a track point. intLeng_ is read before the append, so
     * the distance sums below start once the track already held at least two points.
     */
    public void getLatiAndLongi(double mLati,double mLongi){
        if(xMinA > mLongi)xMinA = mLongi;
        if(xMaxA < mLongi)xMaxA = mLongi;
        if(yMinA > mLati)yMinA = mLati;
        if(yMaxA < mLati)yMaxA = mLati;
        resetMaxMin4NewScreen(mLati, mLongi);
        reset_xwidthM();
        intLeng_ = trackList.size();
        // When GPSData is false, this fix is not stored but sets the flag, so the next fix is.
        if(GPSData){
             if(yo_save1perN(mLati, mLongi)){
                TrackPoint data = new TrackPoint();
                data.x_ = mLongi;
                data.y_ = mLati;
                trackList.put(myPoints++, data);
             }
        }else{
            GPSData = true;
        }
        if (intLeng_ > 1) {
            // mStraightDist is measured from the track's first point. accumTotal adds the step
            // from the previous call's coordinates, including fixes that only overwrote a point,
            // and the int cast drops the fraction, so steps of 0.9 m add nothing.
            Location.distanceBetween(trackList.get(0).y_, trackList.get(0).x_, mLati, mLongi, results);
            mStraightDist = results[0];
            Location.distanceBetween(lastyAcc, lastxAcc, mLati, mLongi, results);
            accumTotal += (int) results[0];
            yLogv("nov07", "=======********** " + results[0] + " *********=========");
        } else {   mStraightDist = 0; }
        lastxAcc = mLongi; lastyAcc = mLati;
    }
    /**
     * Last coordinates sent by SuddenlyUpdate; the start value equals the initial latest_ values,
     * so a sudden send before any fix is recognised as having no data.
     */
    Double prevSentLat=-99999.0;Double prevSentLong=prevSentLat;//Sudden用
    /**
     * Raw entries parsed from the newest server reply, before reversal and de-duplication into
     * othersPos.
     */
    static volatile ArrayList<boatP> othersPosLocal = new ArrayList<boatP>();
    /**
     * Builds the CSV group,mgps_device,MMddHHmm,longitude,latitude,icon,name, with NoName and
     * icon6 used when the prefs are empty, URL-encodes it and POSTs it on a worker thread. After a
     * 500 ms pause the main thread clears aTaskBusyNow, records the fix only when the latitude is
     * above -180.1, publishes it and toasts the send count.
     */
    public void sendMyLocation2Server(String why, double mLati,double mLongi,double mBearing){
        aTaskBusyNow = true;
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.v("20sep", "***** Replace executor 11");
                String strUrl = "http://track-server.example/receiveData.php?"+timex_;
                String name_ = getSharedPrefS("nameonmap");
                certifiedGNAME = getSharedPrefS("marinaid");
                String icon_ = getSharedPrefS("myicon");
                if(name_.equals("")) name_ = "NoName";
                if(icon_.equals("")) icon_ = "icon6";
                String source_=certifiedGNAME + ",mgps_" + MainActivityGPS._mDevice + "," + getNowDate() + "," + mLongi + "," + mLati+","+icon_+","+name_;
                yLogv("jun20", "-- Sent a server track data -- "+source_);
                try {
                    source_ = URLEncoder.encode(source_, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sendMessage2(source_,strUrl);
                sentTimer += 1;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        aTaskBusyNow = false;
                        yLogv("jun20lng","+++ *** +++ "+mLati+" "+mLongi);
                        if(mLati>-180.1)getLatiAndLongi(mLati,mLongi);
                        updateTrackToMain(mLati,mLongi,mBearing);
                            toastCenter(why+"Sent Lati/Longi : Receive others "+sentTimer);
                    }
                });
            }
        });
        executor.shutdown();
    }
    /**
     * synchronized lets only one POST run at a time on this service. Both lists are cleared first,
     * so a failed request, a non-200 reply or an exception leaves othersPos empty.
     */
    public synchronized void sendMessage2(String msg_, String strUrl) {
        othersPosLocal.clear();
        othersPos.clear();
        yLogv("aug07","**** Sending Location "+msg_);
        HttpURLConnection httpConn = null;
        try {
            URL urlConn = new URL(strUrl);
            httpConn = (HttpURLConnection) urlConn.openConnection();
            httpConn.setRequestMethod("POST"); //POST!
            httpConn.setConnectTimeout(12000);
            httpConn.setReadTimeout(12000);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            DataOutputStream os = new DataOutputStream(httpConn.getOutputStream());
            // writeBytes keeps only the low byte of each char, which is enough because the payload
            // was URL-encoded to ASCII beforehand.
            os.writeBytes("mydata=" + msg_);
            os.flush();
            os.close();
            int resCode = httpConn.getResponseCode();
            BufferedReader reader = null;
            if (resCode == HttpURLConnection.HTTP_OK) {
                InputStream in_ = httpConn.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in_));
                StringBuffer response = new StringBuffer();
                String line;
                int tLoopCNT = 0;
                // Each reply line is parsed on its own as it is read; the joined response buffer
                // is built but not read afterwards.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                    Utils.yLog(false,"21Jan26","%%% Server resp %%% "+line);
                    createNewP(tLoopCNT,line);
                    tLoopCNT++;
                }
                // Reversing before de-duplication keeps the later line of a run: replies A(t1),
                // A(t2), B become B, A(t2), A(t1) and end up as B, A(t2).
                Collections.reverse(othersPosLocal);
                sortRemoveDuplicated("reverse");
                // othersNum is updated only after a 200 reply.
                othersNum = othersPos.size();//tabpage

                reader.close();  reader = null;
                in_.close(); in_ = null;
                yLogv("aug09", "Loop Done\n\n");
            } else {
                InputStream errStream = httpConn.getErrorStream();
            }
        } catch (SocketTimeoutException et) {
            et.printStackTrace();
        } catch (MalformedURLException me) {
            me.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        } finally {    yLogv("yo41XX", "== finnaly ==");
            if (httpConn != null) {
                httpConn.disconnect(); httpConn = null;
            }
            yLogv("yoyo", "== connection disconnected ==");
        }
        yLogv("yo5XX", "== Return == ");
    }
    /**
     * Appends to othersPos, which sendMessage2 has just cleared, and drops only an entry whose
     * name matches the previous kept name; a repeat further down the list is kept.
     */
    public  void sortRemoveDuplicated(String why){
        Utils.yLog(false,"21Jan26x ********** ",why);
        // The starting value counts as the previous name, so an entry at the head of the list with
        // exactly that name is not added.
        String lastName = "Hanako";
        // consecutive entries with the same name are added only once; "noname" is always added
        for(int i = 0 ; othersPosLocal.size() > i ; i++){
            // "noname" entries are all added and do not change lastName, so A, noname, A keeps A
            // and noname and skips the second A.
            if(othersPosLocal.get(i).nameNotime_.equals("noname")){
                Utils.yLog(false,"21Jan26x ::: Added "+i,othersPosLocal.get(i).nameNotime_);
                othersPos.add(othersPosLocal.get(i));
            }else{
                if(othersPosLocal.get(i).nameNotime_.equals(lastName)){
                    Utils.yLog(false,"21Jan26x ::: Not added "+i,othersPosLocal.get(i).nameNotime_);
                }else{
                    lastName = othersPosLocal.get(i).nameNotime_;
                    Utils.yLog(false,"21Jan26x ::: Added "+i,othersPosLocal.get(i).nameNotime_);
                    othersPos.add(othersPosLocal.get(i));
                }
            }
        }
        for(boatP info : othersPos){
            Utils.yLog(false,"21jan26x finally =  ",info.nameNotime_,info.time_);
        }
    }
    public void sortOthers(){
    }
    /**
     * The reply ends with a line containing 1234END4321, which is skipped here.
     */
    void createNewP(int tLoopCNT, String line){
        if(line.matches("^.*1234END4321.*$")){ yLogv("yo33"," return     "+line); return; }
        // comma-separated: first field skipped, then group, time, x, y, icon, name
        line = line.replaceAll("^(.+?),","");
        String group_ = line.replaceAll(",.+$","");
        line = line.replaceAll("^(.+?),","");
        yLogv("may23","*** "+line);
        String time_ = line.replaceAll(",.+$","");
        line = line.replaceAll("^(.+?),","");
        String lati_ = line.replaceAll(",.+$","");
        line = line.replaceAll("^(.+?),","");
        String longi_ = line.replaceAll(",.+$","");
        line = line.replaceAll("^(.+?),","");
        String icon_ = line.replaceAll(",.+$","");
        line = line.replaceAll("^(.+?),","");
        String name_ = line.replaceAll(",.+$","");
        boatP p1otherPos = new boatP();
        Utils.yLog(false,"21Jan26x",icon_,name_);
        // An icon field without "icon" in it falls back to icon6.
        if(!icon_.contains("icon")){
            icon_="icon6";
        }
        // Names longer than six characters become "noname", which sortRemoveDuplicated never
        // drops.
        if(name_.length() > 6){
            name_="noname";
        }
        Utils.yLog(false,"21Jan26y",icon_,name_);
        try {
            // The icon number is the field without "icon", and 0 maps to 6; a bare "icon" leaves
            // an empty string, which fails to parse.
            int num_ = Integer.parseInt(icon_.replace("icon",""));
            if(num_ == 0) num_ = 6;
            p1otherPos.iconid_ = num_;
            // The fourth field goes into x_ and the fifth into y_.
            p1otherPos.x_ = Double.parseDouble(lati_);
            p1otherPos.y_ = Double.parseDouble(longi_);
        } catch (NumberFormatException e) { return; }   // an empty or malformed line is skipped
        p1otherPos.nameNotime_ = name_;
        // The map label drops the first four characters of the time: time 12345678 and name abc
        // give "abc@5678". A time shorter than four characters is kept whole because the pattern
        // does not match.
        p1otherPos.name_ = name_+"@"+time_.replaceAll("^....","");
        p1otherPos.time_ = time_;

        othersPosLocal.add(p1otherPos);
        Utils.yLog(false,"21jan26x>>",p1otherPos.name_+" "+p1otherPos.iconid_+" "+icon_+" "+group_+" : "+time_+" : "+lati_+" : "+longi_+" "+name_);
        return;
    }
    public String getSharedPrefS(String key_){ return  Utils.getSharedPrefS(key_,getApplicationContext());
    }
    /**
     * Shows the toast centred and shifted 200 pixels down; every caller in this class reaches it
     * on the main thread.
     */
    public void toastCenter(String mess_){
        Toast mToast = Toast.makeText(this, mess_,Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER,0,200);
        mToast.show();
    }
    public void onCreate() {
        Log.i("", "onCreate");
        super.onCreate();
    }
    public void onDestroy() {
        Log.i("", "onDestroy");
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent){Log.v("", "onBind"); return null;}
    /**
     * Gives eight digits, month, day, hour and minute, in the device's default time zone, with no
     * year or seconds.
     */
    public String getNowDate(){
        final DateFormat df = new SimpleDateFormat("MMddHHmm");
        final Date date = new Date(System.currentTimeMillis());
        return  df.format(date);
    }
    /**
     * Read by getLatiAndLongi: when false, one fix is skipped before recording starts again.
     */
    static boolean GPSData = true;
    /**
     * A value of 1 makes the view show the whole extent; any other value shrinks the window by
     * that factor and centres it on the current fix.
     */
    static float myScale = (float)1;
    /**
     * The ...A bounds start at values no real longitude or latitude can pass, so the first fix
     * sets both min and max. The plain bounds are the visible window computed by
     * resetMaxMin4NewScreen.
     */
    static double xMinA=9999.0; static double xMin=9999.0;//上限と下限
    static double xMaxA=-9999.0; static double xMax=-9999.0;//上限と下限
    static double yMinA=99999.0; static double yMin=99999.0;//上限と下限
    static double yMaxA=-99999.0; static double yMax=-99999.0;//上限と下限
    private static boolean gStarted = false;
    /**
     * Bounding box of the accepted fixes, seeded from the first fix of an empty track and widened
     * only by fixes that pass the 0.06 m filter.
     */
    public            static double minLati = 0;  //------------Log----------------
    public             static double maxLati = 0;   //-------------Log----------------
    public             static double minLongi = 0; //-------------Log----------------
    public             static double maxLongi = 0; //-------------Log----------------
    /**
     * Keys come from myPoints++, and the overwrite paths assume they run from 0 without gaps, so
     * size-1 is the newest key.
     */
    public static HashMap<Integer, TrackPoint> trackList = new HashMap<Integer, TrackPoint>();
    static int intLeng_=0;
    /**
     * Initial values that the SuddenlyUpdate comparison and the -180.1 latitude check treat as
     * having no fix.
     */
    static double latest_mLongi = -99999.0;static double latest_mLati = -99999.0;static double latest_mBearing=-999929;
    static double _lastLati,_lastLongi;
    public static int myPoints = 0;
    static double mStraightDist;
    static int accumTotal=0;
    static double mSpeed;
    static boolean displayOldTrack = false;
    /**
     * Seconds since the epoch at the last CheckIfSend with a group and network; the same value is
     * added to the server URL's query.
     */
    long timex_;//seconds
    long timexInterval_;
    long lastTimex_=0;
    static boolean sendingFirstLocation=true;
    /**
     * Minimum gap between sends, in seconds, so 900 is 15 minutes.
     */
    static int sendingInterval = 900;
    public MyLocationListener mlistener=null;
    String mDevice_ ;//from onStart
    /**
     * Distance@millis string of the active GPS request, compared by changeGPSmode and shown to the
     * UI through EventBus.
     */
    public  static String GpsModeNow="";
    public longService(){
        contx = this.getBaseContext();
    }

    //resetMaxMin4NewScreen  Need "displayOldTrack"
    static void resetMaxMin4NewScreen(double lati,double longi){
        double xMinAccda;double xMaxAccda;
        double yMinAccda;double yMaxAccda;
        if(displayOldTrack){
            if(xMinA < Fragment1.xMinR)xMinAccda = xMinA;else xMinAccda = Fragment1.xMinR;
            if(xMaxA > Fragment1.xMaxR)xMaxAccda = xMaxA;else xMaxAccda = Fragment1.xMaxR;
            if(yMinA < Fragment1.yMinR)yMinAccda = yMinA;else yMinAccda = Fragment1.yMinR;
            if(yMaxA > Fragment1.yMaxR)yMaxAccda = yMaxA;else yMaxAccda = Fragment1.yMaxR;
        }else{
            xMinAccda = xMinA;xMaxAccda=xMaxA;
            yMinAccda=yMinA; yMaxAccda = yMaxA;
        }
        if( myScale != 1.0f){
            double widthX = ((xMaxAccda)/(myScale *2) - (xMinAccda)/(myScale *2));
            double widthY = ((yMaxAccda)/(myScale *2)- (yMinAccda)/(myScale *2));
            xMin = longi - widthX;
            xMax = longi + widthX;
            yMin =lati - widthY;
            yMax =lati + widthY;
        }else{
            xMin = xMinAccda;
            xMax = xMaxAccda;
            yMin = yMinAccda;
            yMax = yMaxAccda;
        }
    }
    static float[] results = new float[1];
    static float xwidthM;static float yheightM;
    /**
     * Converts the visible window to metres: width across at the middle latitude and height along
     * xMin. It overwrites the shared results array, so a caller has to read results[0] right after
     * its own distanceBetween.
     */
    static void reset_xwidthM(){
        Location.distanceBetween((yMin+yMax)/2,xMin,(yMin+yMax)/2,xMax,results);
        xwidthM = results[0];
        // Y むき
        Location.distanceBetween(yMin,xMin,yMax,xMin,results);
        yheightM=results[0];
    }
    /**
     * Does the same over the all-time extent instead of the visible window.
     */
    static void reset_xwidthM(String pocky){
            Location.distanceBetween((yMinA+yMaxA)/2,xMinA,(yMinA+yMaxA)/2,xMaxA,results);
            xwidthM = results[0];
            Location.distanceBetween(yMinA,xMinA,yMaxA,xMinA,results);
            yheightM=results[0];
    }
    /**
     * Counts completed send attempts and appears in the toast after each one.
     */
    static int sentTimer=0;
    static String certifiedGNAME;
    /**
     * Other boats' positions after reversal and de-duplication; othersNum holds its size.
     */
    static volatile ArrayList<boatP> othersPos = new ArrayList<boatP>();
    static int mCount=0;
    /**
     * Reset to false by every command and set true only by STOP.
     */
    static boolean chattingByShortCut = true;

    private void updateTrackToMain(double mLati,double mLongi,double mBearing) {
        double[] myloc = {mLati, mLongi, mBearing};
        MessageEvent messageEvent = new MessageEvent(myloc, "NOACK");
        EventBus.getDefault().post(messageEvent);
        if(mLati>-180.1) LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("LocationNow").putExtra("messageX", "LATILANGI:" + mLati + "@" + mLongi + "@@" + mBearing));
    }
}
