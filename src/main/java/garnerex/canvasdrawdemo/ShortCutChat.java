/*
 * Runs a group chat screen. Saved messages are loaded from a preference, trimmed to the newest 30
 * and shown newest first, each with a running number. Messages are sent through
 * Utils.execute_asyncChat, and incoming ones arrive through the viewModelMessageX observer, keyed
 * by the tag in strings[0]. A long press on the join button checks the group and password locally,
 * then on the server in the background; on success the push token is registered and the group is
 * stored. A 10-second voice input fills the message box. onStop saves the group map and trimmed
 * history and then empties the list, and onRestart reloads it.
 */
package garnerex.canvasdrawdemo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ShortCutChat extends AppCompatActivity implements myDialog.finishParentListener
{
    /**
     * True only between onResume and onPause; being static, it can be read elsewhere in the
     * package without an instance.
     */
    static boolean iAmAlive;
    final boolean mDEBUG = false;
    /**
     * msgs holds the whole displayed transcript, newest entry first, and msgCounter the number the
     * next entry gets; both are static, so onCreate resets them to avoid carrying old text into a
     * new instance.
     */
    static String msgs = "";
    static int msgCounter = 1;
    private Intent intent;
    /**
     * Static; a new recognizer is built on each voice tap in initRecognizer and destroyed and
     * nulled in onStop, which is why the countdown end checks it for null.
     */
    private static SpeechRecognizer voiceRecognizer;
    private TextView voiceInputSwitch;

    /**
     * Set once the recognizer reports it is ready; onResults drops results that arrive before
     * that.
     */
    private boolean recognizeActive;
    /**
     * Volatile flag, true from startRecognizer until the countdown finishes, so a second voice tap
     * during that window only shows a toast.
     */
    private volatile boolean onGoingRecog = false;
    Context mContext;

    ArrayAdapter<String> adaptlpw;
    List<String>  adapterListlpw;
    /**
     * Group name to password map, loaded from storage under "map"; its keys feed the popup list
     * and onStop writes it back.
     */
    HashMap<String,String> mHMap3 = new HashMap<>();

    public static viewModelMessageX viewModelMsgX;
    ListPopupWindow lpw;
    EditText _msgx;
    ArrayAdapter<String> msgAdapter;
    /**
     * Backing list of the autocomplete adapter; updateNotify_msgAdapter refills this same list in
     * place so the adapter, which holds the reference, sees the new templates.
     */
    volatile ArrayList<String> tmplMsgList = new ArrayList<>();
    Utils util_g = new Utils();
    /**
     * Raw messages, oldest first, persisted under "msghistorypref"; display numbering and trimming
     * both rely on that order.
     */
    ArrayList<String> msgHistory; // to save
    private boolean permissionthis = false;
    /**
     * History cap used both when loading and when saving.
     */
    int savedMsgNumber = 30;
    static volatile String prev_msgsBG = "";


    /**
     * Without network the chat panel is hidden and a dialog is shown instead of the tutorial; with
     * network the tutorial appears unless the stored preference is "never".
     */
    public void checkNetAndTutorial(String shortchatpref){
        FragmentManager fm = getSupportFragmentManager();
        if(!Utils.isNetworkAvailable(getApplication())){
            findViewById(R.id._chatpanel).setVisibility(View.INVISIBLE);
            myDialog.newInstance("NoNet-fromShortCutChat","No Network(ネットワーク無し)","Connect net and retry\nネットが必要です","dummy").show(fm,null);
        }else{ //dialog show
            if(!shortchatpref.equals("never")){_showTutorial();}
        }
    }

    public void _showTutorial(){
        FragmentManager fm = getSupportFragmentManager();
        myDialog.newInstance("NetOK-fromShortCutChat","",">>How to start : 始め方<<\n\nLongPress \"Join Group Chat\" after group/password input or selection\n\nグループとパスワードを入力/選択して\"グループ参加\"を長押","dummy").show(fm,null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shortcutchat_);

        mContext = this.getApplicationContext();

        util_g.mDeviceName(mContext);
        // Preference deciding whether the how-to dialog is shown; an empty value still shows it,
        // since only "never" suppresses it.
        String shortchatpref = Utils.getSharedPrefS("scchatdesc",mContext);
        checkNetAndTutorial(shortchatpref);

        // The group and password are stored under the keys "marinaid" and "yourname"; the fields
        // are prefilled from them and the send handler reads the group back from "marinaid".
        String groupid = Utils.getSharedPrefS("marinaid", mContext);
        String passwd  = Utils.getSharedPrefS("yourname", mContext);
        String nameonmap = Utils.getSharedPrefS("nameonmap",mContext);

        mHMap3 = util_g.readFrom(mContext, "map");
        EditText ETgroup_ = findViewById(R.id.group);
        EditText ETpasswd_ = findViewById(R.id.passwd);
        EditText ETnamemap_ = findViewById(R.id.nameonmap);
        ETgroup_.setText(groupid);
        ETpasswd_.setText(passwd);
        ETnamemap_.setText(nameonmap);

        // Keeps the screen on while this chat is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final TextView _textView = findViewById(R.id.showtext1_);
        TextView sendView = findViewById(R.id.sendmsgbtn);
        Button validateButton = findViewById(R.id.validateuidpwd);
        msgCounter = 1;
        msgs = "";
        // GET CHAT SAVE
        msgHistory = util_g.getStringArrayPref(mContext, "msghistorypref");
        if(msgHistory != null){
            // Drops the oldest entries so only the last 30 stay: clearing the subList view removes
            // them from msgHistory itself. With 45 entries, indices 0 to 14 go and 15 to 44
            // remain.
            if(msgHistory.size() > savedMsgNumber){
                List<String> subLSTedit = msgHistory.subList(0, msgHistory.size() - savedMsgNumber);
                subLSTedit.clear();
            }
            // Each entry is prepended, so the newest is on top while numbers rise from the oldest.
            // For a, b, c the text becomes "3    >> c", then "2    >> b", then "1    >> a"; %-4d
            // pads the number to four characters, left aligned.
            for(String p : msgHistory){
                String top = String.format("%-4d",msgCounter++)+ " " + atMark2cr(p);
                msgs = top + "\n\n" + msgs;
            }
            _textView.setText(msgs);
        }else{
            Utils.yLog(mDEBUG,"msglistCheck","msgList == NULL");
        }

        if(getIntent().getExtras() != null){
            String pushMsg = getIntent().getExtras().getString("pushMsgBack");
            // A message passed in the "pushMsgBack" extra is added only when history loaded and
            // the text is not already there, so the same push is not listed twice.
            if(pushMsg != null && msgHistory != null) {
                if (!msgHistory.contains(pushMsg)) {
                    msgHistory.add(pushMsg);
                    String top = String.format("%-4d", msgCounter++) + " " + atMark2cr(pushMsg);
                    msgs = top + "\n\n" + msgs;
                    _textView.setText(msgs);
                }
            }
        }else{
            Log.v("21jun","ShortCutChat data is not PASSED !! WHY");
        }

        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without network a simple dialog is shown and nothing is sent.
                if(!Utils.isNetworkAvailable(getApplication())){
                    DialogFragment dialog = new simpleDialogFrag();
                    dialog.show(getSupportFragmentManager(),"my_dialog");
                    return ;
                }
                // Every "ERROR_CLIENT" substring is removed before the empty check, so a box
                // holding only that text counts as no message.
                String _msg = _msgx.getText().toString().replace("ERROR_CLIENT","");

                if(_msg.equals("")){util_g.toastCenter(mContext,"No Message",0); return; }
                String nameonmap = ETnamemap_.getText().toString();
                // A chat name is required; the entered one is saved so the observer can later
                // replace it with "Me".
                if(nameonmap.equals("")){util_g.toastCenter(mContext,"No Chat name!!",0); return; }
                else{
                    Utils.putSharedPrefS("nameonmap",nameonmap,mContext);
                }
                hideKB_afterSend();
                // The group comes from the preference, not the group field, so only a group stored
                // by a long press on the join button is used.
                String groupid = Utils.getSharedPrefS("marinaid", mContext);
                // The send is asynchronous and nothing is added to history here; history grows
                // only in the observer and from the push extra.
                Utils.execute_asyncChat(groupid,_msg,mContext);
                _msgx.setText("");
            }
        }
        );
        sendView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Clears history and display. Numbering restarts at 0, because msgCounter++ uses
                // the old value.
                msgHistory.clear();
                msgCounter = 0;
                _textView.setText("");
                // The empty list is saved at once, so the cleared history stays cleared even if
                // onStop is never reached.
                util_g.putStringArrayPref(mContext,"msghistorypref",msgHistory);
                msgs = "";
                return true;
            }
        }
        );
        validateButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String group  = ETgroup_.getText().toString();
                String passwd = ETpasswd_.getText().toString();
                String nameonmap_ = ETnamemap_.getText().toString();
                // Both values must be ASCII letters or digits only, the group at most 10 and the
                // password at most 8 characters; "abc-1" fails on the hyphen and an empty value
                // fails the + quantifier.
                if(group.matches("^[0-9a-zA-Z]+$") && passwd.matches("^[0-9a-zA-Z]+$") && group.length() <= 10 && passwd.length() <= 8){
                    // putIfAbsent keeps an existing password for a known group; only a successful
                    // server check replaces it with put.
                    mHMap3.putIfAbsent(group,passwd);
                    // Saved before the server check, so the stored group changes even when the
                    // check later fails.
                    Utils.putSharedPrefS("marinaid", group,mContext);
                    Utils.putSharedPrefS("yourname",passwd,mContext);
                    _chkRegistGroupPasswd(group,passwd, nameonmap_);
                }else{
                    Utils.yLog(mDEBUG,mHMap3.size() + " ** Rejected Add ** " + group + " "+ passwd);
                    Toast.makeText(mContext,"Not valid string : group/passwd",Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        // A short tap only tells the user to long press.
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toastCenter(mContext,"長押しでグループ参加\n(LongPress join the group)","short");
                }
        });

        // The ViewModel is scoped to this activity; the static field lets other classes reach it
        // to post messages.
        viewModelMsgX = new ViewModelProvider(this).get(viewModelMessageX.class);
        final Observer<String[]> observerX = new Observer<String[]>() {
            @Override
            public void onChanged(String[] strings) {
                // strings[0] is a tag: "msgfromAppSC" carries a chat message in strings[1],
                // "marinaMessage" text shown in a dialog, and "groupPassCheck" is only logged.
                if(strings[0].equals("msgfromAppSC")){
                    Utils.yLog(mDEBUG,"ShortCutChat 2 observer called ",strings[0],strings[1],strings[2]);
                    String nameonmap = Utils.getSharedPrefS("nameonmap",mContext);
                    // The chat name is quoted, so brackets or other regex symbols in it match
                    // as plain text. The result is also written back into the array.
                    String mesg = strings[1] = strings[1].replaceFirst(Pattern.quote(nameonmap), "Me");
                    Utils.yLog(true,"shortcutchat3 name = ",nameonmap,mesg);
                    msgHistory.add(mesg);
                    // Incoming entries are padded to five characters, one wider than entries built
                    // at load time.
                    String top = String.format("%-5d",msgCounter++) + " " + atMark2cr(mesg);
                    msgs = top + "\n\n" + msgs;
                    _textView.setText(msgs);
                    // Scrolls so the new entry, placed at the top of the text, is in view.
                    scrollup();
                }else if(strings[0].equals("marinaMessage")){
                    FragmentManager fm = getSupportFragmentManager();
                    String daytime = Utils.getNowDateChat(mContext);
                    myDialog.newInstance("foreground","ウェブからメッセージです("+daytime+")",strings[1],"dummy").show(fm,null);
                }else if(strings[0].equals("groupPassCheck")){
                    Utils.yLog(false," Return from GroupOperation");
                    Utils.yLog(mDEBUG,strings);
                }
            }
        };
        // Observing with this activity as owner stops delivery when it is destroyed.
        viewModelMsgX.getMarinaIconx().observe(this, observerX);

        lpw = new ListPopupWindow(this);
        // Must run before the adapter is built, because it creates adapterListlpw from the map
        // keys.
        make_adapterList();
        Utils.yLog(mDEBUG,"Popup Group++>> ",adapterListlpw.size()+"", " "+adapterListlpw);
        adaptlpw = new ArrayAdapter<>(this,R.layout.popup_spinner,adapterListlpw);
        lpw.setAdapter(adaptlpw);
        lpw.setAnchorView(ETgroup_);   // location where popup
        lpw.setModal(false);        // focusable or not
        ETgroup_.setOnTouchListener(new View.OnTouchListener() {
            final int DRAWABLE_RIGHT = 2;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    // Index 2 of getCompoundDrawables is the right-hand drawable; a release inside
                    // its width from the right edge opens the popup, and that touch is consumed
                    // even when the list is empty.
                    if(event.getX() >= (v.getWidth() - ((EditText) v).getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())){
                        if(adaptlpw.getCount() > 0){
                            lpw.show();
                        }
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
                // Fills both fields from the map for the chosen group; the user must still long
                // press the join button to apply it.
                ETpasswd_.setText(mHMap3.get(adapterListlpw.get(position)));
                util_g.toastCenter(mContext, getResources().getString(R.string.pushvalidate), 999);
                lpw.dismiss();
            }
        });

        voiceInputSwitch = findViewById(R.id.voicerecog);
        voiceInputSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks a new recognizer while the 10-second countdown runs.
                if(onGoingRecog){
                    Toast.makeText(mContext,"Voice running now!",Toast.LENGTH_SHORT).show();
                    return;
                }
                String vElang = Utils.getSharedPrefS("tmplvoicelang_JPEN",mContext);
                initRecognizer(vElang);
                startRecognizer();
            }
        });

        final TextView swTmplLang = findViewById(R.id.tmplvoicelang);
        swTmplLang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lang = swTmplLang.getText().toString();
                // Toggles between JP and EN; any other label text becomes JP.
                if(lang.equals("JP")){lang = "EN";}else{lang = "JP";}
                swTmplLang.setText(lang);
                Utils.putSharedPrefS("tmplvoicelang_JPEN",lang,mContext);
                String[] list_  = util_g.readToTmplateAnyway(lang,mContext);
                // Passes the tag that triggers notifyDataSetChanged, since the adapter already
                // exists here.
                updateNotify_msgAdapter(list_,"needUpdateNotify");
                Log.v("21july11","--- msgAdapter is updated : " + tmplMsgList.size());
            }
        });
        String lang = util_g.getJPorEN(mContext);
        swTmplLang.setText(lang);
        String[] templates = util_g.readToTmplateAnyway(lang,mContext);
        // The adapter is created only below, so msgAdapter is still null here and the tag that
        // skips notification is required.
        updateNotify_msgAdapter(templates,"NoNeedUpdateNotify");
        _msgx = findViewById(R.id.msgtosend);
        // Both fields refer to the same view id, used as a plain EditText for reading and as the
        // autocomplete view for templates.
        MyAutoCompleteTextView auto = findViewById(R.id.msgtosend);
        msgAdapter = new AutoLocationAdapter(this,R.layout.each_item,tmplMsgList);
        auto.setAdapter(msgAdapter);
    }

    /**
     * Refills the shared list in place; only the exact tag "needUpdateNotify" makes the adapter
     * refresh, and any other value leaves the refresh to whoever creates the adapter.
     */
    public void updateNotify_msgAdapter(String[] listTmpl, String methodTag){
        tmplMsgList.clear();
        for(int i = 0; i < listTmpl.length; i++){
            tmplMsgList.add(listTmpl[i]);
        }
        if(methodTag.equals("needUpdateNotify")){
            msgAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Builds a fresh list from the map keys in HashMap order, which is not insertion order; a null
     * map leaves the previous list.
     */
    public void make_adapterList(){
        if(adapterListlpw != null){ adapterListlpw.clear(); }
        if(mHMap3 != null){adapterListlpw = new ArrayList<String>(mHMap3.keySet());
        }
    }

    public void hideKB_afterSend(){
        View view = this.getCurrentFocus();
        // Only a focused view carries the window token needed to close the keyboard.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void  scrollup(){
        final ScrollView scrv_ = this.findViewById(R.id.chat_);
        // Posting with a 50 ms delay lets the new text lay out before scrolling to the
        // ScrollView's top position.
        scrv_.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrv_.scrollTo(0,scrv_.getTop());
            }
        }, 50);
    }
    /**
     * Each "@" becomes an HTML line break plus eight non-breaking spaces, then the HTML is
     * rendered and the plain text kept. "Me:hi@there" turns into ">> Me:hi", then a line with
     * eight spaces and "there"; any other markup in the message is also interpreted and its tags
     * dropped.
     */
    public String atMark2cr(String input){
        String converted = ">> " + input.replace("@","<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        SpannableString sx = new SpannableString(HtmlCompat.fromHtml(converted,HtmlCompat.FROM_HTML_MODE_LEGACY));
        return sx.toString();
    }
    @Override
    protected void onStop(){
        super.onStop();
        // Persists the group map, including entries added by putIfAbsent before any server check.
        util_g.writeto(mContext,mHMap3,"map");
        if(msgHistory != null){
            // Same trim as at load: keeps only the newest 30 before saving.
            if(msgHistory.size() > savedMsgNumber){
                List<String> subLSTedit = msgHistory.subList(0, msgHistory.size() - savedMsgNumber);
                subLSTedit.clear();
            }
            util_g.putStringArrayPref(mContext,"msghistorypref",msgHistory);
            // History is emptied after saving. onCreate or onRestart reloads it from the preference.
            msgHistory.clear();
        }
        Log.v("21jun", "-- SC CHAT ----21jun 21july02 voice recognition exit" );
        // Releases the recognizer; the running countdown checks for null so it does not call
        // stopListening on it.
        if(voiceRecognizer != null){
            voiceRecognizer.destroy();
            voiceRecognizer = null;
            toastCenter(mContext,getResources().getString(R.string.voice_stop), "short");
        }
        Utils.yLog(mDEBUG,"ShortCutChat","*** onStop takes place *** save list size = "+msgHistory.size());
    }

    /**
     * Sends "CHK,GROUP,group,password" off the main thread through Fragment1.sendMessageGrp and
     * handles the reply on the main thread. A reply starting "case1" registers the push token and
     * stores the group, "case2" shows a password message, and anything else opens the group
     * operations dialog.
     */
    public void _chkRegistGroupPasswd(String group_,String passwd_, String nameonmap_){
        final Handler handler = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String fromsql;
                String message = "CHK,GROUP,"+ group_ + "," + passwd_;
                String urlName = "https://www.chat-server.example/phpTest.php";
                fromsql = Fragment1.sendMessageGrp(message,urlName);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // matches needs the whole reply to fit; since "." does not cross line
                        // breaks, a reply with a newline after "case1" goes to the last branch.
                        if(fromsql.matches("^case1.*$")){
                            Log.v("20apr10", "****************** fragment firebase" );
                            String token = Utils.getSharedPrefS("fcmtoken",mContext);
                            // Token registration runs on its own background thread, so the lines
                            // below do not wait for it.
                            _registerToken(token,group_);
                            // Adds to the popup list only for a group not yet in the list, avoiding
                            // duplicates.
                            if(adaptlpw.getPosition(group_) < 0){
                                adaptlpw.add(group_);
                                adaptlpw.notifyDataSetChanged();
                            }
                            // put replaces any password kept earlier by putIfAbsent, and the map
                            // is saved at once instead of waiting for onStop.
                            mHMap3.put(group_,passwd_);
                            Utils utils = new Utils();
                            utils.writeto(mContext,mHMap3,"map");
                            Utils.putSharedPrefS("marinaid", group_,mContext);
                            Utils.putSharedPrefS("yourname",passwd_,mContext);
                            // A blank chat name is replaced by "noname" and the user is told.
                            if(!nameonmap_.equals("")){
                                Utils.putSharedPrefS("nameonmap",nameonmap_,mContext);
                            }else{
                                Utils.putSharedPrefS("nameonmap","noname",mContext);
                                util_g.toastCenter(mContext,"** Name is Blank! Use \"noname\" ** ",0);
                            }
                                Utils.yLog(mDEBUG,mHMap3.size() + " ** Added ** " + group_ + " "+ passwd_);
                        }else if(fromsql.matches("^case2.*$")){
                            String mess = getResources().getString(R.string.gOKpBAD) + "\n---> "+passwd_+" <---";
                            util_g.toastCenter(mContext,mess,9);
                        }else{
                            Utils.yLog(mDEBUG,"*case3 -> groupOperation ** "+group_ +" "+passwd_+" : " + fromsql);
                            FragmentManager fm = getSupportFragmentManager();
                            GroupOperations.newInstance("regist20aprchat", "", "")
                                    .show(fm, null);
                        }
                    }
                });
            }
        });
    }


    /**
     * Posts the token, group and device name as a form to the registration endpoint on a
     * background thread. On success the token and group are saved under several preference keys;
     * on an IOException only a failure toast appears. Without a stored device name nothing is
     * sent.
     */
    public void _registerToken(final String token,final String _groupnameX_){
        final OkHttpClient client = new OkHttpClient();
            String devicename = Utils.getSharedPrefS("devicename", mContext);
        if(devicename.equals("")){
            Toast.makeText(mContext,"デバイス名がない。アプリを一度開いてください\n(Open App once to set devicename",Toast.LENGTH_SHORT).show();
            return;
        }
        FormBody requestBody = new FormBody.Builder()
                .add("Token",token)
                .add("Group_", _groupnameX_)
                .add("Device_",devicename)
                .build();
        final Request request = new Request.Builder()
                .url("https://www.chat-server.example/FCM/register3.php")
                .post(requestBody)
                .build();
        final Handler handler = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Log.v("20sep", "***** Replace executor 22" );
                Response response = null;
                try{
                    // A synchronous call is fine here because it runs on the executor thread, not
                    // the main thread.
                    response = client.newCall(request).execute();
                    ResponseBody rb = response.body();
                    // string() reads the whole body to log it.
                    Utils.yLog(mDEBUG,"aug13","---->> Requesting /FCM/register3.php to register Token : ",_groupnameX_,"\nreturn = ",rb.string());
                }catch(IOException e){
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            util_g.toastCenter(mContext,"登録できない(Not registered) : "+_groupnameX_,0);
                        }
                    });
                    return;
                }
                finally {
                    if(response != null){
                        response.body().close();
                    }
                }
                // This runs only when the request went through. An IOException shows the toast above.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        util_g.toastCenter(mContext,getResources().getString(R.string.registered_)+" : "+_groupnameX_,0);
                        Utils.putSharedPrefS("RegisteredToken",token,mContext);
                        Utils.putSharedPrefS("RegisteredGname",_groupnameX_,mContext);
                        Utils.yLog(mDEBUG,"sep13","---->> Registered /FCM/register3.php to register Token : ",_groupnameX_);
                        // The group is stored again as current group only after the server
                        // accepted the token.
                        Utils.putSharedPrefS("marinaid",_groupnameX_,mContext);
                        Utils.putSharedPrefS("fcmtoken", token,mContext);
                    }
                });
            }
        });
    }


    private  void  initRecognizer(String vtext){
        intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // "JP" selects Locale.JAPAN (string "ja_JP"); every other value selects Locale.ENGLISH
        // (string "en").
        if(vtext.equals("JP")) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.JAPAN.toString());
            Toast.makeText(mContext,"音声入力 = "+vtext,Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(mContext,"Voice input = "+vtext,Toast.LENGTH_SHORT).show();
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.ENGLISH.toString());
        }
        // Created with the activity as context; onStop destroys it.
        voiceRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        voiceRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                recognizeActive = true;
            }
            @Override
            public void onBeginningOfSpeech() {
            }
            @Override
            public void onRmsChanged(float rmsdB) {
            }
            @Override
            public void onBufferReceived(byte[] buffer) {

            }
            @Override
            public void onEndOfSpeech() {

            }
            @Override
            public void onError(int error) {
                // Waits one second and does not look at the error code; the flags stay as they are
                // and the countdown ends the session.
                try{
                    Thread.sleep(1000);
                    Log.v("21jun","");
                }catch(Exception e){}
            }
            @Override
            public void onResults(Bundle results) {
                // Only the first, highest-ranked match is appended to the message box.
                if (!recognizeActive) return;
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if(matches.size() > 0){
                    String match = matches.get(0);
                    AddText(match,_msgx);   // text added to edit text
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

    /**
     * initRecognizer must run first, since it sets both the intent and the recognizer. The
     * countdown lasts 10 s and ticks each second; a tick at 8700 ms shows 8700 / 1000 % 60 = 8
     * seconds left.
     */
    private void startRecognizer() {
        voiceRecognizer.startListening(intent);
        onGoingRecog = true;
        new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long milll) {
                long sec = milll/1000 % 60;
                voiceInputSwitch.setText(getResources().getString(R.string.voice_input_going)+" "+sec);
            }
            @Override
            public void onFinish() {
                // Skips stopping if onStop already destroyed the recognizer. The flag is cleared
                // either way.
                if(voiceRecognizer != null){
                    stopRecognizer();
                }
                onGoingRecog = false;
            }
        }.start();
    }

    /**
     * Needs a live recognizer; it restores the button label and asks the recognizer to stop
     * listening.
     */
    public void stopRecognizer(){
        voiceInputSwitch.setText(getResources().getString(R.string.voice_input_switch));
        voiceRecognizer.stopListening();
    }

    /**
     * Ignores the "NoVoice" text. Otherwise the list holds only the new text, so toSet is that
     * text plus a space and is appended after a space: "ok" plus "hello" gives "ok hello ".
     */
    private void AddText(String toadd, EditText target) {
        if(toadd.equals("NoVoice")){ return; }
        String toSet = "";
        ArrayList<String> oldVoice = new ArrayList<String>();
        oldVoice.add(0,toadd);
        while(oldVoice.size() > 3){
            oldVoice.remove(oldVoice.size() - 1);
        }
        for(int i = 0,max = oldVoice.size(); i < max; i++){
            toSet = oldVoice.get(i) + " " + toSet;
        }
        String contents = target.getText().toString();
        String added = contents + " " + toSet;
        target.setText(added);
        Log.v("21jun","** got written ** " + toSet);
        oldVoice.clear();
    }
    /**
     * "long", in any case, gives black text; any other style gives white text. Both use
     * LENGTH_LONG and are centered on screen.
     */
    public void toastCenter(Context context2, String _msg,String style){
        Toast toast = null;
        if(style.equalsIgnoreCase("long")){
            String toast_msg = "<font color='black'>"+_msg+"</font>";
            toast = Toast.makeText(context2, HtmlCompat.fromHtml(toast_msg,HtmlCompat.FROM_HTML_MODE_LEGACY),Toast.LENGTH_LONG);
        }else{
            Toast.makeText(context2, _msg, Toast.LENGTH_SHORT);
            String toast_msg = "<font color='white'>"+_msg+"</font>";
            toast = Toast.makeText(context2, HtmlCompat.fromHtml(toast_msg,HtmlCompat.FROM_HTML_MODE_LEGACY),Toast.LENGTH_LONG);
        }
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        // Reloads history that onStop saved and then emptied, so new messages are added to the
        // full list again; the displayed text is not rebuilt.
        msgHistory = util_g.getStringArrayPref(mContext,"msghistorypref");
    }
    @Override
    protected void onResume(){
        super.onResume();
        iAmAlive = true;
    }
    @Override
    protected void onPause(){
        super.onPause();
        iAmAlive = false;
    }
    @Override
    public  void finishParent(){
        finish();
    }

    /**
     * Maps recognizer error codes to names; ERROR_NO_MATCH becomes "NoVoice" and an unknown code
     * becomes "ERROR".
     */
    private String error2str(int errno){
        String err = "ERROR";
        if(errno == SpeechRecognizer.ERROR_AUDIO){ err = "ERROR_AUDIO"; }
        else if(errno == SpeechRecognizer.ERROR_CLIENT){ err = "ERROR_CLIENT"; }
        else if(errno == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS){err = "ERROR_INSUFFICIENT_PERMISSIONS"; }
        else if(errno == SpeechRecognizer.ERROR_NETWORK){err = "ERROR_NETWORK"; }
        else if(errno == SpeechRecognizer.ERROR_NETWORK_TIMEOUT){err = "ERROR_NETWORK_TIMEOUT"; }
        else if(errno == SpeechRecognizer.ERROR_NO_MATCH){ err = "NoVoice"; }
        else if(errno == SpeechRecognizer.ERROR_RECOGNIZER_BUSY){ err = "RECOGNIZER BUSY"; }
        else if(errno == SpeechRecognizer.ERROR_SERVER){err = "ERROR_SERVER"; }
        else if(errno == SpeechRecognizer.ERROR_SPEECH_TIMEOUT){err = "ERROR_SPEECH_TIMEOUT"; }
        return err;
    }

    @Override
    public void _deleteAllGroupInfo(String msg) {

    }

}
