/*
 * Shows a GPS track on a Google Map and, in "DYNAMIC" mode, keeps it updated from local
 * broadcasts. onCreate picks the track source: the service's live list in DYNAMIC mode, otherwise
 * the stored point list. It then requests the map. onMapReady fits the camera and draws the track
 * as a blue polyline with thinned markers, saved points as stars, and other users' positions as
 * vector icons. Each "LatLng" broadcast then moves the current-position marker, extends and
 * redraws the line, refreshes other users' markers and refits the camera. All data comes through
 * static fields of longService, MainActivityGPS and Fragment1, and mTarget is reset to "STATIC" in
 * onDestroy.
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
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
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

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnCameraMoveListener {
    /**
     * Constant switch read by yLogv; while false, every log call is a no-op.
     */
    final boolean mDEBUG = false;

    private GoogleMap mMap;
    /**
     * _LoopNum is the track size captured once in onCreate; _myEvery is the sampling stride
     * derived from it in onMapReady.
     */
    int _LoopNum;
    int _myEvery;

    /**
     * Keyed by integer index starting at 0; myLat and myLng look points up by key, not by
     * position.
     */
    private HashMap<Integer, TrackPoint> trackData2;
    BitmapDescriptor iconNow, iconNowArrow, iconStart, iconTrack, iblackstar, ihelp;
    MarkerOptions mMarksOp;
    TextView myMapInfo;
    String _latilongi;
    Double _lati_, _longi_;
    Float _bearing_;
    Marker lastMarker;
    /**
     * mLineOp keeps the whole current track and keeps growing; addCurrentPosition appends to it
     * and redraws it on every update.
     */
    PolylineOptions mLineOld, mLineOp;

    /**
     * othersMark holds the markers now on the map so they can be removed before redrawing.
     * othersXY2 keeps the last non-empty copy of longService.othersPos, so earlier positions are
     * redrawn when the service list is empty.
     */
    ArrayList<Marker> othersMark = new ArrayList<Marker>();
    ArrayList<boatP> othersXY2 = new ArrayList<boatP>();

    /**
     * Written both by the camera listener and by calcBound, and read by calcBound to decide
     * whether the camera must move.
     */
    volatile LatLngBounds myBound2;
    /**
     * prevLine is the polyline last drawn by addCurrentPosition, removed before each redraw;
     * onMapReadyLine is the first drawing of the track.
     */
    Polyline prevLine = null, onMapReadyLine = null;
    /**
     * Toggled on every position update to alternate the line colour.
     */
    public boolean mLineColor = false;              // for ChangeColor line
    /**
     * Target number of sampled track points; the stride is _LoopNum / MaxMarkers + 1.
     */
    int MaxMarkers = 100;                           // Max markers along the track
    /**
     * Stores the visible region as myBound2, so calcBound can skip refitting while the whole track
     * range is still on screen.
     */
    @Override
    public void onCameraMove() {
        // Get the current CamerPositon
        mMap.getProjection().getVisibleRegion();
        LatLng min = mMap.getProjection().getVisibleRegion().latLngBounds.southwest;
        LatLng max = mMap.getProjection().getVisibleRegion().latLngBounds.northeast;
        myBound2 = new LatLngBounds(min, max);
    }

    /**
     * In DYNAMIC mode it returns early if the current bounds already hold both corners of the
     * service's range. Otherwise it builds bounds from longService (DYNAMIC) or Fragment1 (other
     * modes) and moves the camera to fit them. y fields are latitude and x fields longitude.
     */
    private void calcBound() {
        // Calculate bounds based on A or R
        // Need to use different when DYNAMIC Mode
        //    otherwise STATIC Mode

        // Test my Bound
        LatLng minA = new LatLng(longService.yMinA, longService.xMinA);
        LatLng maxA = new LatLng(longService.yMaxA, longService.xMaxA);

        if (myBound2 != null && MainActivityGPS.mTarget.equals("DYNAMIC")) {
            if (myBound2.contains(minA) && myBound2.contains(maxA)) {
                yLogv("jun20", "!!!*** Contains Min and Max!! ");
                return;
            }
        }

        LatLngBounds.Builder builder = LatLngBounds.builder();
        if (MainActivityGPS.mTarget.equals("DYNAMIC")) {
            builder.include(new LatLng(longService.yMinA, longService.xMinA));
            builder.include(new LatLng(longService.yMaxA, longService.xMaxA));
        }
        else {
            builder.include(new LatLng(Fragment1.yMinR, Fragment1.xMinR));
            builder.include(new LatLng(Fragment1.yMaxR, Fragment1.xMaxR));
        }
        myBound2 = builder.build();
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        // Fits the bounds to the full screen size with 300 px padding; this replaces myBound2
        // until the next camera move updates it.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(myBound2, width, height, 300));
        yLogv("jun20", "!!!*** Modified Bound! ");
    }

    /**
     * Tests each axis in both orders, so the two corners may be passed either way round. Example:
     * corners (10,20) and (12,22) give "Contain" for (11,21) and "NoContain" for (11,23).
     */
    String CheckContain(LatLng targetPoint, LatLng northeast, LatLng southwest) {
        boolean _lati_flag = false;
        boolean _longi_flag = false;

        if (southwest.latitude <= targetPoint.latitude && targetPoint.latitude <= northeast.latitude) { _lati_flag = true; }
        if (northeast.latitude <= targetPoint.latitude && targetPoint.latitude <= southwest.latitude) { _lati_flag = true; }

        if (southwest.longitude <= targetPoint.longitude && targetPoint.longitude <= northeast.longitude) { _longi_flag = true; }
        if (northeast.longitude <= targetPoint.longitude && targetPoint.longitude <= southwest.longitude) { _longi_flag = true; }

        if (_lati_flag && _longi_flag) return "Contain";
        return "NoContain";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // Without extras it returns before the receiver is registered and before the map is
        // requested, so nothing is drawn.
        if (getIntent() == null) return;
        if (getIntent().getExtras() == null) return;
        // The extra "yes" hides the update-help button.
        if (getIntent().getExtras().getString("hideUpdateBtn").equals("yes")) {
            findViewById(R.id._helpupdate).setVisibility(View.INVISIBLE);
        }

        // Screen always ON
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // SVG Icon-Setup
        setupSVG_icon();
        // Icons must exist before onMapReady and the receiver use them.
        bitmapMarkers();
        myMapInfo = findViewById(R.id.gmaptext);

        // Set Local Broadcaster
        if (MainActivityGPS.mTarget.equals("DYNAMIC")) {
            // At first create LocalBroadcast Manager
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("LocationNow"));
            // DYNAMIC mode reads the service's track, and only this mode registers the receiver
            // that onDestroy unregisters.
            trackData2 = longService.trackList;
        } else {
            trackData2 = MainActivityGPS.pointList2;
        }

        // Captured once, so points added to the map object later do not change the stride used in
        // onMapReady.
        _LoopNum = trackData2.size();
        MaxMarkers = 100;

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later; mMap stays null until then, which is why the receiver checks mMap
        // before drawing.
        mapFragment.getMapAsync(this);
    }


    // CreateCustomizedMarker
    public void bitmapMarkers() {
        iconNowArrow = BitmapDescriptorFactory.fromResource(R.drawable.curarrow3);
        iconNow = BitmapDescriptorFactory.fromResource(R.drawable.pmarknow);
        iconStart = BitmapDescriptorFactory.fromResource(R.drawable.pmarkstartpoint);
        iconTrack = BitmapDescriptorFactory.fromResource(R.drawable.pmarktrack);
        iblackstar = BitmapDescriptorFactory.fromResource(R.drawable.pblackstar);
        ihelp = BitmapDescriptorFactory.fromResource(R.drawable.helpsmall);
    }

    // SVG icon setup for otherBoatOperation
    ArrayList<BitmapDescriptor> svgBMPD = new ArrayList<BitmapDescriptor>();
    /**
     * Rasterizes 16 vector drawables at 96x96 px. Their order in the array is the icon index
     * stored in boatP.iconid_, which runs from 0 to 15.
     */
    public void setupSVG_icon() {
        int[] iresId = new int[]{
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

        for (int k = 0; k < iresId.length; k++) {
            Drawable v = VectorDrawableCompat.create(getResources(), iresId[k], null);
            svgBMPD.add(BitmapDescriptorFactory.fromBitmap(drawableToBitmap(v, 96, 96)));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.setOnCameraMoveListener(this);

        // Example: 250 points give 250/100+1 = 3, so indices 0, 3, …, 249 are drawn, about 84
        // points. An empty track gives stride 1.
        _myEvery = _LoopNum / MaxMarkers + 1;

        yLogv("yo", "========= Check Old track points =========  "
                + trackData2.size() + " " + MainActivityGPS.pointList2.size()
                + " " + _LoopNum + " " + _myEvery);


        //---- Bound Calc
        calcBound();

        //---- Main Track using polyline
        mLineOp = new PolylineOptions();
        mLineOp.color(Color.BLUE);

        mLineOp.width(10);
        mMarksOp = new MarkerOptions();



        yLogv("yo", "========= Check Old track points =========  "
                + trackData2.size() + " " + _LoopNum + " " + _myEvery);


        // Add Marker for Saved Points
        for (int kl = 0; kl < MainActivityGPS.pointListF.size(); kl++) {
            // Saved points from pointListF are drawn as black stars titled with their whatFish_
            // field.
            LatLng pointLatLng = new LatLng(myLatp(kl), myLngp(kl));
            mMap.addMarker(new MarkerOptions()
                                 .position(pointLatLng)
                                 .title(MainActivityGPS.pointListF.get(kl).whatFish_)
                                 .icon(iblackstar)
                                 .anchor(0.5f, 0.5f));
        }

        // add others position if exist
        otherBoatMark();

        // q cycles 0–3, so a track marker goes on every fourth sampled point. With stride 3 that
        // puts markers at i=6, 18, 30 and so on; i=0 gets the start icon instead.
        int q = 0;
        for (int i = 0; i < _LoopNum; i += _myEvery) {
            LatLng latlng = new LatLng(myLat(i), myLng(i));
            mLineOp.add(latlng);

            if (i == 0) {                   // First point
                mMap.addMarker(new MarkerOptions()
                                     .position(latlng)
                                     .icon(iconStart)
                                     .anchor(0.5f, 0.5f));
            } else if (q == 2) {           // other points
                mMap.addMarker(new MarkerOptions()
                                     .position(latlng)
                                     .icon(iconTrack)
                                     .anchor(0.5f, 0.5f));
            }
            q++;
            if (q == 4) q = 0;
        }
        // The last point is added on its own because the stride can skip it. With an empty track,
        // myLat(-1) finds no key 0 and returns 0.0.
        LatLng latlng = new LatLng(myLat(_LoopNum - 1), myLng(_LoopNum - 1));
        mLineOp.add(latlng);
        // Kept so addCurrentPosition can remove it and place a new current marker.
        lastMarker = mMap.addMarker(new MarkerOptions()
                                            .position(latlng)
                                            .icon(iconNow)
                                            .anchor(0.5f, 0.5f));
        onMapReadyLine = mMap.addPolyline(mLineOp);

        // DYNAMIC mode overlays the stored old track; other modes show the accumulated distance
        // string instead.
        if (MainActivityGPS.mTarget.equals("DYNAMIC")) {
            addOldTrkInDynamicMode();
        } else {
            String strs = getResources().getString(R.string._traveldistance);
            myMapInfo.setText(strs + " = " +  MainActivityGPS.accumStr);
        }
    }

    /**
     * Runs only while longService.sendingNow_ is true. It clears the old markers first, so each
     * position appears once, then draws each entry with svgBMPD[iconid_]. iconid_ must therefore
     * be between 0 and 15.
     */
    void otherBoatMark() {
        // add others position if exist
        if (!longService.sendingNow_) return;

        int m = 0;
        for (int k = 0; k < othersMark.size(); k++) { othersMark.get(k).remove();
        }
        othersMark.clear();
        if (longService.othersPos.size() > 0) {
            othersXY2.clear();
            othersXY2.addAll(longService.othersPos);
        }
        for (int kl = 0; kl < othersXY2.size(); kl++) {
            m = kl;
            int iconno = othersXY2.get(m).iconid_;
            LatLng boatLatLng = new LatLng(myLatp2(m), myLngp2(m));
            // Snippet is time_ without its last four characters, a slash, then time_ without its
            // first four. Example: "12345678" becomes "1234/5678".
            String snippetW = othersXY2.get(m).time_.replaceFirst("....$", "") +
                    "/" + othersXY2.get(m).time_.replaceFirst("^....", "");
            // Drops "@" and everything after it, e.g. "name@x" becomes "name".
            String titleW = othersXY2.get(m).name_.replaceAll("@.*$", "");

            Marker boatMarker = mMap.addMarker(new MarkerOptions()
                    .position(boatLatLng)
                    .icon(svgBMPD.get(iconno))
                    .anchor(0.5f, 0.5f)
                    .title(titleW)
                    .snippet(snippetW));
            othersMark.add(boatMarker);                     	// Save Marker
        }
    }

    /**
     * Draws the stored pointList2 as a black 5 px line thinned to about 100 points; it needs at
     * least two points.
     */
    public void addOldTrkInDynamicMode() {
        int myCount = 0;
        HashMap<Integer, TrackPoint> pointList2 = MainActivityGPS.pointList2;

        if (pointList2.size() < 2) return;

        // Main Track using polyline
        myCount = pointList2.size() / 100 + 1;
        mLineOld = new PolylineOptions();
        mLineOld.color(Color.BLACK);

        mLineOld.width(5);
        // need to add all the past data
        for (int i = 0; i < pointList2.size(); i += myCount) {
            // Assumes keys 0..size-1 are all present; a missing key returns null here.
            double lat = pointList2.get(i).y_;
            double lng = pointList2.get(i).x_;
            mLineOld.add(new LatLng(lat, lng));
            mMap.addPolyline(mLineOld);
        }
    }

    // Move the current-position marker and extend the track line
    public void addCurrentPosition(Double lati, Double longi, Float bearing) {
        // make new marker not to draw a line
        lastMarker.remove();
        // The old marker is removed first so only one current-position marker exists; lastMarker
        // comes from onMapReady.
        LatLng latlng = new LatLng(lati, longi);

        // A bearing below 0.01 counts as no heading and gets the plain icon. Otherwise the arrow
        // is rotated by bearing+180, wrapped: bearing 270 gives 450, then 90. The 0.05 vertical
        // anchor pivots near the icon's top edge.
        if (bearing < 0.01) {
            lastMarker = mMap.addMarker(new MarkerOptions()
                    .position(latlng)
                    .icon(iconNow)
                    .anchor(0.5f, 0.5f));
        } else {
            // For Screen bearing
            Float b2 = bearing + 180.0f;
            if (b2 > 360.0f) b2 = b2 - 360.0f;
            lastMarker = mMap.addMarker(new MarkerOptions()
                    .position(latlng)
                    .icon(iconNowArrow)
                    .anchor(0.5f, 0.05f)
                    .rotation(b2));
        }


        // Color line
        if (mLineColor) mLineOp.color(Color.BLUE);
        else            mLineOp.color(Color.GREEN);
        // The whole line is redrawn from mLineOp, so its colour alternates between blue and green
        // on each update.
        mLineColor = !mLineColor;

        mLineOp.add(new LatLng(lati, longi));
        // Only the latest copy of the growing line is kept; onMapReadyLine stays underneath.
        if (prevLine != null) {
            prevLine.remove();
        }
        prevLine = mMap.addPolyline(mLineOp);

        final String distanceText;
        // Totals above 10000 m are shown divided by 1000 with "km"; smaller ones in "m".
        if (longService.accumTotal > 10000) {
            distanceText = "" + longService.accumTotal / 1000 + "km ; ";        // KM
        } else {
            distanceText = "" + longService.accumTotal + "m ; ";                // M
        }
        myMapInfo.setText("Travel Distance(総距離) = " + distanceText);

    }

    /**
     * Returns 0.0 when key 0 is absent; a missing key k falls back to the first point. myLng below
     * follows the same rules.
     */
    public double myLat(int k) {
        if (trackData2.get(0) == null) {
            return 0.0;
        }
        TrackPoint point = trackData2.get(k);
        if (point == null) point = trackData2.get(0);

        return (point.y_);
    }

    public double myLng(int k) {
        if (trackData2.get(0) == null) {
            return 0.0;
        }
        TrackPoint point = trackData2.get(k);
        if (point == null) point = trackData2.get(0);

        return (point.x_);
    }

    public double myLatp(int k) {
        return (MainActivityGPS.pointListF.get(k).y_);
    }

    public double myLngp(int k) {
        return (MainActivityGPS.pointListF.get(k).x_);
    }

    public double myLatp2(int k) {
        return (othersXY2.get(k).y_);
    }

    public double myLngp2(int k) {
        return (othersXY2.get(k).x_);
    }

    // Local Broadcaster
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // A "MapsActivity" message shows a dialog instead of a position. In high-accuracy mode
        // (GpsModeNow ending in "@1000") only ticks where oneSecCnt % 3 == 2 are drawn. Other
        // messages need the "LATILANGI:" prefix and a ready map.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String sMsg = intent.getStringExtra("messageX");
            // Shows the "marina" text in a dialog and sets _returnFromMaps; no position update
            // follows.
            if (sMsg.matches("^MapsActivity$")) {
                String marina = intent.getStringExtra("marina");
                yLogv("jun20", "== MSG when i am at MapsActivity ==:" + marina);
                FragmentManager fm = getSupportFragmentManager();
                myDialog.newInstance("foreground", "メッセージです", marina, "dummy").show(fm, null);

                // Flag the return from this activity
                MainActivityGPS._returnFromMaps = true;
                return;
            }

            // If IN HIGH_ACCURACY_MODE, skip display
            if (longService.GpsModeNow.matches("^.*@1000$") && (longService.oneSecCnt % 3) != 2) {
                // not YET
                return;
            }
            // Check Target rec
            if (sMsg.matches("^LATILANGI:.*$") && mMap != null) {
                yLogv("jun20 2", "=== MapsActivity localBroadCast OK " + sMsg);
            } else {
                yLogv("jun20 1", "=== MapsActivity localBroadCast return " + sMsg);
                return;
            }

            // Change Data to Vars
            String latLngBearing = sMsg.replaceAll("^LATILANGI:", "");
            _bearing_ = Float.parseFloat(latLngBearing.replaceAll("^.*@@", ""));
            _latilongi = latLngBearing.replaceAll("@@.*$", "");
            _lati_ = Double.parseDouble(_latilongi.replaceAll("@.*$", ""));
            _longi_ = Double.parseDouble(_latilongi.replaceAll("^.*@", ""));

            // Add Position
            addCurrentPosition(_lati_, _longi_, _bearing_);
            // Other users' markers are refreshed on every drawn position tick.
            otherBoatMark();

            if (MainActivityGPS.mTarget.equals("DYNAMIC")) {    // MODIFIED BOUND SIZE END.
                // Refits the camera after each update, unless calcBound finds the range still in
                // view.
                calcBound();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        yLogv("yoko", "=====  onDestroy MapActivity =====");
        // mTarget must be checked before it is reset to "STATIC" below; otherwise the receiver
        // registered in onCreate would stay registered.
        if (MainActivityGPS.mTarget.equals("DYNAMIC")) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        }
        MainActivityGPS.mTarget = "STATIC";
    }
    @Override
    public void onStop() {
        super.onStop();
        yLogv("yoko", "=====  onStop MapActivity =====");
    }

    // Draw ICON
    public Bitmap drawableToBitmap (Drawable drawable, int w, int h) {
        // Sets the drawable's bounds to the full bitmap so the vector scales to fill w x h.
        Bitmap bitmap = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public void yLogv(String tag, String logText) {
        if (mDEBUG) {
            Log.v(tag, logText);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the shared flag while the map is not in the foreground; onResume sets it again.
        longService._MapsActivityOn = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        longService._MapsActivityOn = true;
    }
}
