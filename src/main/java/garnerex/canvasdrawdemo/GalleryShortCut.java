/*
 * Opens the web map page for the stored group in a browser, and closes itself once the browser
 * returns. With no stored group, it shows a message and closes after a delay.
 */
package garnerex.canvasdrawdemo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

public class GalleryShortCut extends FragmentActivity {

    final int OPEN_BROWSER_REQUEST_CODE = 551;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.galleryshortcut);

        // An empty marinaid value means no group has been set; any other value is used as the
        // myKey query parameter.
        String Id_ = Utils.getSharedPrefS("marinaid", getApplicationContext());

        Log.v("20july28","++++++++ "+Id_);

        if (!Id_.equals("")){

            // Started for a result so that onActivityResult fires when the user comes back, which
            // is what ends this activity.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/MainDisp_WebMapView.php?myKey="+Id_));
            startActivityForResult(intent, OPEN_BROWSER_REQUEST_CODE);

        }else{

            ((TextView) findViewById(R.id.goorquit)).setText(getResources().getString(R.string.nogroupquit));

            Handler handler = new Handler(Looper.getMainLooper());
            // Finishes after 5000 ms, giving the user time to read the message.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.v("20aug", "---------  3 sec delay and close ----------");
                    finish();
                }
            }, 5000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches finish the activity; only the logged label differs.
        if (requestCode == OPEN_BROWSER_REQUEST_CODE){

            Log.v("20aug","1  >>>>  "+requestCode+"  "+resultCode+" -1");
            finish();

        }else{
            Log.v("20aug","2 >>>>  "+requestCode+"  "+resultCode+" -1");
            finish();
        }
    }

    public void toastCenter(String msg, int length) {

        // A length of 0 gives a short toast and any other value a long one; the toast is centered
        // on screen.
        int Lg = (length == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        Toast toast = Toast.makeText(GalleryShortCut.this, msg, Lg);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
