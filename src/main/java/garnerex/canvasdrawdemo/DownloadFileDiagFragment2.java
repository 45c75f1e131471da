/*
 * Shows a dialog that lists files on a track-sharing server and lets the user download or delete
 * the selected one. newInstance packs the names into the arguments. onCreateDialog rewrites each
 * name into a spinner label, and the spinner listener maps the chosen label back to a server name
 * in trcToDownload. The DownLoad and Del buttons both go through onPeerChosen, which downloads
 * tracks through AsyncFileDownload2, appends a received point to MainActivityGPS.pointListF, or
 * posts a delete request on a background thread through sendMessage3. mPeers backs the spinner and
 * is edited in place by deletes and by the delete-failure handler, with the adapter notified after
 * each change.
 */
package garnerex.canvasdrawdemo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * List of known peers passed via Arguments.
 */
public class DownloadFileDiagFragment2 extends DialogFragment {
    /**
     * Backing list of the spinner adapter. Del removes labels from it and a failed delete adds one
     * back, so each change must be followed by notifyDataSetChanged.
     */
    private List<String> mPeers;
    /**
     * trcToDownload holds the server file name for the selection, and trcToDownload4Del holds the
     * label as shown, which is the value that must be removed from mPeers.
     */
    volatile String trcToDownload, trcToDownload4Del;    // Currently selected entry
    /**
     * Static, so it is shared by all instances and set by newInstance instead of being kept in the
     * arguments Bundle.
     */
    static File IRPATH_BUP_TRC;
    /**
     * Kind of list shown: the code tests for "downloadFP" for points, and for "download" and
     * "DL_myGPS" for tracks.
     */
    String TRKorFPorMYGPS;
    Activity activityx;
    ProgressBar pbar;
    String subDir;

    final boolean mDEBUG = true;
    /**
     * Maps a point's short spinner label to its full server record, so the point can be downloaded
     * or deleted from the label alone. It is refilled on each onCreateDialog and cleared by Close.
     */
    HashMap<String, String> pNameToFullRecH = new HashMap<>();

    /**
     * Creates the dialog with the list of server files, the sub directory,
     * the kind of download and the local backup folder.
     */
    public static DownloadFileDiagFragment2 newInstance(List list, String subDirName, String trkOrFpOrMyGps,
                                                        File bupTrcPath) {
        IRPATH_BUP_TRC = bupTrcPath;
        DownloadFileDiagFragment2 frag = new DownloadFileDiagFragment2();
        Bundle args = new Bundle();

        // Bundle stores string arrays, so the raw List is copied element by element with a cast to
        // String.
        String[] a = new String[list.size()];
        for(int i=0; i<list.size(); i++) {
            a[i] = (String) list.get(i);
        }
        args.putStringArray("stringarray", a);
        args.putString("subdir", subDirName);
        args.putString("trkorfpormygps", trkOrFpOrMyGps);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle mArgs = getArguments();
        subDir = mArgs.getString("subdir");
        TRKorFPorMYGPS = mArgs.getString("trkorfpormygps");
        String[] saArgs = mArgs.getStringArray("stringarray");

        // Cleared before refilling so that labels from an earlier creation of the dialog do not
        // remain.
        pNameToFullRecH.clear();

        for (int i=0; i<saArgs.length; i++) {

            // Point records look like POINT_<name>@@@<x>@@<y>. For example,
            // POINT_Reef@@@139.5@@35.2 is shown as Reef, and the map keeps the whole record under
            // that label.
            if (saArgs[i].matches("^POINT_.*$")) {
                String pointName = saArgs[i];
                pointName = pointName.replaceAll("@@@.*$","");
                pointName = pointName.replaceAll("^POINT_","");   //  <- ポイントではこれがPOINT名称
                pNameToFullRecH.put(pointName, saArgs[i]);      //さらに再ダウンロードする時に使う。
                saArgs[i] = pointName;                          // 上書き注意！
            }

            // A name such as mgps_run_trcX is shown as "Delete : run", and the selection listener
            // turns that label back into mgps_run_trcX.
            if (saArgs[i].matches("^mgps_.*_trcX$")) {
                saArgs[i] = saArgs[i].replaceAll("^mgps_", "Delete : ");
                saArgs[i] = saArgs[i].replaceAll("_trcX", "");  // ダウンロードトラック名用
                Utils.yLogv("feb10", "** DownloadFileDiag2 trcX : ", saArgs[i]);
            }

            // A name such as run_trc is shown as "Dload/Del : run". The "^" pattern inserts the
            // prefix at the start of the string.
            if (saArgs[i].matches("^.*_trc$")) {    // trcの時
                saArgs[i] = saArgs[i].replaceAll("^", "Dload/Del : ");
                saArgs[i] = saArgs[i].replaceAll("_trc$", "");  // ダウンロードトラック名用
                Utils.yLogv("feb10", "** DownloadFileDiag2 trc  : ", saArgs[i]);
            }
        }

        // Copied into an ArrayList because the list from Arrays.asList has a fixed size, while the
        // Del handler removes and adds entries.
        mPeers = new ArrayList<>(Arrays.asList(saArgs));

        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(), R.style.MyAlertDialogStyle);

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.passwdinput, null);

        builder.setView(dialogView);

        final Spinner spinner = dialogView.findViewById(R.id.spbtnx);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_selected_item, mPeers) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // ドロップダウンの行ごとに背景色を交互に変える
                View view = super.getDropDownView(position, convertView, parent);
                if (position % 2 == 0) {
                    view.setBackgroundColor(Color.parseColor("#E0FFFF"));  // 薄い青
                } else {
                    view.setBackgroundColor(Color.parseColor("#FFFFFF"));  // 白
                }
                return view;
            }
        };

        adapter.setDropDownViewResource(R.layout.track_spinner_item);
        spinner.setAdapter(adapter);
        // The buttons act on trcToDownload, which is set by onItemSelected for whichever entry is
        // selected.
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {

                Spinner spinner = (Spinner) parent;
                trcToDownload = (String) spinner.getSelectedItem();
                trcToDownload4Del = trcToDownload;      // <-- あとで一覧から削除する表示名

                // Worked cases: "Delete : run" becomes "mgps_run", and the "$" pattern then
                // appends "_trcX". "Dload/Del : run" becomes "run_trc". Any other label, such as a
                // point name, is kept as shown.
                if (trcToDownload.matches("^Delete.*$")) {
                    Utils.yLogv("feb10", "++111++++ " + trcToDownload);
                    trcToDownload = trcToDownload.replaceAll("^Delete : ", "mgps_");    // trcXの時
                    trcToDownload = trcToDownload.replaceAll("$", "_trcX");
                } else if (trcToDownload.matches("^Dload/Del.*$")) {
                    Utils.yLogv("feb10", "++222++++ " + trcToDownload);
                    trcToDownload = trcToDownload.replaceAll("^Dload/Del : ", "");
                    trcToDownload = trcToDownload.replaceAll("$", "_trc");
                }
                Utils.yLogv("feb10", "++++++ "+trcToDownload + " ++++++ is selected in adapter " );
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        final EditText edtPasswd = dialogView.findViewById(R.id.passwd);
        // The field is prefilled from the "downPasswd" preference. It is hidden for points because
        // onPeerChosen clears the password for downloadFP in any case.
        edtPasswd.setText(Utils.getSharedPrefS ("downPasswd", getContext()));

        if (TRKorFPorMYGPS.equals("downloadFP")) {
            edtPasswd.setVisibility(View.GONE);
        } else {
            edtPasswd.setVisibility(View.VISIBLE);
        }

        TextView tv = new TextView(getActivity());
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setPadding(50, 30,50, 30);
        tv.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.holo_blue_dark));
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setText(getResources().getString(R.string.dldelete));
        tv.setGravity(Gravity.CENTER);
        builder.setCustomTitle(tv);

        // The real handlers are set on the buttons after show() so the dialog stays open
        builder.setPositiveButton("Del", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNegativeButton("DownLoad", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

        // getButton returns the buttons only once the dialog has been shown, which is why these
        // lookups follow show().
        final Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        neutralButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.yLog(mDEBUG,"july13","CLOSE : BUTTON NEUTRAL Kicked");
                // Close stores the typed password for the next dialog and drops the point lookup
                // table.
                pNameToFullRecH.clear();
                Utils.putSharedPrefS("downPasswd", edtPasswd.getText().toString(), getContext());
                dismiss();
            }
        });

        // ----------------- NEGA BUTTON とは、ダウンロード

        final Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.yLog(mDEBUG,"july13"," BUTTON NEGATIVE Kicked");

                String passwd = edtPasswd.getText().toString();
                // The password is saved before any check, so it is kept even when the download is
                // refused later.
                Utils.putSharedPrefS("downPasswd", passwd, getContext());

                Utils.yLogv("21feb10", "** DownloadFileDiagF.j download file = ", trcToDownload, " >> KindOfDownload :" , TRKorFPorMYGPS);

                // Setup progress bar
                if (TRKorFPorMYGPS.equals("DL_myGPS")) {
                    // The progress bar is looked up only for DL_myGPS. For other kinds pbar keeps
                    // its earlier value, which is null in a new fragment, and is passed on that
                    // way to AsyncFileDownload2.
                    pbar = dialogView.findViewById(R.id.progressbar_);
                    pbar.setVisibility(View.VISIBLE);
                }

                // "NO DATA" is the placeholder left after the last entry is deleted, and nothing
                // is requested for it.
                if (!trcToDownload.equals("NO DATA") ) {
                    onPeerChosen(trcToDownload, "DL", passwd);

                }
            }
        });

        final Button posiButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        posiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String passwd = edtPasswd.getText().toString();

                Utils.yLog(mDEBUG, "APRIL24 0", "***** size of trc = " + mPeers.size() );

                // With several entries, the server name is sent for deletion, the shown label is
                // removed from mPeers, and the first entry is selected.
                if (mPeers.size() > 1) {
                    onPeerChosen(trcToDownload, "DEL", "dummy");

                    mPeers.remove(trcToDownload4Del);
                    adapter.notifyDataSetChanged();
                    spinner.setSelection(0);
                    // This takes the label as it appears at position 0.
                    trcToDownload = spinner.getSelectedItem().toString();

                } else if (mPeers.size() == 1 && !mPeers.get(0).equals("NO DATA") ) {
                    onPeerChosen(trcToDownload, "DEL", "dummy");
                    mPeers.remove(trcToDownload4Del);
                    mPeers.add("NO DATA");
                    trcToDownload = "NO DATA";
                    adapter.notifyDataSetChanged();

                } else {
                    toastx("No data","S");
                }

                Utils.yLog(mDEBUG, "APRIL24 1", "*************** Next selected = " + trcToDownload + "***********");

            }
        });

        return dialog;
    }

    /**
     * Performs one download ("DL") or one delete ("DEL") for a server file name. The password is
     * settled first. For points, the label is then looked up in pNameToFullRecH to get the full
     * record, which is used both for parsing and as the name to delete.
     */
    public void onPeerChosen(String trcToDownload, String dlOrDel, String passwd) {
        String DLURL = "";
        String DEURL = "";
        String fileName = trcToDownload;

        // For tracks, a crypted_ name needs a password to download, and a password typed for a
        // plain file is dropped with a notice. For example, DL of crypted_run_trc with an empty
        // field stops here, and DL of run_trc with "abc" goes ahead with "". For points the
        // password is always cleared.
        if (!TRKorFPorMYGPS.equals("downloadFP")) {
            if (trcToDownload.matches("^crypted_.*$") &&  // criptedとはパスワードが掛けてある。
                    passwd.length() <= 0 && dlOrDel.equals("DL")) {
                toastx("暗号されてる:パスワードが必要(File is crypted:Password needed)", "L");
                return;
            } else if (trcToDownload.matches("^crypted_.*$")) {
                // keep passwd
            } else if (passwd.length() > 0 && dlOrDel.equals("DL")) {
                toastx("暗号されてない：そのままダウンロードします\n(File not crypted:Just downloading)", "L");
                passwd = "";
            }
        } else {
            passwd = "";
        }

        // Checking the group Id and Passwd

        if (subDir.equals("ANYBODY") && passwd.length() > 0) {
            // passwd unchanged
        } else if (subDir.equals("ANYBODY") && passwd.length() <= 0) {
            passwd = "";
        } else if (!subDir.equals("ANYBODY") && passwd.length() > 0) {
            // myChkString returns true only for an empty string, so in this branch a non-empty
            // password is kept. Across these four branches, a non-empty password stays as it is
            // and an empty one stays empty.
            passwd = myChkString(passwd) ? "" : passwd;
        } else if (!subDir.equals("ANYBODY") && passwd.length() <= 0) {
            passwd = "";
        }

        Utils.yLog(true, "jun28", "-- In DownloadFileDiagFragment2 -->>>>> " + dlOrDel + " " + TRKorFPorMYGPS + " " + trcToDownload);

        if (TRKorFPorMYGPS.equals("downloadFP")) {
            // pNameToFullRecH : 再ダウンロードの時に使うpointName変換テーブル
            //                   trcToDownload  :  pointName  のはず
            fileName = pNameToFullRecH.get(trcToDownload);
            // A label with no entry in the map ends the call without a message.
            if (fileName == null) return;
        }

        if (dlOrDel.equals("DL")) {
            // mgpsXXX_trcが入っているのは ./yokoGPS/subDir/の中
            if (TRKorFPorMYGPS.equals("downloadFP")) {

                Utils.yLog(true, "jun28", "  %%%% DL %%%%  " + fileName);
                // Trace for POINT_Reef@@@139.5@@35.2: pointAll is POINT_Reef and pointPos is
                // 139.5@@35.2, giving pointName Reef, pointX 139.5 and pointY 35.2. The greedy
                // ".*" splits at the last @@@ and the last @@.
                String pointAll = fileName.replaceAll("@@@.*$", "");
                String pointPos = fileName.replaceAll("^.*@@@", "");

                String pointName = pointAll.replaceAll("^POINT_", "");
                String pointX = pointPos.replaceAll("@@.*$", "");
                String pointY = pointPos.replaceAll("^.*@@", "");

                // To check new pointName must be unique comparing with existing names.

                if (checksamename(pointName)) {

                    // This is reached only for a non-empty name that is not yet in pointListF.
                    // Coordinates holding anything other than digits, dots or minus signs are
                    // skipped without a message.
                    Utils.yLog(true, "*********** keido ido download check ***"+ pointY + " " + pointX);

                    if (pointX.matches("^[0-9.\\-]+$") && pointY.matches("^[0-9.-]+$")) {
                        Double doublePointY = Double.valueOf(pointY);  //ido
                        Double doublePointX = Double.valueOf(pointX);  //keido
                        Utils.yLog(true, "jun28", "***check alphanume ** " + pointName + " " + doublePointX + " " + doublePointY);
                        FishPoint fishPoint = new FishPoint();
                        fishPoint.x_ = doublePointX;
                        fishPoint.y_ = doublePointY;
                        fishPoint.whatFish_ = pointName;
                        // no is set to the current size and the point is inserted at that index,
                        // which appends it and keeps no equal to its position.
                        fishPoint.no = MainActivityGPS.pointListF.size(); // はいるはずのno
                        MainActivityGPS.pointListF.add(fishPoint.no, fishPoint);

                        // Posts "PointUpdated" once the new point is in the list.
                        updatePointMessage();

                        toastx(getResources().getString(R.string.downloaded) + " : " + pointName, "S");
                    }
                }
                else {
                    Utils.yLog(true,"  ------> " + pointName);
                    Toast.makeText(getActivity(), "同じ名前が既にある?\n名前がブランク?\nキャンセルします!", Toast.LENGTH_SHORT).show();
                }


            } else if (TRKorFPorMYGPS.equals("download") || TRKorFPorMYGPS.equals("DL_myGPS") ) {
                Utils.yLog(true, "july13", "+++  trcX check +++ ", fileName);
                // Delete-only _trcX entries cannot be downloaded. A message is shown and nothing
                // is fetched.
                if (fileName.matches("^.*_trcX$") ) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.trcxdownload), Toast.LENGTH_SHORT).show();
                    return;
                }

                // トラックの場合 ./yokoGPS/subDir/の中から拾ってくる

                File file;
                // DL_myGPS saves straight into the backup folder, while other tracks go into its
                // TRACK subfolder, which mkDir4DL creates if it is missing.
                if (TRKorFPorMYGPS.equals("DL_myGPS") ) {
                    file = IRPATH_BUP_TRC;
                } else {
                    file =  new File(IRPATH_BUP_TRC, "/TRACK");
                }
                mkDir4DL(file);

                try {
                    // The name is encoded with its crypted_ prefix still on, so the request names
                    // the file as stored on the server. If the encoding failed, DLURL would stay
                    // empty.
                    DLURL = "http://www.track-share.example/yokoGPS/" + subDir + "/" + URLEncoder.encode(fileName,"UTF-8") ;
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                // The local copy drops the prefix, so crypted_run_trc is saved as run_trc.
                if (fileName.matches("^crypted_.*$")) {
                    fileName =  fileName.replaceAll("^crypted_","");
                }

                File outputFile = new File(file, fileName );
                // A name such as ../x resolves outside the target folder, so the download stops
                // before anything is written.
                if (!isInsideDir(file, outputFile)) {
                    Log.v("20Oct13", "output localfile not in download folder " + outputFile);
                    return;
                }

                Log.v("20Oct13", "async android output localfile " + outputFile);

                // The request, the target file, the password, the kind and pbar are all handed to
                // AsyncFileDownload2.
                new AsyncFileDownload2(getActivity(),DLURL,outputFile, passwd, TRKorFPorMYGPS, pbar).executeByConcurrentExecutor();
            }

        } else if (dlOrDel.equals("DEL")) {

            try {
                // DEURL is a server-side relative path rather than a URL, for example
                // ./yokoGPS/<subDir>/run_trc. For points, fileName is the full record.
                DEURL =  "./yokoGPS/" + subDir + "/" + URLEncoder.encode(fileName, "UTF-8") ;
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            // The toast drops the coordinates and the POINT_ prefix, so it shows the same name as
            // the spinner.
            toastx("**DELETING :: " + fileName.replaceAll("@@@.*$", "").replaceAll("^POINT_", ""), "S");
            Utils.yLog(true, "+++++++++++++++++  Deleting ", fileName );// ここで消しに行くやつ

            final String DEURLnew = DEURL;
            // The Activity and the shown label are captured here, on the UI thread, so the
            // background task uses these copies even if getActivity() later returns null after the
            // fragment is detached.
            final Activity act = getActivity();
            final String shown = trcToDownload4Del;

            // A new single-thread executor is made for each delete. shutdown right after execute
            // lets the submitted task finish, and the thread then ends.
            ExecutorService singlethExec =
                    Executors.newSingleThreadExecutor();
            singlethExec.execute(
                    new Runnable() {
                        @Override
                        public void run() {

                            // Only a false result from sendMessage3 undoes the list change. The
                            // undo runs through runOnUiThread because it touches views and the
                            // adapter.
                            if (!sendMessage3(DEURLnew,"http://www.track-share.example/deleteServerFile.php")) {
                                act.runOnUiThread(() -> {
                                    Toast.makeText(act, "Delete failed", Toast.LENGTH_LONG).show();
                                    // still on the server: the entry goes back on the list, chosen
                                    mPeers.remove("NO DATA");
                                    // "NO DATA" is removed first for the case where Del replaced
                                    // the last entry with it.
                                    mPeers.add(shown);
                                    // The right-hand trcToDownload is the parameter captured from
                                    // onPeerChosen, so the field gets the server name back.
                                    DownloadFileDiagFragment2.this.trcToDownload = trcToDownload;
                                    trcToDownload4Del = shown;
                                    // getDialog() is null if the dialog was closed while the
                                    // request ran, and then only mPeers is changed.
                                    if (getDialog() != null) {
                                        Spinner spinner = getDialog().findViewById(R.id.spbtnx);
                                        ((ArrayAdapter<?>) spinner.getAdapter()).notifyDataSetChanged();
                                        // Selects the label that was just re-added at the end.
                                        spinner.setSelection(mPeers.size() - 1);
                                    }
                                });
                            }

                            Utils.yLog(true, "20sep","***** Replace executor 1");
                        }
                    }


            );
            singlethExec.shutdown();
        }

    }

    /**
     * Posts the string "PointUpdated" through Fragment1.sharedModelFrag1 after a point has been
     * appended to pointListF.
     */
    private void updatePointMessage() {
        Fragment1.sharedModelFrag1.setPoint_("PointUpdated");
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Adding a separator to the
     * prefix stops /x/TRACK2/f from counting as inside /x/TRACK. Any IOException counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File f) {
        try {
            String base = dir.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return f.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Posts delfile1=<delfile> to urlToSend and reads the whole reply, but only for logging. It
     * returns false on any exception, including an HTTP error status, which makes getInputStream
     * throw; otherwise it returns true whatever the reply says.
     */
    public boolean sendMessage3 (String delfile, String urlToSend) {

        HttpURLConnection con = null;

        // The body is not form-encoded as a whole. The caller encodes only the file-name part.
        String tobesent = "delfile1=" + delfile;
        Utils.yLog(true, "== Deleting one file : delfile1 == " + tobesent);

        try {
            URL url = new URL(urlToSend);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");

            Utils.yLog(true, "  ====  Delete File sending text ====>" + tobesent);

            con.setDoOutput(true);
            con.setDoInput(true);

            DataOutputStream output = new DataOutputStream(con.getOutputStream());

            output.writeBytes(tobesent);
            output.flush();
            output.close();

            BufferedReader input;

            InputStream in = con.getInputStream();
            input = new BufferedReader(new InputStreamReader(in));

            String line;
            StringBuffer buf = new StringBuffer();

            while ((line = input.readLine()) != null) {
                buf.append(line);
                // Lines are joined with '\r' so the full reply can be logged as one string.
                buf.append('\r');

                Utils.yLog(true, "yo3", "==== responce => " + line);
            }

            Utils.yLog(true,"yo 31", "===== responce => " + buf); // ここで全部ひとまとめ

            input.close();

        } catch (Exception e) {
            return false;
        } finally {
            // Runs on both the success and the failure path, so the connection is released either
            // way.
            if (con != null) con.disconnect();
        }
        return true;
    }

    /**
     * mkdir creates only one level, so the parent folder must already exist. A failure is only
     * logged, and the caller continues regardless.
     */
    public void mkDir4DL(File file) {   // ダウンロードフォルダが無ければここでストレージに作ってやる
        if (file.exists()) {
            Log.v("20oct13", "-------------1  " + file);
        } else {
            if (file.mkdir()) Log.v("20oct13", "-------------2  " + file);
            else Log.v("20oct13", "-------------3 " + file);
        }
    }

    /**
     * Returns true, after showing a long toast, only for the empty string.
     */
    public boolean myChkString (String s ) {
        // 空なら警告を出して true を返す
        if (s.equals("") ) {
            toastx("GROUP ID or ENCRIPT PASSWORD is WRONG!\n -- Cancel ! --","L") ;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when the name is usable: it is not empty and does not exactly equal the
     * whatFish_ of any point in pointListF. The comparison is case-sensitive.
     */
    boolean checksamename (String nameCheck) {
        boolean rt = false;

        for (int i = 0; i < MainActivityGPS.pointListF.size(); i++){
            if (nameCheck.equals(MainActivityGPS.pointListF.get(i).whatFish_) ) {
                Utils.yLog(true,  "==== checksamename hit =======>  " + MainActivityGPS.pointListF.get(i).whatFish_);
                return false;
            }
        }
        Utils.yLog(true,"==== NewName length ===== " + nameCheck.length());

        if (nameCheck.length() > 0) rt = true;
        else rt = false;

        return rt;
    }

    /**
     * The flag "S" gives a short toast, and any other value gives a long one.
     */
    void toastx (String message,String shortFlag) {

        if (shortFlag.equals("S")) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        } else {  // shortFlag == "L"
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }
}
