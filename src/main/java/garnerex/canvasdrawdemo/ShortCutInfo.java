/*
 * Shows the app version, device name and current group, and lets the user pick and delete saved
 * groups. Saved groups sit in mHMap3, a map from group name to password that Utils loads under
 * "map" and that is written back after removals and in onStop. Its keys fill the popup list, which
 * opens from the group field's right-hand icon, and choosing one fills both fields. A long press
 * on delete checks the pair with the server off the UI thread. "case1" opens a confirmation dialog
 * given the group name, and this class's _deleteAllGroupInfo callback asks the server to delete
 * it; other replies either warn or just drop the group locally.
 */
package garnerex.canvasdrawdemo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

public class ShortCutInfo extends FragmentActivity implements myDialog.finishParentListener {

    final boolean mDEBUG=true;
    Context mContext;
    EditText ETgroup_;
    EditText ETpasswd_;
    ListPopupWindow lpw ;
    /**
     * The list that adaptlpw wraps. ArrayAdapter keeps this same list, so adaptlpw.remove also
     * removes from it.
     */
    List<String> adapterListlpw;
    ArrayAdapter<String> adaptlpw;
    /**
     * Group name to password. Replaced by the loaded map in onCreate.
     */
    HashMap<String,String> mHMap3 = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shortcut_info);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mContext=getApplicationContext();

        ETgroup_=findViewById(R.id.group);
        ETpasswd_ =findViewById(R.id.passwd);


        String marina = Utils.getSharedPrefS("marinaid",mContext);
        String yourname = Utils.getSharedPrefS("yourname",mContext);
        ETgroup_.setText(marina);
        ETpasswd_.setText(yourname);

        // Must be loaded before make_adapterList, which builds the popup list from this map's
        // keys.
        mHMap3 = new Utils().readFrom(mContext,"map");
        _Infor();

        Button deleteGroup=findViewById(R.id.deletegroup);
        deleteGroup.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                String group=ETgroup_.getText().toString();
                String passwd=ETpasswd_.getText().toString();
                // Both values must be letters or digits only, with the group at most 10 characters
                // and the password at most 8. "Sea01"/"pw12" passes; "sea_01" or an empty field
                // fails.
                if(group.matches("^[0-9a-zA-Z]+$") && passwd.matches("^[0-9a-zA-Z]+$") && group.length()<=10 && passwd.length()<=8) {
                    _justChkGroup(group, passwd);
                }else{
                    Utils.yLog(mDEBUG,mHMap3.size()+" ** Rejected del ** "+ group+" "+passwd);
                    Toast.makeText(mContext,"Not valid string : group/passwd",Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

                deleteGroup.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(mContext,"長押しでグループ情報削除\n(LongPress delete the group)",Toast.LENGTH_SHORT).show();
                    }
                });

        lpw = new ListPopupWindow(this);
        // Fills adapterListlpw, which the adapter below needs.
        make_adapterList();

        Utils.yLog(mDEBUG,"Popup Group++>> ", ""+adapterListlpw.size() ," "+ adapterListlpw);
        adaptlpw = new ArrayAdapter<>(this, R.layout.popup_spinner,adapterListlpw);
        lpw.setAdapter(adaptlpw);
        lpw.setAnchorView(ETgroup_);
        lpw.setModal(true);

        ETgroup_.setOnTouchListener(new View.OnTouchListener() {
            // Index into getCompoundDrawables, which returns left, top, right and bottom in that
            // order.
            final int DRAWABLE_RIGHT =2;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    // A lift within the icon's width of the right edge counts as a tap on the
                    // icon. With a 600px field and a 48px icon, x must be at least 552. Returning
                    // true consumes it; other touches fall through to normal editing.
                    if(event.getX() >= (v.getWidth() - ((EditText) v).getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        if(adaptlpw.getCount() >0){lpw.show();}
                        return true;
                    }
                }
                return false;
            }
        });
                lpw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ETgroup_.setTextColor(Color.BLACK);
                ETpasswd_.setTextColor(Color.BLACK);
                ETgroup_.setText(adapterListlpw.get(position));
                // The password shown is the one saved in the map for the chosen group.
                ETpasswd_.setText(mHMap3.get(adapterListlpw.get(position)));
                _infor2(adapterListlpw.get(position));  // Info  on adaptlpw.get(which) is selected group. Bcause not yet delete.

                Toast.makeText(mContext,"選択後はグループ削除\n(Then delete group)",Toast.LENGTH_SHORT).show();
                lpw.dismiss();
            }
        });
    }

    /**
     * Reports the saved current group, or "*Not set" when the "marinaid" pref is empty.
     */
    public void _Infor(){
        String groupsum;
        String gps=Utils.getSharedPrefS("marinaid",getApplicationContext());
        if(gps.equals(""))
        {
            groupsum="*Not set";
        }
        else
        {
            groupsum=gps;
        };
        String devicename=new Utils().mDeviceName(getApplicationContext());
        String versioninfo= getVersionInfo();
        String sum= "** App. Version etc **\n"
                +"Version = "+versioninfo+"\n"
                +"Device = "+devicename+"\n"
                +"Group = "+ groupsum;
        TextView vv=findViewById(R.id.versionetc_);
        vv.setText(sum);
    }

    /**
     * Same summary as _Infor, but with the given group in place of the saved one.
     */
    public void _infor2(String target){
        String devicename=new Utils().mDeviceName(getApplicationContext());
        String versioninfo= getVersionInfo();
        String sum= "** App. Version etc **\n"
                +"Version = "+versioninfo+"\n"
                +"Device = "+devicename+"\n"
                +"Group = "+ target;
        TextView vv=findViewById(R.id.versionetc_);
        vv.setText(sum);
    }


    /**
     * Returns "v" plus the versionName, or "" if this package cannot be looked up.
     */
    private String getVersionInfo() {
        String ret = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ret = "v" + packageInfo.versionName;
            // To get build version, may use packageInfo.versionCode
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Uses a new executor per call and shuts it down right after queueing, so the thread ends once
     * this one check is done.
     */
    public void _justChkGroup(final String group_,final String passwd_){
        final Handler handler = new Handler(Looper.getMainLooper());

        ExecutorService executor= Executors.newSingleThreadExecutor();
        executor.execute((new Runnable() {
            @Override
            public void run() {

                final String fromsql= Fragment1.sendMessageGrp("CHK,GROUP," + group_ + "," + passwd_, "https://www.groupserver.example/phpTest.php");

                handler.post((new Runnable() {
                    @Override
                    public void run() {
                        // Replies are sorted only by prefix. Any reply starting "case1" opens the
                        // confirmation dialog, "case2" means wrong password, and any other reply
                        // is treated as the group being gone.
                        if(fromsql.matches("^case1.*$")){
                            // Server OK. Delete same name group INFO.
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            myDialog dialog = myDialog.newInstance("deletegroup" , "グループを削除(Delete Group)","*危険 : チャットができなくなり、グループメンバーの位置も見えなくなる。\n(Caution! : Can not either text nor see others location)",group_);
                            dialog.show(fragmentManager, null);
                        }else if(fromsql.matches("^case2.*$")){
                            Toast.makeText(mContext, "Group exists but Password wrong", Toast.LENGTH_LONG).show();
                            Utils.yLog(mDEBUG,"++ case2 responce = "+fromsql);

                        }else{
                            //Group does not exist. Remove from mHMap3, and adaptlpw etc.
                            Toast.makeText(mContext, "Group not exist", Toast.LENGTH_LONG).show();
                            Utils.yLog(mDEBUG,"++ case3 responce = "+fromsql);
                            delFromAdapter(group_);
                        }
                    }
                }));
            }
        }));
        executor.shutdown();
    }


    /**
     * Works on the adapter before reading adapterListlpw, because the adapter's remove changes
     * that same list, so index 0 is a group that remains.
     */
    public void delFromAdapter(final String fromsqlgrp_){
        // Remove the group from the popup list and the saved map, then show the first remaining group
        if(mHMap3.containsKey(fromsqlgrp_))
        {
            adaptlpw.remove(fromsqlgrp_);
            adaptlpw.notifyDataSetChanged();
            mHMap3.remove(fromsqlgrp_);
            new Utils().writeto(mContext,mHMap3,"map");
        }
        // With no groups left, both fields and both prefs become empty. Since the list comes from
        // HashMap keys, "first" is whatever order the key set gave.
        String group="",passwd="";
        if(mHMap3.size()>0) group=adapterListlpw.get(0);
        if(mHMap3.size()>0) passwd=mHMap3.get(adapterListlpw.get(0));
        ETgroup_.setText(group);
        ETpasswd_.setText(passwd);
        // The prefs are overwritten even when the group was not in the map, so the current group
        // becomes the first remaining entry either way.
        Utils.putSharedPrefS("marinaid",group,mContext);
        Utils.putSharedPrefS("yourname",passwd,mContext);

    }


    /**
     * Needs a saved "devicename" before sending, though only the group name is posted. Any call
     * that returns without an IOException counts as deleted, whatever its body says, and then the
     * group is also dropped locally.
     */
    @Override
    public void  _deleteAllGroupInfo(final String _groupname){
        final OkHttpClient client = new OkHttpClient();
        String devicename=Utils.getSharedPrefS("devicename", mContext);
        if( devicename.equals("")) {
            Toast.makeText(mContext, "デバイス名がない。アプリを一度開いてください\n(Open App once to set devicename",Toast.LENGTH_LONG ).show();
            return;
        }
        final FormBody formBody = new FormBody.Builder()
                .add("Group", _groupname )
                .build();
        final okhttp3.Request request = new okhttp3.Request.Builder()
                .url("http://www.groupserver.example/deleteAllGroupInfo.php")
                .post(formBody)
                .build();

        final Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor= Executors.newSingleThreadExecutor();
        executor.execute((new Runnable() {
            @Override
            public void run() {
                Log.v("20sep", "***** Replace executor 22");
                ResponseBody body = null;
                try {
                    body=client.newCall(request).execute().body();
                    // body.string reads the whole reply for the log; the finally block then closes
                    // the body on every path.
                    Utils.yLog(mDEBUG,"aug13","---->> Requesting /deleteAllGroupInfo.php to delete : ", _groupname, "\nreturn = ", body.string());

                } catch (IOException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext,"削除できない(Not deleted) : " +_groupname,Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                } finally {
                    if (body != null) {
                        body.close();
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext,"削除しました(Deleted) : " +_groupname,Toast.LENGTH_SHORT).show();
                        Utils.yLog(mDEBUG,"sep13","---->> Deleted group : ", _groupname);
                        delFromAdapter(_groupname);
                    }
                });
            }
        }));
        executor.shutdown();
    }

    /**
     * The list is a copy of the key set, so changes to the adapter do not reach the map;
     * delFromAdapter therefore removes from both. On a repeat call the old list is emptied before
     * being replaced.
     */
    public void  make_adapterList(){

        if(adapterListlpw !=null) {
            adapterListlpw.clear();
        }
        if(mHMap3 != null) {
            adapterListlpw=new ArrayList(mHMap3 .keySet());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the map each time the screen stops, so removals persist even without a delete.
        new Utils().writeto(mContext,mHMap3, "map");
    }

    /**
     * Called back by myDialog to close this screen.
     */
    @Override
    public void finishParent() {
        finish();
    }
}
