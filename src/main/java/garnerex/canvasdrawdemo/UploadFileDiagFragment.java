/*
 * Shows a dialog that picks one track file from a list, takes an optional password, and starts the
 * file's upload. newInstance packs the list and paths into the fragment arguments, and
 * onCreateDialog rebuilds its state from them, so a recreated dialog still works. A spinner
 * selection records the file name. The Upload button saves the password, renames the local file to
 * its URL-encoded form, settles group and password in onPeerChosen2, and hands everything to
 * UploadFile2. That button's listener is attached after show(), so pressing it leaves the dialog
 * open; Close saves the password and dismisses.
 */
package garnerex.canvasdrawdemo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UploadFileDiagFragment extends DialogFragment {

    String subDir;
    String androidDir;
    /**
     * Static, so it is shared across instances; onCreateDialog resets it from the arguments.
     */
    static File IRupPATH;
    /**
     * Context used for shared preferences; newInstance sets it and onCreateDialog replaces it with
     * the hosting activity.
     */
    static Context myContext;
    /**
     * Items shown by the spinner, rebuilt from the arguments' array.
     */
    private List<String> mPeers;
    final boolean mDEBUG=true;
    /**
     * Written by the spinner listener and read by the Upload click; null until a selection
     * arrives.
     */
    volatile String trcToUpload;
    /**
     * Endpoint passed to UploadFile2 as the upload target.
     */
    String UploadHttpURL = "http://www.upload-server.example/uploadfile.php";

    /**
     * Public no-argument constructor so the system can recreate the fragment; all state comes from
     * the arguments.
     */
    public UploadFileDiagFragment() {

    }

    /**
     * Each list element is cast to String, so a non-String element throws ClassCastException, and
     * a null IRupPATH fails at toString.
     */
    public static UploadFileDiagFragment newInstance(List peers, String subDir, String androidDir, File IRupPATH, Context ctx) {

        UploadFileDiagFragment upfile = new UploadFileDiagFragment();
        Bundle args = new Bundle();
        //生成したListは配列に変換しておく
        String[] peerList = new String[peers.size()];
        for (int i = 0; i < peers.size(); i++) {
            peerList[i] = (String) peers.get(i);
        }
        args.putStringArray("stringarrayUp", peerList);
        args.putString("subdir", subDir);
        args.putString("anddir", androidDir);
        args.putString("uppath", IRupPATH.toString());

        upfile.setArguments(args);

        // Also stored statically; onCreateDialog overwrites both from the arguments and the
        // activity.
        UploadFileDiagFragment.IRupPATH = IRupPATH;
        UploadFileDiagFragment.myContext=ctx;

        return upfile;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //dialogに渡された引数を読み出す
        Bundle args = getArguments();
        subDir = args.getString("subdir");
        androidDir = args.getString("anddir");
        IRupPATH = new File(args.getString("uppath")); // kept in the arguments, as the system recreates the dialog
        myContext = getActivity();

        //dialogからActivityへ配列を渡すので配列で取り出す(String)
        String[] peerList = args.getStringArray("stringarrayUp");
        //配列をListに変換しておく
        mPeers = new ArrayList<String>(Arrays.asList(peerList));

        /*** returning the dialog */
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.passwdinput, null);
        builder.setView(view);

        // spinner実装
        Spinner sp = view.findViewById(R.id.spbtnx);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_selected_item, mPeers) {// 引数に注意
            /*
             * ここで各AdapterViewの見栄えをカスタマイズする
             */
            // ドロップダウン時に各要素に対して呼ばれる
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                // Reuses the default dropdown row, then recolours it.
                View view = super.getDropDownView(position, convertView, parent);//親クラス=ArrayAdapter<String>(こま=item)

                //背景＆テキストカラー以外の変更操作 --- 要素毎にカラーを変更 -------------------------------------------
                if (position % 2 == 0) {
                    // Even positions get a tinted background and odd ones white, e.g. rows 0 and 2
                    // are tinted and row 1 is white.
                    view.setBackgroundColor(Color.parseColor("#E0FFFF"));
                } else {
                    view.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }

                return view;
            }
        };

        //ドロップダウン表示時に使うレイアウトを設定
        adapter.setDropDownViewResource(R.layout.track_spinner_item);

        //Adapterを設定
        sp.setAdapter(adapter);

        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            //ここはカレントtrackをセットするため
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, //TRACK選択
                                       int position, long id) {

                Spinner spinner = (Spinner) parent;

                // Saves the item's text, which the Upload button later uses as the local file
                // name.
                trcToUpload=(String) spinner.getSelectedItem();
                      yLogv("april23", " >>>>>>>>>>>>> " + trcToUpload + " is selected to upload");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // パスワード
        EditText packedPW = view.findViewById(R.id.passwd);
        // Prefills the field with the value stored under downPasswd, the same key both buttons
        // write back to.
        String echoString = Utils.getSharedPrefS("downPasswd",myContext);
        packedPW.setText(echoString);

        // Custom title view in place of the builder's plain title.
        TextView tv = new TextView(getActivity());
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setPadding(50, 30, 50, 30);
        tv.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.holo_blue_dark));
        tv.setTextColor(Color.rgb(255, 127, 39));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setText("Upload file");
        tv.setGravity(Gravity.CENTER);
        builder.setCustomTitle(tv);

        //ボタンが２個
        builder.setPositiveButton("Upload", new DialogInterface.OnClickListener() {
            // Declared so the button exists; its handler is replaced after show().
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            // ダイログ上でbutton押下時式のfuctionを実装する
            public void onClick(DialogInterface dialog, int which) {
                // Closing saves whatever is in the field, even an empty value.
                String passwdtxt = packedPW.getText().toString();
                Utils.putSharedPrefS("downPasswd", passwdtxt, myContext);
                dialog.dismiss();
            }
        });

        AlertDialog dlg_sample = builder.create();
        // show() must run before getButton, which returns null until the dialog is shown.
        dlg_sample.show();

        //Uploadボタン押下時の処理を設定（ダイアログは自動では閉じない）
        Button positiveButton = dlg_sample.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //**** Unicodeがファイル名に含まれているかをチェック********
                yLogv("april23","============== "+trcToUpload);
                // The result is only logged; it does not change the steps below.
                boolean isUnicodeContained = containsUnicode(trcToUpload);
                yLogv("yo55","    --------------  "+isUnicodeContained);

                String selectPass = packedPW.getText().toString();
                Utils.putSharedPrefS("downPasswd", selectPass, myContext);//保存しておく

                String encodedFileName=null;
                String decodedFileName=null;
                // Local copy of the selection, so a later spinner change cannot alter this upload.
                String trcToUpload2 = trcToUpload;

                try {
                  // URLEncoder turns spaces into + and non-ASCII characters into %XX UTF-8
                  // escapes, e.g. my track becomes my+track; decoding gives the original name
                  // back.
                  encodedFileName = URLEncoder.encode(trcToUpload2, "UTF-8");
                    decodedFileName = URLDecoder.decode(encodedFileName, "UTF-8");
            yLogv("yoEncode","encode ------------ "+trcToUpload2+" - "+encodedFileName+" - "+decodedFileName);
                } catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }

		// step0-------- if filename is contaminated with spaces or UNICODE (Kanji etc) -----------------
                File TRACR2_DIR = new File(IRupPATH + "/TRACK/");
                    Utils.yLog(true,">> UpDiagFrag  " + TRACR2_DIR);
                    // Renames the file on disk to its encoded name so it matches the name sent
                    // next; a name with nothing to escape gives two equal names.
                    myRename2(TRACR2_DIR, decodedFileName, encodedFileName);

                // Passes the encoded name as the file to send and the original as the name to
                // restore on failure.
                onPeerChosen2(encodedFileName, trcToUpload2,"SEND",selectPass);
            }
        });

        return dlg_sample;
    }

    /**
     * Settles group and password. Worked cases: empty subDir with password x gives PUBLIC with x;
     * subDir g1 with no password gives g1 unencrypted; g1 with x gives g1 with x; empty or public
     * subDir with no password gives PUBLIC unencrypted. subDir is overwritten, so the choice
     * carries into later uploads from this dialog.
     */
    public void onPeerChosen2(String trcToUpload, String trcToUpload_orig, String action,String packsPw) {

        Utils.yLog(true," ====   upDiagFrag  ====> " + UploadHttpURL + " " + subDir);

        String toTrcPw;

        //subDirがPUBLICかそれ以外かはダウンロードパスワードを指定したかどうかで判断
        if ((subDir.length()>0 && !subDir.equalsIgnoreCase("public"))||packsPw.length()>0) {
            if (subDir.length() <= 0 && packsPw.length() > 0) {
                //subDirが空で、packedPW欄にパスワードが入力されている場合
                subDir="PUBLIC";
                toTrcPw = packsPw;  //public場合PWを続行可能にしてやる
            } else if (subDir.length() > 0 && packsPw.length() <= 0) {
                //subDirが自分のサブディレクトリの一つで、パスワードが入力されていない場合
                toTrcPw="";
            } else {
                //subDirが自分のサブディレクトリの一つで、パスワードが入力されている場合
                if (subDir.length() < 1 || packsPw.length() <= 0) {
                    Toast.makeText(getActivity(), "GROUP ID or ENCRIPT PASSWORD is WRONG!\n -- Cancel ! --",Toast.LENGTH_LONG).show();
                }
                toTrcPw = packsPw;
            }
        } else {
            subDir="PUBLIC";
            toTrcPw="";
        }

        yLogv("yoko","-- Upload Chosen -->>>>> "+action+" "+trcToUpload +" "+ toTrcPw.length()+" "+ toTrcPw);//アップロードに渡されるトラック名
        doUpload2nd(UploadHttpURL,trcToUpload,trcToUpload_orig,toTrcPw,subDir);

    }

    /**
     * アップロードを実行する
     */

    public void doUpload2nd(String uploadHttpURL, String trcToUpload, String trcToUpload_orig, String packedPW, String groupChoice) {
        // Each call builds a fresh UploadFile2 and returns at once; that object's toast shows the
        // outcome later.
        UploadFile2 upload = new UploadFile2(getActivity(), uploadHttpURL, trcToUpload, trcToUpload_orig, packedPW, groupChoice, androidDir, IRupPATH);
        upload.executeByConcurrentExecutor();

        yLogv("yojan22", uploadHttpURL + " : " + trcToUpload + " : " + trcToUpload_orig + " : " + packedPW + " : " + groupChoice);
    }

//********************************************************************************************
    
    public boolean containsUnicode(String url) {
        // Returns true at the first character in the Hiragana, Katakana, half/full-width, CJK
        // ideograph or CJK punctuation blocks, e.g. true for a name with one kanji and false for
        // plain ASCII; other scripts such as Cyrillic give false.
        for (int i = 0; i < url.length(); i++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(url.charAt(i));
            if (Character.UnicodeBlock.HIRAGANA.equals(block)
                    || Character.UnicodeBlock.KATAKANA.equals(block)
                    || Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS.equals(block)
                    || Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(block)
                    || Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION.equals(block)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renames without first checking that the source exists; renameTo returns false when it is
     * missing.
     */
    public void myRename2(File rename_dir, String before_name, String after_name) {
        File filename = new File(rename_dir, before_name);
        File newname = new File(rename_dir, after_name);
        filename.renameTo(newname);
        yLogv("yo","X1 == renamed to crypted!! == "+before_name+" to "+after_name+" "+filename+" to "+newname);
    }

    /**
     * Empty, so every yLogv call in this dialog logs nothing and mDEBUG has no effect here.
     */
    void yLogv(String tag, String msg) {
    }

}
