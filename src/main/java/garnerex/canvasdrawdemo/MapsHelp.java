/*
 * Shows a map screen that draws the user's recorded track, the current position and the markers of
 * other boats, and keeps the camera fitted around both the newest track point and the boat named
 * by the "WhoAssertHelp" extra. onCreate builds the icons, takes the track shared through
 * longService.trackList and requests the map, and onMapReady draws a thinned polyline with start,
 * track and now markers. While the activity is resumed, a local broadcast receiver on
 * "LocationNow" parses position messages. For each one it moves the current marker, redraws the
 * other boats and then refits the camera through calcBound. That order matters because the boat
 * redraw sets helpLatLng, which calcBound reads.
 */
package garnerex.canvasdrawdemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class MapsHelp extends FragmentActivity implements OnMapReadyCallback,
        GoogleMap.OnCameraMoveListener
{

    /**
     * Null until onMapReady runs; the receiver only handles position messages once it is set.
     */
    private GoogleMap mMap;
    String groupName = "";
    /**
     * Accumulates every drawn point; each live update adds one more point and draws a new polyline
     * from the whole list.
     */
    private PolylineOptions mLineOp;  //Polylineある線を引いた状態　全走路
    private BitmapDescriptor iconNow,iconStart,iconTrack,iconNowArrow;
    private BitmapDescriptor iblackstar;   //SanpShotのアイコン
    /**
     * Set once a start icon has been placed, either at track index 0 in onMapReady or at the first
     * live position in addCurrentPosition.
     */
    boolean FoundStartP = false;
    /**
     * Flipped on every addCurrentPosition, so successive polylines alternate between blue and
     * green.
     */
    public boolean mLineColor=false;
    /**
     * Compared with each other boat's name after the "mgps_" prefix and any "@" suffix are
     * stripped.
     */
    String iAssertHelp;
    Marker lastMarker=null;  //追加時に　削除するためにmarkerインスタンスを作っておく  (IconPoint用)
    /**
     * Markers drawn for othersXY2; all of them are removed and rebuilt on each setOtherBoatMark
     * call.
     */
    ArrayList<Marker> othersMark = new ArrayList<>();
    /**
     * Keeps the last non-empty copy of longService.othersPos, so boats stay drawn when the service
     * list is empty.
     */
    ArrayList<boatP> othersXY2  = new ArrayList<> ();  //追加された表示すべきマーク情報
    private BitmapDescriptor ihelp;
    TextView myMapInfo;
    final boolean mDEBUG = false;

    /**
     * Copies the visible region into myBound2, so calcBound can skip refitting while the user's
     * chosen view still shows both points of interest.
     */
    @Override
    public void onCameraMove() {
        // Remember the currently visible region
        LatLngBounds boundSWNE=mMap.getProjection().getVisibleRegion().latLngBounds;
        LatLng mSW=boundSWNE.southwest ;
        LatLng mNE=boundSWNE.northeast ;
        myBound2 = new LatLngBounds(mSW,mNE);
    }

    Polyline prevLine ;


    /**
     * Icons are built before the map is requested, because onMapReady and the receiver use them
     * straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //
        Button _helpUpdate = findViewById(R.id._helpupdate);
        // The button asks longService for an immediate location update by sending "SuddenlyUpdate"
        // as the actionType extra.
        _helpUpdate.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i =new Intent(MapsHelp.this,longService.class);
                        i.putExtra("actionType","SuddenlyUpdate");
                        i.putExtra("LOCUPDATE1","LOCUPDATE1");
                        startService(i);
                        yLogv("jun20y","++++ MapsHelp  CALL Force Update !! ++++");
                    }
                }
        );
        //
        myMapInfo = findViewById(R.id.gmaptext);
        myMapInfo.setText(getResources().getString(R.string.backguide));
        Intent intent_=getIntent();
        iAssertHelp = intent_.getStringExtra("WhoAssertHelp");
        setupSVG_icon();
        bitmapMarkers();
        // The same map object as the service's track list, not a copy, so entries the service adds
        // later are visible here.
        trackData2 = longService.trackList ;  //　GPSmode共通のストレージを使う
        yLogv("20jan09h","==== onCreate ===== "+trackData2.size()+" "+ longService.othersPos.size());
        // The track length is fixed here, so onMapReady draws the track as it stood at creation.
        _trackNum=trackData2.size();
        MaxMarkers = 100;
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }
    /**
     * Turns drawable resources into marker descriptors for the arrow, now, start, track and help
     * icons.
     */
    public void bitmapMarkers(){
        iconNowArrow= BitmapDescriptorFactory.fromResource(R.drawable.curarrow3);
        iconNow     =BitmapDescriptorFactory.fromResource(R.drawable.pmarknow);
        iconStart   =BitmapDescriptorFactory.fromResource(R.drawable.pmarkstartpoint);

        iconTrack   =BitmapDescriptorFactory.fromResource(R.drawable.pmarktrack);
        ihelp   =BitmapDescriptorFactory.fromResource(R.drawable.helpsmall);

    }


    /**
     * Rasterized other-boat icons; a boat's iconid_ indexes this list, so the order of the svgs
     * array defines the ids 0 to 15.
     */
    ArrayList<BitmapDescriptor> svgBMPD = new ArrayList<>();

    public void setupSVG_icon(){
        int svgs[] = {
                R.drawable.svg_walk_24dp,
                R.drawable.svg_saturn_24dp,
                R.drawable.svg_flag_24dp,
                R.drawable.svg_person_24dp,
                R.drawable.svg_plane_24dp,
                R.drawable.svg_bike_24dp,
                R.drawable.svg_boat_24dp,
                R.drawable.svg_car_24dp,
                R.drawable.svg_laugh_24dp,
                R.drawable.svg_heart_24dp,
                R.drawable.svg_at_24dp,
                R.drawable.svg_flash_24dp,
                R.drawable.svg_insect_24dp,
                R.drawable.svg_coffee_24dp,
                R.drawable.svg_fork_24dp,
                R.drawable.svg_pin_24dp
        };

        // Vector drawables are drawn into 96 by 96 pixel bitmaps, because BitmapDescriptorFactory
        // takes a bitmap.
        final int SIZE_ = 96;
        for (int i = 0; i< svgs.length; i++)
        {
            VectorDrawableCompat v = VectorDrawableCompat.create(this.getResources(),
                    svgs[i], null);
            svgBMPD.add(BitmapDescriptorFactory.fromBitmap(
                    drawableToBitmap(v,SIZE_,SIZE_)
            ));
        }
    }

    /**
     * In boatP, y_ holds the latitude and x_ holds the longitude.
     */
    public double myLatp2(int i2){
        return  othersXY2.get(i2).y_;
    }

    public double myLngp2(int i2){
        return  othersXY2.get(i2).x_;
    }


    /**
     * "messageX" carries one of two message kinds: exactly "MapsHelp", which opens a dialog
     * showing the "marina" text, or a "LATILANGI:" position.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String lati_longi = intent.getStringExtra("messageX");
            yLogv("20jan09","== MapsHelp BroadcastR =="+lati_longi);
            if (lati_longi.matches("^MapsHelp$")){
                String marina=intent.getStringExtra("marina");
                yLogv("jun20","== MSG when i am at MapsHelp ==:"+marina);
                FragmentManager fm = getSupportFragmentManager();
                myDialog dia = myDialog.newInstance("foreground","メッセージです",marina,"dummy");
                dia.show(fm,null);
                MainActivityGPS._returnFromMaps=true ;
                return;
            }

            // This throttle comes after the dialog branch, so dialogs are never skipped. In a mode
            // ending in "@1000", only counter values with oneSecCnt % 6 == 2 pass, which is one in
            // six.
            if (longService.GpsModeNow.matches("^.*@1000$")) {
                if (longService.oneSecCnt%6 !=2 ) return;
            }

            if (lati_longi.matches("^LATILANGI:.*$") && mMap != null) {
                yLogv("jun10 4", "=== MapsActivity localBroadCast OK " + lati_longi);
                String latLngBearing = lati_longi.replaceAll("^LATILANGI:","");
                _bearing_ = Float.parseFloat(latLngBearing.replaceAll("^.*@@",""));
                _latilongi = latLngBearing.replaceAll("@@.*$","");
                _lati_ = Double.parseDouble(_latilongi.replaceAll("@.*$",""));
                _longi_ = Double.parseDouble(_latilongi.replaceAll("^.*@",""));

                yLogv("jun20", " - 2 - Receive latlng inMaps --- " + trackData2.size() + "  " + _lati_ + " " + _longi_ + " " + _bearing_);
                // Order matters: setOtherBoatMark may update helpLatLng, which calcBound then
                // uses.
                addCurrentPosition(_lati_,_longi_, _bearing_);
                setOtherBoatMark();
                calcBound();
            }else{
                yLogv("jun10 3","=== MapsActivity localBroadCast return "+lati_longi);
            }
        }
    };



    /**
     * Does nothing unless the service is currently sending. Otherwise it clears the old markers
     * and draws every boat in othersXY2, giving the helper the help icon.
     */
    void setOtherBoatMark(){
        if (!longService.sendingNow_) return;

        String name_;
        int iconid_;
        for (int i = 0; i < othersMark.size(); ++i) {
            othersMark.get(i).remove();
        }
        othersMark.clear() ;
        if (longService.othersPos.size() > 0) {
            othersXY2.clear(); // 追加前にクリアー
            othersXY2.addAll(longService.othersPos);
        }
        for (int i = 0; i < othersXY2.size(); ++i) {
            // Must lie within 0 to 15 to index svgBMPD for a non-helper boat.
            iconid_ = othersXY2.get(i).iconid_;
            LatLng boatLatLng = new LatLng(myLatp2(i), myLngp2(i));
            name_ =othersXY2.get(i).name_ ;
            name_=name_.replaceAll("^mgps_","");
            Marker marker = null;
            // A "mgps_" prefix and everything from "@" on are ignored when matching the helper's
            // name. A match gets the help icon, and its position is kept in helpLatLng for camera
            // fitting.
            if (iAssertHelp.equals(name_.replaceAll("@.*$",""))){
                marker = mMap.addMarker(new MarkerOptions()
                        .position(boatLatLng)
                        .icon(ihelp)
                        .anchor(0.5f, 0.5f)
                        .title("name")
                        .snippet(name_));
                yLogv("jun20maps","**** Help boats **** " + iconid_ + " " + name_ + " " + boatLatLng);
                helpLatLng = boatLatLng;
            }else {
                marker = mMap.addMarker(new MarkerOptions()
                        .position(boatLatLng)
                        .icon(svgBMPD.get(iconid_))
                        .anchor(0.5f, 0.5f)
                        .title("name")
                        .snippet(name_));
            }
            othersMark.add(marker);
        }
    }

    public void findHelpGuy(){
        String name_;
        for (int i = 0; i < othersXY2.size(); ++i) {
            LatLng boatLatLng = new LatLng(myLatp2(i), myLngp2(i));
            name_ =othersXY2.get(i).name_ ;
            name_ = name_.replaceAll("^mgps_","");
            yLogv("jun20","******** findhelp >>>>> " + name_);
            if (iAssertHelp.equals(name_.replaceAll("@.*$",""))){
                // helper found; nothing is done with it yet
            }
        }
    }

    /**
     * The last position parsed by the receiver.
     */
    Float _bearing_ ;
    String _latilongi;
    Double _lati_ ;
    Double _longi_;

    /**
     * Integer-indexed track points; myLat and myLng fall back to entry 0 for any index missing
     * from the map.
     */
    private HashMap<Integer,TrackPoint> trackData2;
    private int _trackNum;
    /**
     * Roughly caps the number of track points drawn in onMapReady.
     */
    public int MaxMarkers = 100;
    private int _myEvery;


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        UiSettings mUiSettings = mMap.getUiSettings();
        mUiSettings.setZoomControlsEnabled(true);
        mMap.setOnCameraMoveListener(this);


        // Sampling stride. Example: 250 points gives 250/100+1 = 3, so indices 0, 3, …, 249 are
        // drawn, which is 84 points. Fewer than 100 points gives a stride of 1.
        _myEvery = _trackNum/MaxMarkers + 1 ;

        yLogv("20jan09h","==== onMapReady check trackdata2 =========  "+trackData2.size()+" "+ MainActivityGPS.pointList2.size()+" "+_trackNum +" "+_myEvery);
        // The boats are drawn and the camera is fitted before the track, so helpLatLng is known
        // for the first fit.
        setOtherBoatMark();
        calcBound();
        mLineOp = new PolylineOptions().color(Color.BLUE).width(10f);
        // Counts sampled points: index 0 gets the start icon, and the sampled points at positions
        // 2, 6, 10 and so on get track icons.
        int c=0;
        for (int i = 0; i < _trackNum; i+=_myEvery){
            LatLng markerPoint = new LatLng(myLat(i), myLng(i));
            mLineOp.add(markerPoint);
            if (i==0) {
                mMap.addMarker(new MarkerOptions()
                        .position(markerPoint)
                        .icon(iconStart)
                        .anchor(0.5f, 0.5f));
                if (!FoundStartP) FoundStartP = true;
            }else if (c==2) {
                mMap.addMarker(new MarkerOptions()
                        .position(markerPoint)
                        .icon(iconTrack)
                        .anchor(0.5f, 0.5f));
            }
            c= ((++c)%4); // every fourth point gets a track marker
        }

        yLogv("jun20 x1","====xxxxx=== "+mLineOp.getPoints());
        // With an empty track there is no now marker and no polyline, but mLineOp already exists,
        // so live updates can still extend it.
        if (trackData2.size()==0) return;
        // The newest point is appended explicitly so the line ends there even when the stride
        // skips it.
        LatLng markerPoint = new LatLng(myLat(_trackNum-1), myLng(_trackNum-1));
        mLineOp.add(markerPoint);
        lastMarker =  // 追加時に　markerのインスタンスを保存
        mMap.addMarker(new MarkerOptions()
                .position(markerPoint)
                .icon(iconNow)
                .anchor(0.5f,0.5f)) ;
        prevLine = mMap.addPolyline(mLineOp);
    }

    /**
     * Replaces the current-position marker and extends the polyline by one point. When no start
     * icon exists yet, the first position gets the start icon and no now marker.
     */
    public void addCurrentPosition(Double latitude, Double longitude, Float bearing) {
        if (lastMarker!=null){
            lastMarker.remove();
        }

        LatLng markerPoint = new LatLng(latitude, longitude);
        if (!FoundStartP) {
            mMap.addMarker(new MarkerOptions()
                    .position(markerPoint)
                    .icon(iconStart)
                    .anchor(0.5f,0.5f)
                    );
            FoundStartP = true;
        }else{
            // A bearing under 0.01 is treated as no heading and gets the plain now icon.
            if ( bearing < 0.01 ){
                lastMarker =
                mMap.addMarker(new MarkerOptions()
                        .position(markerPoint)
                        .icon(iconNow)
                        .anchor(0.5f,0.5f)
                ) ;
            }else{
                // The arrow is turned by the bearing plus 180, wrapped to 360. Example: 270
                // becomes 450, then 90. The 0.05 anchor puts the icon's top edge at the point.
                Float bearing2 = bearing+180;
                if (bearing2 > 360) bearing2-=360;
                lastMarker=
                mMap.addMarker(new MarkerOptions()
                        .position(markerPoint)
                        .icon(iconNowArrow) //前方向を示す三角アイコン
                        .anchor(0.5f,0.05f)
                        .rotation(bearing2) //移動方向へ傾ける
                );
            }
        }

        // The color is set on the options before drawing, so only the polyline drawn next takes
        // it.
        if (mLineColor) {
            mLineOp.color(Color.BLUE);
        }else{
            mLineOp.color(Color.GREEN);
        }
        mLineColor^=true;
        mLineOp.add(new LatLng(latitude, longitude));
        mMap.addPolyline(mLineOp);
    }

    /**
     * Returns a sentinel outside any real latitude when entry 0 is missing. A missing j_ falls
     * back to entry 0's value.
     */
    public double myLat(int j_){
        if (trackData2.get(0) == null) return -99991;  // 最初は0番目はnullのはず
        return (   ( trackData2.get(j_) ==null ? trackData2.get(0):trackData2.get(j_) ).y_   );
    } ;
    /**
     * Same fallback as myLat, reading x_ as the longitude.
     */
    public double myLng(int j_){
        if (trackData2.get(0) == null) return -99992;  // 最初は0番目はnullのはず
        return (   ( trackData2.get(j_) ==null ? trackData2.get(0):trackData2.get(j_) ).x_   );
    } ;

    /**
     * Resets the shared target mode when the screen is destroyed.
     */
    public void onDestroy(){
        super.onDestroy();
        MainActivityGPS.mTarget="STATIC";  // 次回の為にSTATICに
    }

    public void onStop(){
        super.onStop();
        yLogv("yoko","=====  onStop MapActivity =====" );
    }

    public void yLogv(String r , String s){
        // logging is disabled
    }


    /**
     * Written both by onCameraMove and by calcBound; it holds either the visible region or the
     * last fitted bounds.
     */
    volatile LatLngBounds myBound2 ;
    /**
     * Shows the counts of other boats and track points, then refits the camera unless the view
     * already holds both the newest track point and the helper.
     */
    private void calcBound() {
        int numP_  = othersXY2.size() ;
        int numP2_ = longService.trackList.size() ;
        myMapInfo.setText(getResources().getString(R.string.backguide) + "\n" + numP_ + " : " + numP2_);
        // The skip check runs only when a helper position, at least one track point and a stored
        // view all exist.
        if (helpLatLng != null && numP2_ > 0 && myBound2 != null) {
            LatLng checkLatLng = new LatLng(myLat(numP2_ - 1), myLng(numP2_ - 1));
            if (myBound2.contains(checkLatLng) && myBound2.contains(helpLatLng)) {
                yLogv("jun20", " >>>> NoModify Bounding 1 maps");
                return;
            }
        }
        // nothing to fit the camera to
        if (helpLatLng == null && numP2_ <= 0) return;
        // The bounds cover the helper and the newest track point, or only the one of them that
        // exists.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        if (helpLatLng != null) builder.include(helpLatLng);  // Help屋さんの回収
        if (numP2_ > 0) builder.include(new LatLng(myLat(numP2_ - 1), myLng(numP2_ - 1)));
        myBound2 = builder.build();
        int width = 0;
        int height = 0;
        int padding = 0; // offset from edges of the map in pixels
        // Uses the full screen pixel size with 300 px padding; this four-argument newLatLngBounds
        // form does not need the map's layout to be finished.
        width = this.getResources().getDisplayMetrics().widthPixels;
        height = this.getResources().getDisplayMetrics().heightPixels;
        padding = 300;

        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(myBound2, width, height, padding));
        yLogv("jun20", " >>>> Modified Bounding : 1 maps");
    }

    /**
     * Returns "Contain" when p lies in the box spanned by A and B in either corner order. Example:
     * A(10,20), B(0,30), p(5,25) gives Contain. The longitude test does not wrap across 180.
     */
    String CheckContain(LatLng p_, LatLng A_, LatLng B_){
        boolean latOk=(( A_.latitude <= p_.latitude && p_.latitude  <= B_.latitude )||(   B_.latitude <=p_.latitude  &&  p_.latitude <=A_.latitude)  );   // lati 範囲 OK
        boolean lngOk=(( A_.longitude <= p_.longitude && p_.longitude  <= B_.longitude )||(   B_.longitude <=p_.longitude  &&  p_.longitude <=A_.longitude)  );   // longi 範囲 Ok
        if (latOk && lngOk){
            return "Contain";
        } else{
            return  "NoContain";
        }
    }

    // Help位置
    LatLng helpLatLng = null;
    /**
     * Draws the drawable scaled to width by height onto a new transparent ARGB_8888 bitmap.
     */
    public Bitmap drawableToBitmap(Drawable drawable,int width,int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Position messages and dialogs reach this screen only between onResume and onPause;
        // _MapsHelpOn mirrors that window.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("LocationNow"));
        longService._MapsHelpOn = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        longService._MapsHelpOn = false;
    }



}
