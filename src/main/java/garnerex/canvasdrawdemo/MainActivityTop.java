/*
 * Entry screen that makes sure the app's runtime permissions are granted before it opens the main
 * screen. onCreate checks them and either starts at once or asks for the five base permissions.
 * The result handler then starts after a countdown below Android 10, waits on Android 10 and up
 * for the user to tap the background-location button, or shows a refusal and closes after three
 * seconds. A later request for background location alone leads straight on. Starting forwards push
 * extras to ShortCutChat when both are present and otherwise opens MainActivityGPS.
 */
package garnerex.canvasdrawdemo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTop extends AppCompatActivity {

	Button BGLocPermission;
	final boolean mDEBUG = false;
	volatile Context mycntx;
	/**
	 * Both permission requests use this code, so the result handler tells them apart by their
	 * contents, not by requestCode.
	 */
	final int PERMISSION_ALL = 201;
	
	volatile String _backKillMsg = "";
	volatile String _iconZ = "";
	
	public boolean checkPermissionsAll(Context contex) {
		// With a null context no permission is checked and true is returned.
		if (contex != null) {
			// request permissions, Start from OLD model
			List<String> keys = new ArrayList<>();
			keys.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			keys.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			keys.add(Manifest.permission.CAMERA);
			keys.add(Manifest.permission.ACCESS_FINE_LOCATION);
			keys.add(Manifest.permission.RECORD_AUDIO);

			// Background location is checked only from Android 10, the version that made it a
			// separate permission.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                keys.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                Utils.yLog(mDEBUG, "---- HIGHER SDK sdk <= Q(10) ---- Added BG Loc permission "+Build.VERSION.SDK_INT);
			}
			String[] check = keys.toArray(new String[keys.size()]);
			
			// Returns false at the first permission that is not granted.
			for (String key : check) {
				if (ActivityCompat.checkSelfPermission(contex, key) != 
				PackageManager.PERMISSION_GRANTED) {
					Utils.yLog(mDEBUG,"==> checkPermissionsAll failed  :: "+ key);
						return false;
				}
				Utils.yLog(mDEBUG,"==> checkPermissionsAll passed :: "+ key);
			}
		}
		Utils.yLog(mDEBUG,"==> checkPermissionsAll already granted all");
		return true;
	}

	public void PermissionsRequest() {
			// Background location is left out here; on Android 10 and up it is requested on its
			// own from the button.
			String[] keys = new String[]{
					 Manifest.permission.WRITE_EXTERNAL_STORAGE          //ストレージの読み書き
					,Manifest.permission.READ_EXTERNAL_STORAGE
					,Manifest.permission.CAMERA
					,Manifest.permission.ACCESS_FINE_LOCATION
					,Manifest.permission.RECORD_AUDIO};
			
			Utils.yLog(mDEBUG,"** Requesting PERMISSION 1st step **");
			ActivityCompat.requestPermissions(this, keys, PERMISSION_ALL);
	}

	public void verify2BGPermissions(){
		   	String[] keys_ = new String[]{
	  					 Manifest.permission.ACCESS_BACKGROUND_LOCATION
	  					};
			ActivityCompat.requestPermissions(this, keys_, PERMISSION_ALL);
			Utils.yLog(mDEBUG,"** Requesting PERMISSION 2 **");
	}


		// permission callback
	@Override
	public void onRequestPermissionsResult(int requestCode, 
		String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	
		boolean allGranted = true;

		// An empty result, as from a cancelled request, skips the loop and leaves allGranted true.
		for(int i = 0; i < permissions.length; i++) {
			Utils.yLog(true," TOP_permission check if granted => 0 ",grantResults[i]+" "+permissions[i]+" ");
			// A result holding only background location is the second request; on Android 10 and
			// up it starts the main flow without looking at its grant result.
			if (permissions[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && permissions.length == 1 ) {
				Utils.yLog(true,"!! This is 2nd step : BG Location granted for NEW OS >= 10");
				startMainActivityGPS();
				return;
			}
			if(grantResults[i] != PackageManager.PERMISSION_GRANTED ) {allGranted = false;}
		}

		// Below Android 10 the base permissions are all that is needed, so the start waits for the
		// countdown.
		if(allGranted && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) {
			Utils.yLog(true,"-- Start MainActivityGPS on OLD OS (OS < 10)");
			delay_startMainActivityGPS();
			return;
		} else if (allGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// On Android 10 and up nothing starts yet; the user must tap the
				// background-location button.
				Utils.yLog(true,"!! 1st step end : Click and Go to BG_Location Permission");
		} else {
			TextView msg = findViewById(R.id.permission_bad);
			msg.setText("Permission not granted\nExit\n\n許可が拒否されました\n閉じます");
			
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Utils.yLog(mDEBUG,"TOP >>","---------  3 sec delay and close ----------");
					finish();
				}
			}, 3000);
			
		}

	}// onRequestPermissionsResult
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
        setContentView(R.layout.topmain);
		// Up to Android 9 there is no background-location step, so its explanation and button are
		// hidden.
		if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			View bgtext = findViewById(R.id.texttop_2);
			bgtext.setVisibility(View.INVISIBLE);
			View bgButton = findViewById(R.id.how_to_escapepermission);
			bgButton.setVisibility(View.INVISIBLE);
		}
		Utils.yLog(mDEBUG, "--MainActivityTop--");	
		mycntx = MainActivityTop.this.getApplicationContext();
	
		FirebaseMessaging.getInstance().subscribeToTopic("test");
 
		BGLocPermission = findViewById(R.id.how_to_escapepermission);
		BGLocPermission.setOnClickListener(
		new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Utils.yLog(mDEBUG, "-- BGLocPermission button --");
				// call Permission 2nd step
				verify2BGPermissions();
			}
		});
		
		if (checkPermissionsAll(mycntx)) {
			startMainActivityGPS();
		} else {
			PermissionsRequest();
		}
		
	}
	
	void delay_startMainActivityGPS() {
		// The countdown runs 4000 ms and the start is posted at 5200 ms, so it comes 1200 ms after
		// the countdown ends.
		countdown(4000);
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startMainActivityGPS();
			}
		}, 5200);
	}
	
	void startMainActivityGPS() {
		Log.v("20jan09","*** MainActivityTOP *** Message exist *********");
		// If message and icon exist, send to chatclass
		if (getIntent().hasExtra("message") && getIntent().hasExtra("latilongi")) {
			// Both extras must be present; their values go to ShortCutChat as iconZ and
			// pushMsgBack and are also kept in the volatile fields.
			Intent intentC = new Intent(getApplication(), ShortCutChat.class);
			_iconZ = getIntent().getExtras().getString("latilongi");
			intentC.putExtra("iconZ", _iconZ);
			_backKillMsg = getIntent().getExtras().getString("message");
			intentC.putExtra("pushMsgBack", _backKillMsg);
			Log.v("21jun", "*** 4444 MainActivityTOP *** " + _iconZ+" : "+_backKillMsg);
			startActivity(intentC);
		} else {
		
			Intent intent = new Intent(getApplication(), MainActivityGPS.class);
			Log.v("20nov", "*** 3333 MainActivityTOP No Message & No icon exist *********");
			startActivity(intent);
		}
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        //　Activity一時停止
        super.onPause();
    }
	
    public void tstCentery(String z,String t ){
		Toast toast;
		// Only long, in any letter case, gives a long toast; any other value gives a short one.
		if (t.equalsIgnoreCase("long")) {
		     toast = Toast.makeText(this, z, Toast.LENGTH_LONG);
		}else {
			 toast = Toast.makeText(this, z, Toast.LENGTH_SHORT);
		}
		
	    // The green background and larger black text are applied to the toast's own view only
	    // below Android 10.
	    if( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
		      toast.getView().setBackgroundColor(Color.GREEN);
		      TextView text = (TextView) toast.getView().findViewById(android.R.id.message);
		      text.setPadding(30, 30, 30, 30);
		      text.setGravity(4);
		      text.setTextSize(20);
		      text.setTextColor(Color.BLACK);
	    }
	    toast.setGravity(Gravity.CENTER, 0,0);
		toast.show();
	}
	
	public void countdown(int timer) {
		CountDownTimer waitTimer = new CountDownTimer(timer, 1000) {

			//カウントダウン処理（毎秒）
			@Override
			public void onTick(long millisUntilFinished) {
		     		Log.v("21oct04", "====== "+millisUntilFinished);
		     		// Integer division drops the fraction, so a tick with 2500 ms left shows 2 sec
		     		// remain.
		     		tstCentery((millisUntilFinished / 1000) + " sec remain" , "short");      
			}
			//カウントダウン終了
			@Override
			public void onFinish() {
			}
		};
		// カウントダウンタイマー開始
		waitTimer.start();
	}
	
}
