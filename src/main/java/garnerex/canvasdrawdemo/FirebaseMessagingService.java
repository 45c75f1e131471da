/*
 * Receives Firebase Cloud Messaging events: new tokens are saved to shared preferences, and each
 * incoming data message is stored in a message history and then routed either to a running screen
 * or to a system notification. onMessageReceived reads the gname, message and latilongi fields,
 * drops a message equal to the previous one, then picks a route from static flags on longService
 * and MainActivityGPS. In-app delivery goes through a local LocationNow broadcast or through
 * msgFromApp, which pushes a three-element array into a view model. Background cases call
 * showNotification, which builds the tap target and posts the notification.
 */
package garnerex.canvasdrawdemo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Set to true, so yLogv writes to the verbose log.
     */
    final boolean mDEBUG = true;
    String _groupname, _webMsg;
    /**
     * Static, so it outlives a single service instance within the same process. Only the
     * immediately preceding message is compared, so a repeat of an earlier message is still
     * delivered.
     */
    static String prev_webMsg = "";

    @Override
    public void onNewToken(String token) {
        Log.v("NEW_TOKEN", token);
        Utils.putSharedPrefS("fcmtoken", token, getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        _groupname = remoteMessage.getData().get("gname");
        _webMsg = remoteMessage.getData().get("message");
        String latilongi = remoteMessage.getData().get("latilongi");

        Utils.yLog(mDEBUG,"firebaseMsgRcv", " ===> ", latilongi, _groupname, ";", _webMsg,";iamforeground=",""+MainActivityGPS._iamForeground,""+longService.chattingByShortCut);

        // ignore a message identical to the previous one
        if (_webMsg.equals(prev_webMsg)) {
            Utils.yLog(true,"!!! Same message comes/ignore :: ", prev_webMsg, _webMsg);
            return;
        }

        prev_webMsg = _webMsg;

        Utils utils = new Utils();
        // Read-modify-write of the stored history: the new message is appended and the whole list
        // is written back under msghistorypref.
        ArrayList<String> arrayList = utils.getStringArrayPref(getApplicationContext(), "msghistorypref");
        arrayList.add(_webMsg);
        utils.putStringArrayPref(getApplicationContext(), "msghistorypref", arrayList);
        arrayList.clear();

        // Messages whose text starts with WEB:: count as coming from the web; all others count as
        // coming from the app.
        boolean messageFromWeb = _webMsg.matches("^WEB::.*$");
        boolean _iamForeground = MainActivityGPS._iamForeground;

        // The map screens are checked first and take priority over the web/app and
        // foreground/background cases. Their text gets every @ turned into a line break and is
        // prepended to msgHistory before the broadcast.
        if (longService._MapsHelpOn) {
            _webMsg = _webMsg.replace("@", "\n");
            longService.msgHistory = _webMsg + "\n\n" + longService.msgHistory;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("LocationNow").putExtra("messageX", "MapsHelp").putExtra("marina", _webMsg));
        } else if (longService._MapsActivityOn) {
            _webMsg = _webMsg.replace("@", "\n");
            longService.msgHistory = _webMsg + "\n\n" + longService.msgHistory;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("LocationNow").putExtra("messageX", "MapsActivity").putExtra("marina", _webMsg));
        } else if (messageFromWeb && _iamForeground) {  //WEB foreground
            Utils.yLog(true,"Message from WEB foreback= ",""+_iamForeground);
            msgFromApp("dumy", "marinaMessage", _webMsg);
            showNotification(_groupname, _webMsg, "webfore");

        } else if (messageFromWeb && !_iamForeground) { //WEB background
            Utils.yLog(true,"==== Message from Web ==== ",""+_iamForeground);
            showNotification(_groupname, _webMsg,"webback");

        } else if (!messageFromWeb && _iamForeground) { //app foreground
            Utils.yLog(true,"MessageService 78 == ", "" + longService.chattingByShortCut, "" + _iamForeground, "" + longService._MapsHelpOn, "" + longService._MapsActivityOn);
            msgFromApp(latilongi, "msgfromApp", _webMsg);

        } else if (!messageFromWeb && !_iamForeground) {    // != WEB, app background
            // With the app in the background, an open shortcut chat still receives the message
            // in-app instead of as a notification.
            if (longService.chattingByShortCut && ShortCutChat.iAmAlive) {
                Utils.yLog(true,"FBMsgRcv 5","" + latilongi,"msgfromApp",_webMsg);
                msgFromApp(latilongi, "msgfromAppSC", _webMsg);   //shown in ShortCutChat

            }else {
                Utils.yLog(true,"MessageService fore","" + _iamForeground);
                showNotification(_groupname, _webMsg,"appback");
            }
        }else{
            Utils.yLog(true,""," ======== MessagingService ELSE =======");
        }
    }

    /**
     * Packs the array as [kind, content, latiLongi]. msgfromAppSC goes to ShortCutChat's view
     * model; every other kind goes to MainActivityGPS's.
     */
    public void msgFromApp(String latiLongi, String kind, String cont) {

        String[] arry = new String[3];
        arry[0] = kind;
        arry[1] = cont;
        arry[2] = latiLongi;

        if (kind.equals("msgfromAppSC")){
            ShortCutChat.viewModelMsgX.setMarinaIconx(arry);
        }else {
            MainActivityGPS.viewModelMsgX.setMarinaIconx(arry);
        }

    }

    private void showNotification(String gname, String webMessage, String whichone){

        Utils.yLog(true,"20aug"," == show notification msg & which ==> ",webMessage,whichone);

        Intent intent = null;
        String title = "Group : "+gname;

        if (whichone.equals("webfore")){
            intent = new Intent(this,JustMsg.class);
            intent.putExtra("keyName",webMessage);
            intent.putExtra("msgTitle","");
        }else if (whichone.equals("webback")) {
            intent = new Intent(this, JustMsg.class);
            intent.putExtra("keyName", webMessage);
        }else if (whichone.equals("appback")){

            // Messages mentioning a picture open the group's web map page in a browser, with the
            // group name as the key. All other messages open JustMsg with only the first @ turned
            // into a line break.
            if (webMessage.contains("icture") || webMessage.contains("写真")){
                String url = "http://www.app.example/MainDisp_WebMapView.php?myKey="+gname;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            }else {
                intent = new Intent(this, JustMsg.class);
                intent.putExtra("keyName", webMessage.replaceFirst("@", "\n"));
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "my_channel_id_01")

                .setColor(Color.MAGENTA)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVibrate(new long[]{0, 500, 250, 500, 250, 500})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.fcm))  //Large icon in drawer
                .setAutoCancel(true)    //close the notification when touched
                .setContentTitle(title)  //Title set
                .setContentText(webMessage) //Body set


        ;

        // webfore builds an intent but attaches none, so that notification has no tap action.
        // Request code 0 with FLAG_UPDATE_CURRENT refreshes the extras of any existing matching
        // PendingIntent.
        if (!whichone.equals("webfore")){   //app in foreground gets no PendingIntent

            PendingIntent pendingIntent2 = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent2);
        }

        NotificationManager mnotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8.0 and later, the notification needs a channel with the same ID the builder
        // uses. Recreating an existing channel does not change its importance, lights or
        // vibration.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("my_channel_id_01", "My Notifications", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Channel description");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(true);
            mnotificationManager.createNotificationChannel(channel);
        }

        // A fixed ID of 0 means each new notification replaces the one still shown.
        mnotificationManager.notify(0, builder.build());
    }

    public void yLogv(String tag, String msg){
        if (mDEBUG) Log.v(tag,msg);
    }

    public void putSharedPrefS(String item, String val) {

        // Nothing is written when MainActivityGPS has not set its preferences; otherwise commit
        // writes synchronously.
        if (MainActivityGPS.shared_Pref == null) return;

        SharedPreferences.Editor editor;
        editor = MainActivityGPS.shared_Pref.edit();
        editor.putString(item, val);
        editor.commit();
    }
}
