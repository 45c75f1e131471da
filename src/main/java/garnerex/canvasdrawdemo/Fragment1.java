/*
 * Manages saved track files, named map points and a group name/password pair, and starts uploads,
 * downloads, map views and Google Earth exports from them. Track files live in a TRACK folder as
 * _trc XML or KML; readXmlTrack and readLocationFromKML4gmap parse the selected one into
 * MainActivityGPS.pointList2 and recompute the static bounds and total distance, which the load
 * button, mapOpen and writeToFile then rely on. Point names come from MainActivityGPS.pointListF
 * and are mirrored into a spinner by fishpoint_update. Server calls run sendMessageGrp on a
 * single-thread executor and post results back through a main-looper Handler; checkSQLZ sends a
 * group check first and runs the requested operation only when the reply's last line starts with
 * case1. The selected track and point names live in mChosenTrack and mSelectedFP, and their
 * spinner positions in shared preferences.
 */
package garnerex.canvasdrawdemo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Implements the icon dialog's listener so setYourIcon, opened with this fragment as its target,
 * can refresh the icon button through updateCurrentIcon.
 */
public class Fragment1 extends Fragment implements setYourIcon.updateCurrentIconListener{
	View rootView;
	Context myContext;
	Button upload_, uploadPntB, download_, renamePntB,downloadPntB, addFP_, delFP_;
	Button renametrackGo1_, loadTrackXml_, deletetrackGo1_;
	Button iconButton, gmapGo_, saveTrack1_, registChat;
	EditText marinaID_, yourname_;
	Button _stopService, helpPrivButton_;
	Spinner spinner_;
	Spinner _spinnerFP;
	final boolean mDEBUG = false;
	/**
	 * Passed to Utils.getFileList by download_sub together with the group folder.
	 */
	public List<String> mPeers = new ArrayList<String>();
    /**
     * Names of local _trc files, refilled and sorted by myFileList right before the upload dialog
     * receives the list.
     */
    public List<String> mLocalFiles  = new ArrayList<String>();
    /**
     * Base storage folder; track files are looked up under its TRACK subfolder. Set in
     * onCreateView from the IRxPATH argument or from MainActivityGPS.IRPATH2.
     */
    File IRfrg1PATH;
    String UploadHttpURL;
    String url2;
    String urlDeleteFilePHP;
    /**
     * Activity-scoped view model, so other screens of the same activity can push track and point
     * updates that the observers in onCreateView react to.
     */
    public static viewModelFragment1 sharedModelFrag1;
    /**
     * One-shot flag read and cleared by sendMessageGrp: when true, the next POST uses the point
     * form key instead of groupchk. uploadFP sets it just before sending.
     */
    static volatile boolean UploadPoint;
    /**
     * Bounds of the last parsed track, reset to the ±9999 sentinels and recomputed by both
     * readers, so the first real coordinate replaces each sentinel.
     */
    static double xMaxR = -9999, xMinR=9999, yMaxR=-9999, yMinR=9999;

    private String _msg;
    /**
     * Set by sendMessageGrp on a socket timeout and cleared only by checkSQLZ after it shows the
     * connection error, so every request shares it.
     */
    public static boolean mTimeOut = false;
    /**
     * Host activity, cast in onAttach; told through onCompleteOld after an old track loads.
     */
    private OnCompleteListener mListener = null;
    /**
     * Backing list of trackAdapter_. listTrackFiles rewrites it in place, so notifyDataSetChanged
     * is enough to refresh the spinner.
     */
    List<String> trackFlist = new ArrayList<String>();
	public ArrayAdapter<String>  trackAdapter_, fpAdapter_;
	/**
	 * Current spinner selections, read on executor threads as well as on the UI thread.
	 */
	volatile String mChosenTrack, mSelectedFP;
	/**
	 * Position of the selected point spinner item. It stays -1 until the spinner reports a
	 * selection, and the rename and delete handlers treat -1 as no data.
	 */
	int mFPid = -1;
	/**
	 * Popup listing saved group names under the group field; adaptlpw is bound to adapterListlpw.
	 */
	ListPopupWindow lpw;
	List<String> adapterListlpw;
	ArrayAdapter<String> adaptlpw;

	///// for onlongclick
	View.OnLongClickListener onLongClk = new View.OnLongClickListener() {
		  @Override
		  public boolean onLongClick(View v) {
			 // Long press is the action path for the four transfer buttons. checkEditText both
			 // validates the two fields and stores them, so the preference reads below return what
			 // was just typed.
			 if(checkEditText()==false) return true; //if true go on if false do nothing.
					
				//**** Pop up using AlertDialog *****//
				Utils.yLog(false,"** Poping uid/passwd now ***","");
				String gname_ = Utils.getSharedPrefS("marinaid", myContext);
				String passwd_ = Utils.getSharedPrefS("yourname", myContext);
				if(v == upload_ || v == uploadPntB){
					if(v == upload_){
						// Track upload: myFileList refreshes mLocalFiles first, and the server
						// check only starts when at least one _trc file exists.
						UploadHttpURL = "http://www.gpstracker.example/uploadfile.php";
						yLogv("yo", " ====   t430 upload starts ====> " +UploadHttpURL);
						myFileList();
						if (mLocalFiles.size() > 0)  checkSQLZ("upload", gname_, passwd_);
						else toastCenter(getResources().getString(R.string.nolocalfile_),0);
					}else if(findIndexInArrayFP(mSelectedFP) < 0) {
						// A point upload needs the selected name to still exist in pointListF;
						// findIndexInArrayFP returns a negative value otherwise.
						toastCenter("Data not exist\n(データが存在しません)",0);
					}else {
						// The coordinate text from pointIdoKeido goes along as the extra parameter
						// and ends up in the confirmation dialog shown on a case1 reply.
						checkSQLZ("uploadFP", gname_, passwd_, pointIdoKeido());
					}
				}
				else if(v == download_ || v == downloadPntB){
						// Downloads pass only the operation name; checkSQLZ hands download and
						// downloadFP to download_sub after a successful check.
						if(v == download_)
							checkSQLZ("download", gname_, passwd_);
					else
							checkSQLZ("downloadFP", gname_, passwd_);
				}
				
		  // Returning true consumes the press, so the short-click listener does not also run.
		  return true;
		  }
	};

	View.OnClickListener onToggleMode2 = new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			  yLogv("---2 ", " 2222222222 CLICKLISTENER in fragment");
			  
			  // Buttons whose real action is on long press only show a hint toast when tapped.
			  if(v == upload_ || v == download_ || v == downloadPntB || v == gmapGo_ || v==saveTrack1_ || v==uploadPntB || v == registChat
					  ||v == downloadPntB || v==_stopService){
			  	toastCenter(getResources().getString(R.string.greenbutton_),0);
			  	return;
			  }
			  if(v == renamePntB){
				  // Both the -1 start value and the NoData placeholder mean that no real point is
				  // selected.
				  if(mFPid < 0 || mSelectedFP.equals("NoData") ){
					  toastCenter("Data not exist\n(データが存在しません)",0);
					  return;
				  }
				  else	myAlertAndRename("point");
			  }else if(v==addFP_) {
				  // Adding a point is handed to a dialog fragment shown on the activity's fragment
				  // manager.
				  FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				  AddFishPointFragment addFishPF_ = AddFishPointFragment.newInstance();
				  addFishPF_.show(fragmentManager, null);
			  }else if(v == delFP_){
				  if(mFPid < 0 || mSelectedFP.equals("NoData") ){
					  toastCenter("Data not exist\n(データが存在しません)",0);
					  return;
				  }
				  else{
					  // The list index is looked up by name; a miss shows a toast and deletes
					  // nothing.
					  int search = findIndexInArrayFP(mSelectedFP);
					  if(search< 0) {
						  Toast.makeText(getActivity(), mSelectedFP + "ないので何もしません(not found)", Toast.LENGTH_SHORT).show();; return;}
					  String ms = "delete " + " ID=" + search + " : name = " + mSelectedFP;
					  yLogv("yo", "--------- " + ms);
					  toastCenter(ms, 0);
					  // Removes the point from the shared list, then fishpoint_update re-sorts,
					  // rebuilds the adapter and resets the selection to the first entry.
					  MainActivityGPS.pointListF.remove(search);
					  fishpoint_update();
				  }
			}else if(v == renametrackGo1_){ // take info on spinner_ according and do renaming
				 // NO DATA is the placeholder listTrackFiles inserts for an empty folder; _msg
				 // holds the no-track message.
				 if(mChosenTrack.matches("^NO DATA$")) {
					 Toast.makeText(getActivity(),_msg,Toast.LENGTH_LONG).show(); return;
				 }
				 else	myAlertAndRename("track");
				;
			}
			else if(v==loadTrackXml_){
				// Disabled while loading so a second tap cannot start another parse; both outcomes
				// below enable it again.
				loadTrackXml_.setEnabled(false);
				yLogv("feb06","## Loading kml file ## ----> "+mChosenTrack);
				boolean trackLoaded = false;
				// The file ending picks the parser, KML coordinates or the app's own _trc XML;
				// both refill MainActivityGPS.pointList2.
				if(mChosenTrack.matches("^.*.kml$"))
					trackLoaded = readLocationFromKML4gmap("dummy");
				else 
					trackLoaded = readXmlTrack("DUMMY");
				
				// Derived from the loaded point count: 650 points give 650 / 300 + 1 = 3, and an
				// empty track gives 1.
				MainActivityGPS._every_old = MainActivityGPS.pointList2.size() / 300 + 1;
				 yLogv("readXMLmay09", "read@XML true false = " + trackLoaded + " " + MainActivityGPS.pointList2.size());
				 // On success the old track is flagged for display over its full extent, the host
				 // is notified, and this fragment is popped to return to the previous screen.
				 if(trackLoaded == true){  //xml is newly loaded(at old track) from file
					 longService.displayOldTrack = true; //loaded track is displayed
					 MainActivityGPS.setDispWhole(); //loaded old track is displayed from start to end point
					 if(mListener!=null)
						 mListener.onCompleteOld();
					 else
						 yLogv("yoXML", "--XML--   call back onCompleteOld is not called ");
				     getActivity().getSupportFragmentManager().popBackStackImmediate();
				     
				     loadTrackXml_.setEnabled(true);
				 }else {
					 loadTrackXml_.setEnabled(true);
					Toast.makeText(getActivity(),_msg,Toast.LENGTH_LONG).show();				 
				 }

			}
			else if(v == deletetrackGo1_){
				 if(mChosenTrack.matches("^NO DATA$")) {
					 Toast.makeText(getActivity(),_msg,Toast.LENGTH_LONG).show();
				 }
				 else {
					// Deletes the selected file from the track folder and relists it, which also
					// resets the selection to the first file.
					File deleteF = new File(MainActivityGPS.trackFolder , mChosenTrack);
					deleteF.delete();
					Toast toast = Toast.makeText(getActivity(),
							  "Deleted "+mChosenTrack,
							  Toast.LENGTH_SHORT);
					toast.show();
					trackAdapter_Update();
				 }

			}
	      }
	};
	
	/**
	 * Implemented by the host activity; onAttach throws if the host does not implement it.
	 */
	public interface OnCompleteListener{
        public void onCompleteOld();
    }
	
	/**
	 * Copies each .kml file from the public Downloads folder into the TRACK folder, skipping names
	 * already present, and shows one long toast listing the copied names when at least one copy
	 * succeeded.
	 */
	void copyDonwload2Track(){
		File fsource = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		FilenameFilter FLfilter = new FilenameFilter(){
			@Override
			public boolean accept(File dir, String name){
				return  name.toLowerCase().endsWith(".kml");
			}
		};
		File[] files = fsource.listFiles(FLfilter); //list all kml files
		// listFiles returns null when the folder cannot be read, so both a null and an empty
		// listing end here.
		if(files==null || files.length==0) return;
			
		boolean copied = false; 	
		String to_msg = getResources().getString(R.string.copykml);
		for(int i=0; i < files.length; i++){
			File fdest = new File(IRfrg1PATH +"/TRACK/" + files[i].getName());
			yLogv("aug23", "===== Same kml exist? " + fdest + " exist? " + fdest.exists());
			// Existing files are never overwritten.
			if(fdest.exists())  continue; //do nothing for same name files
			else{
				try {
					_copyFile(files[i], fdest);
					to_msg = to_msg+"\n"+" > "+files[i].getName();
					copied = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(copied==true) toastCenter(to_msg, 99);
	}
	
	/**
	 * Streams the file in 1024-byte chunks. The nested finally blocks close the output and then
	 * the input, each even when a read or write throws.
	 */
	public void _copyFile(File sourceFile, File destFile) throws IOException {
        InputStream fIn = new FileInputStream(sourceFile);
        try{
          OutputStream fOut = new FileOutputStream(destFile);
	      try {  
	    	  byte[] mBuffer = new byte[1024];
  	          int mLength;
  	          // read returns -1 at end of stream, which ends the loop; a return of 0 would end it
  	          // as well.
  	          while ((mLength = fIn.read(mBuffer)) > 0) {
  	            fOut.write(mBuffer, 0, mLength);
  	          }
	      }finally {  //add finally so things always get closed, even in case of exceptions
	          fOut.close(); 
	      }
       }finally {
          fIn.close();
       }
        yLogv("aug23", "**** COPY DOWNLOAD to myTrack DONE! ****");
     }
	
	 /**
	  * Scales by screen density and truncates: at density 2.625, 24 dp gives 63.0, returned as 63
	  * px.
	  */
	 public int convertDP2Px(int dp_val){
	 	Resources res = getActivity().getApplicationContext().getResources();      
	 	DisplayMetrics metrics = res.getDisplayMetrics();
	 	yLogv("may16z", " &&&&&&&& " +metrics.density + " " + metrics.density *dp_val);
	 	return (int) (metrics.density * dp_val);
	 }
	 /**
	  * Builds the styled icon button title: characters from index 1 up to len get a 14 dp size
	  * converted to pixels. len must not exceed the length of msg, or setSpan throws.
	  */
	 public SpannableString spanButtonTitle(int len, String msg){
		convertDP2Px(20); 
		DisplayMetrics metrics = new DisplayMetrics();
  	  	getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
  	  	yLogv("july28", metrics.widthPixels + "       " + metrics.heightPixels + " " + msg); 		
		int sz1 = convertDP2Px(24);
		int sz2 = convertDP2Px(14);
		AbsoluteSizeSpan span1,span2;
		 span1 = new AbsoluteSizeSpan(sz1); 
		 span2 = new AbsoluteSizeSpan(sz2); 
		 SpannableString ss1 = new SpannableString(msg);
		 ss1.setSpan(span1 , 0, 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		 ss1.setSpan(span2 , 1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		 return ss1;
	 }

    /**
     * Button text is the icon glyph followed by the map name. The stored icon value has the form
     * iconN, so icon3 yields index 3 into MainActivityGPS.iconFontAry; an empty preference falls
     * back to index 6 and an empty name to Name.
     */
    public void iconButtonUpdate(String caller){
		 String iconText = Utils.getSharedPrefS("myicon", myContext);
		 int iconIndex = 6;
		 if(!iconText.equals("")){
			 iconText = iconText.replace("icon","");
			 // Throws NumberFormatException if anything other than digits remains after removing
			 // icon.
			 iconIndex = Integer.parseInt(iconText);
		 }
		 String nameOnMap = Utils.getSharedPrefS("nameonmap", myContext);
		 nameOnMap = nameOnMap.equals("") ? "Name" : nameOnMap;
		 iconText = MainActivityGPS.iconFontAry[iconIndex] + " : "+ nameOnMap; 
		 int len = iconText.length();
		 yLogv("may16", caller + " *** may16btnupdate ****** " + len + " " +nameOnMap);
		 // Passing the full text length makes the smaller span cover everything after the glyph.
		 iconButton.setText(spanButtonTitle(len, iconText));
	 }

	@Override
    public void onPause() {
        super.onPause();
    }
	
	@Override
    public void onResume() {
		// Refills both fields from preferences each time the screen resumes, so values stored
		// elsewhere show up on return.
		String storedGroup = Utils.getSharedPrefS("marinaid", myContext);
		marinaID_.setText(storedGroup);
		marinaID_.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD); // input type (visible password)
		String storedPasswd = Utils.getSharedPrefS("yourname", myContext);
		yourname_.setText(storedPasswd);
		super.onResume();
    }
	 
	
	
	@Override
    public void updateCurrentIcon() {
		yLogv("may16y", "====== Call from setyouricon ==========");
		try {
			Thread.sleep(200);
			iconButtonUpdate("updateCurrentIcon");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	// The storage path comes from the IRxPATH argument; without arguments the activity's
    	// static path is used instead.
    	Bundle bundle = getArguments();  
    	if(bundle!=null){
    		String path = getArguments().getString("IRxPATH");
    		IRfrg1PATH = new File(path);
    		Utils.yLog(false, "OK::Fragment1 bundle passed " + IRfrg1PATH);
    	}else{
    		Utils.yLog(false, "BAD!::Fragment1 bundle NOT passed.Anyway proceed ");
    		IRfrg1PATH = MainActivityGPS.IRPATH2;	
    	}
    	rootView = inflater.inflate(R.layout.fragment1, container, false);
    	MainActivityGPS.whereAmI = 1;
    	_msg = getResources().getString(R.string.notrackdata_); 
    	
		TextView descText = rootView.findViewById(R.id.endDescription);
		// Appends the package version name to the exit text.
		descText.setText(getResources().getString(R.string.exitapp_) +  versionName_() + ") --");
		
			// Spinner entries are the point names in pointListF order, or a single NoData
			// placeholder when the list is empty.
			List<String> valuesFP = new ArrayList<String>();
			if(MainActivityGPS.pointListF.size() < 1) valuesFP.add("NoData");
			else{
				for(int i=0; i<MainActivityGPS.pointListF.size()  ; i++){
					valuesFP.add(MainActivityGPS.pointListF.get(i).whatFish_);
					yLogv("may30", i + " ==== pointlistFP to adapterFP >>>>> " + valuesFP.get(i));	
				}
			}
			
			// Overrides only the dropdown rows, shading even positions light cyan and odd ones
			// white so rows alternate.
			fpAdapter_ = new ArrayAdapter<String>(getActivity(), R.layout.spinner_selected_item,valuesFP) {
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					View view = super.getDropDownView(position, convertView, parent);
					if (position % 2 == 0) {
						// Set the background color for even rows
						view.setBackgroundColor(Color.parseColor("#E0FFFF"));
					} else {
						// Set the background color for odd rows
						view.setBackgroundColor(Color.parseColor("#FFFFFF")); 
					}
					return view;
				}
			};
			
		// Restores the last chosen point position from preferences, defaulting to 0; the listener
		// below writes it back on every change.
		String sFP_ = Utils.getSharedPrefS("prevFP", myContext);
		int prevLong = 0; 
		if(!sFP_.equals("")) prevLong = Integer.valueOf(sFP_);
		fpAdapter_.setDropDownViewResource(R.layout.track_spinner_item);
		_spinnerFP = rootView.findViewById(R.id.spinnerfp);
		_spinnerFP.setAdapter(fpAdapter_);
		_spinnerFP.setSelection(prevLong);
		
		_spinnerFP.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int position,long arg3) {
				// Keeps the name, the position and the stored position in step whenever the user
				// or setSelection changes the item.
				mSelectedFP = fpAdapter_.getItem(position).toString();
				mFPid = position;
				Utils.putSharedPrefS("prevFP", String.valueOf(position), myContext);
				yLogv("yo", "---- In adapter  mfpid = " + mFPid + " "+mSelectedFP);	
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		/////// for Track Spinner /////////
		yLogv("april25", "=========== 111111111111 ==========");
		// Fills trackFlist before the adapter is built on top of it.
		listTrackFiles();
		 spinner_ = rootView.findViewById(R.id.spbtn3);
		
		// Same alternating dropdown shading as the point spinner, backed directly by trackFlist.
		trackAdapter_ = new ArrayAdapter<String>(getActivity(), R.layout.spinner_selected_item, trackFlist) {
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					View view = super.getDropDownView(position, convertView, parent);
					if (position % 2 == 0) {
						// Set the background color for even rows
						view.setBackgroundColor(Color.parseColor("#E0FFFF"));
					} else {
						// Set the background color for odd rows
						view.setBackgroundColor(Color.parseColor("#FFFFFF")); 
					}
					return view;
				}
			};

		// Restores the last track position the same way prevFP is restored for points.
		String sFP2_ = Utils.getSharedPrefS("prevtrack", myContext);
		int prevLong2 = 0; 
		if(!sFP2_.equals("")) prevLong2 = Integer.valueOf(sFP2_);
		trackAdapter_.setDropDownViewResource(R.layout.track_spinner_item);
		spinner_.setAdapter(trackAdapter_);
		spinner_.setSelection(prevLong2);
		
		spinner_.setOnItemSelectedListener(new OnItemSelectedListener() {
			  @Override
			  public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
				  String item = (String) parent.getSelectedItem();
				  // Every track button acts on mChosenTrack, so it follows each selection,
				  // including the one made by setSelection.
				  mChosenTrack = trackAdapter_.getItem(position).toString();
				  yLogv("may31", mChosenTrack + "  " + item + " is selected in adapter ");
				  Utils.putSharedPrefS("prevtrack", String.valueOf(position), myContext);
			  }
			  @Override
			  public void onNothingSelected(AdapterView<?> parent) {    
			  }
		});

		// All short-click buttons share onToggleMode2, which tells them apart by view identity.
		renamePntB = rootView.findViewById(R.id.rename1);
		renamePntB.setOnClickListener(onToggleMode2);
		delFP_  = rootView.findViewById(R.id.dele1);
		delFP_.setOnClickListener(onToggleMode2);
		addFP_ = rootView.findViewById(R.id.addfp1);
		addFP_.setOnClickListener(onToggleMode2);
		renametrackGo1_ = rootView.findViewById(R.id.renametrkgo1);
		renametrackGo1_.setOnClickListener(onToggleMode2);
		deletetrackGo1_ = rootView.findViewById(R.id.deletetrkgo1);
		deletetrackGo1_.setOnClickListener(onToggleMode2);
		
		loadTrackXml_ = rootView.findViewById(R.id.loadgo1);
		loadTrackXml_.setOnClickListener(onToggleMode2);
		gmapGo_ = rootView.findViewById(R.id.gmap1);
		gmapGo_.setOnClickListener(onToggleMode2);
		// A long press on the map button offers a choice between the map view and Google Earth.
		gmapGo_.setOnLongClickListener(new OnLongClickListener() {
			  @Override
			  public boolean onLongClick(View arg0) {
				  EarthOrMap("EARTH_OR_MAP");
				  return true;
			  }
		});
	
		marinaID_ = rootView.findViewById(R.id.groupx);
		marinaID_.requestFocus();
		
		yourname_ = rootView.findViewById(R.id.namex);
		registChat = rootView.findViewById(R.id.registx);
		
		
			// A tap on the register button asks to delete the typed group from the saved list.
			// Both fields must be 1 to 8 letters or digits.
			registChat.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String gname_ = marinaID_.getText().toString();
					String passwd_ = yourname_.getText().toString();
					// Example: abc123 and pw9 pass; ab_c fails the pattern, and a 9-character
					// value fails the length test.
					boolean yesCheck = gname_.matches("^[0-9a-zA-Z]+$") && passwd_.matches("^[0-9a-zA-Z]+$");
					if(yesCheck &&
						(gname_.length()<=8) && (passwd_.length()<=8)){
						_20apr10DelConfirm(marinaID_.getText().toString());
					}else{
						yLogv("", "**** Not alphanumeric uid/passwd ****");
						toastCenter("Not alphanumeric uid/passwd <= 8 " + gname_.length()+" " + passwd_.length(), 9);
					}
				} //end onClick
			});
			// A long press saves the group and password into MainActivityGPS.mHMap3 and
			// preferences, adds the name to the popup only when it is new, then runs the server
			// check with the registration operation.
			registChat.setOnLongClickListener(new View.OnLongClickListener() {
				  @Override
				  public boolean onLongClick(View arg0) {
						String groupName = marinaID_.getText().toString();
						String groupPasswd = yourname_.getText().toString();
						boolean yesCheck = groupName.matches("^[0-9a-zA-Z]+$") && groupPasswd.matches("^[0-9a-zA-Z]+$");
						if(yesCheck &&
							(groupName.length()<=8) && (groupPasswd.length()<=8)){
							if(!MainActivityGPS.mHMap3.containsKey(groupName)) {
								adaptlpw.add(groupName);
								adaptlpw.notifyDataSetChanged();
							}
							// put replaces the password of a group that is already saved.
							MainActivityGPS.mHMap3.put(groupName, groupPasswd);
							Utils.putSharedPrefS("marinaid", groupName, myContext);
							Utils.putSharedPrefS("yourname", groupPasswd, myContext);
							toastCenter("** Added ** " + groupName + " " + groupPasswd, 0);
							yLogv("yoko", "=====================   PASSED 1 ============================");
							checkSQLZ("regist20aprchat",  groupName, groupPasswd);
							
						}else{
							yLogv("", "**** Not alphanumeric uid/passwd ****");
							toastCenter("Not alphanumeric uid/passwd < 8", 9);
						}
				    return true;
				  }
			});

		//popup username 
			lpw = new ListPopupWindow(getActivity());
			// The list must exist before the adapter is created over it.
			make_adapterList();
			yLogv("","++++++++>>>> " + adapterListlpw.size() + " " + adapterListlpw);
			adaptlpw = new ArrayAdapter<String>(getActivity(),R.layout.popup_spinner, adapterListlpw);
			lpw.setAdapter(adaptlpw);
		    lpw.setAnchorView(marinaID_);
		    lpw.setModal(true);
		    
		    // Releasing a touch over the right-hand drawable of the group field opens the
		    // saved-group popup; touches elsewhere return false so normal editing continues.
		    marinaID_.setOnTouchListener(new View.OnTouchListener() {// in case you touch the arrow
				// Index of the right-hand drawable in the left, top, right, bottom array that
				// getCompoundDrawables returns.
				final int DRAWABLE_RIGHT = 2;
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		         if(event.getAction() == MotionEvent.ACTION_UP ){
		        	 EditText eTxt = (EditText)v;
		             // The hit zone is the rightmost strip, as wide as that drawable's bounds.
		             if(event.getX() >= (eTxt.getWidth() - eTxt.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
		            	if( adaptlpw.getCount() > 0) {// dont open empty dropdown
		 		             lpw.show();
		            	}
		              return true;
		             }
		            }
		          return false;
		       }
		    });
		    // add OnItemClickListener
		    lpw.setOnItemClickListener(new OnItemClickListener() {
		       @Override
		       public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        // What to do when an item is clicked from the popup list.
		        marinaID_.setTextColor(Color.BLACK);
		        yourname_.setTextColor(Color.BLACK);
		        // Picking a saved group fills both fields, taking the password from mHMap3.
		        marinaID_.setText(adapterListlpw.get(position));
		        yourname_.setText(MainActivityGPS.mHMap3.get(adapterListlpw.get(position)));		       
		        lpw.dismiss();
		       }
		    });
		///////////// end  popup list and also yourname ////////////// 
		    
		iconButton = rootView.findViewById(R.id.may16btnxml);
		
		// Opens the icon chooser with this fragment as its target so it can call updateCurrentIcon
		// back.
		iconButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				setYourIcon setYourIcon_ = setYourIcon.newInstance();
				setYourIcon_.setTargetFragment(Fragment1.this,0);
				setYourIcon_.show(fragmentManager, null);
			}
		});
		
		// Uses the activity's icon font so the glyph taken from iconFontAry renders in that font.
		iconButton.setTypeface(((MainActivityGPS)getActivity()).iconfont_);
		iconButtonUpdate("onCreate");
			
			// Transfer buttons get both listeners: a tap shows the hint, and a long press does the
			// work.
			uploadPntB = rootView.findViewById(R.id.upload9);
			uploadPntB.setOnClickListener(onToggleMode2);
			uploadPntB.setOnLongClickListener(onLongClk);
			
			upload_ = rootView.findViewById(R.id.upload1);
			upload_.setOnLongClickListener(onLongClk);
			upload_.setOnClickListener(onToggleMode2);
			download_ = rootView.findViewById(R.id.download1);
			download_.setOnLongClickListener(onLongClk);
			download_.setOnClickListener(onToggleMode2);
			downloadPntB = rootView.findViewById(R.id.download9);
			downloadPntB.setOnLongClickListener(onLongClk);
			downloadPntB.setOnClickListener(onToggleMode2);
			
			saveTrack1_ = rootView.findViewById(R.id.savetrack1);
			saveTrack1_.setOnClickListener(onToggleMode2);
			saveTrack1_.setOnLongClickListener(new View.OnLongClickListener() {
				  @Override
				  public boolean onLongClick(View arg0) {
					// An empty recorded track shows the no-data message; otherwise the track is
					// saved as a new _trc file and the list is refreshed so the file appears.
					if(longService.trackList.size() == 0){
						Toast.makeText(getActivity(),_msg,Toast.LENGTH_SHORT).show();
					}else{
						String stmp = writeXmlTrack();
						trackAdapter_Update();
						toast_msg(getResources().getString(R.string.mysavetracktitle_saved)+" -> "+stmp);
					}
				    return true;
				  }
			});
			
			_stopService = rootView.findViewById(R.id.stopService_);
			_stopService.setOnClickListener(onToggleMode2);
			// A long press stops recording through the activity, greys the button, and reminds the
			// user to save when points were recorded.
			_stopService.setOnLongClickListener(new View.OnLongClickListener() {
				  @Override
				  public boolean onLongClick(View arg0) {
					  ((MainActivityGPS)getActivity()).mStop("null");
					  
					  _stopservice_disable();
					  if(longService.trackList.size() > 0)
					  toastCenter(getResources().getString(R.string.save_track_),0);
					  
				    return true;
				  }
			});

			// The button starts greyed when the service is not running.
			if(!longService.isStarted())  _stopservice_disable(); 
	
			helpPrivButton_ = rootView.findViewById(R.id.helpButton);
			// Help and privacy pages open in a browser only when a network is available;
			// helpYokotaZuTo checks again.
			helpPrivButton_.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					if(isNetworkAvailable()==false) {
						toastCenter(getResources().getString(R.string.netnotavail),99);
						return;
					}
					helpYokotaZuTo("help");
				} 
			});

			helpPrivButton_.setOnLongClickListener(new View.OnLongClickListener() {
				  @Override
				  public boolean onLongClick(View arg0) {
					  if(isNetworkAvailable()==false) {
							toastCenter(getResources().getString(R.string.netnotavail),99);
							return true;
						}else
				       helpYokotaZuTo("privacy");
				    return true;
				  }
			});
			
			// Focusable in touch mode so the root view receives key events for the back handler.
			rootView.setFocusableInTouchMode(true);
	        rootView.setOnKeyListener(new View.OnKeyListener() {
	         @Override
	         public boolean onKey(View v, int keyCode, KeyEvent event) {
	          if (keyCode == KeyEvent.KEYCODE_BACK
	            && event.getAction() == KeyEvent.ACTION_DOWN) {
        	  	yLogv("aug21", "================= Fragment1 BACK KEY ");
	             // Back pops this fragment immediately and consumes the key.
	             getActivity().getSupportFragmentManager().popBackStackImmediate();
	           
	           return true;
	          } 
	          return false;
	         }
	        });
	        
	     // Activity scope shares one view model instance with the other fragments of the same
	     // activity.
	     sharedModelFrag1 = new ViewModelProvider(requireActivity()).get(viewModelFragment1.class);
		        
		 // Observers are tied to the view lifecycle, so they stop once this view is destroyed.
		 sharedModelFrag1.getTrack_().observe(getViewLifecycleOwner(), Track_->{ //This will be called from AsyncFileDownload2
			  Log.v("20oct14", "viewmodel in Fragment1 : Track Updated from AsyncFileDownload2");
			  trackAdapter_Update();
		 });

		 // Point updates rebuild the point spinner through fishpoint_update.
		 sharedModelFrag1.getPoint_().observe(getViewLifecycleOwner(),Point_->{
			 Log.v("20oct14", "viewmodel in Fragment1 : FishPoint updated from DownloadFileDiagF/AddFishPointF");
			 fishpoint_update();
		 });
	        
        return rootView;
	} //end onCreateview()

	/**
	 * Rebuilds adapterListlpw from the saved group names; clearing first empties the list any
	 * earlier adapter holds. When mHMap3 is null, no new list is made.
	 */
	public void make_adapterList(){
		if(adapterListlpw!=null){
		     adapterListlpw.clear();
		}
		if(MainActivityGPS.mHMap3!=null)
		  adapterListlpw = new ArrayList<String>(MainActivityGPS.mHMap3.keySet());
	}

	/**
	 * Hides the soft keyboard for the window that holds v.
	 */
	public void hideSK(View v){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	/**
	 * Reports whether a package named com.google.earth is installed, treating the lookup exception
	 * as the negative answer.
	 */
	public boolean isGoogleEarthInstalled(){
		ApplicationInfo info = null;
		try {
			info = getActivity().getPackageManager().getApplicationInfo("com.google.earth", 0);
			yLogv("jan26", "8((((((((((((((((((((( installed?  " + info);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			yLogv("jan26", "8((((((((((((((((((((( Not installed " + info);
			return false; // not installed
		}
	}

   	/**
   	 * Greys out the stop button, sets its stop text and disables it.
   	 */
   	void _stopservice_disable(){
   		_stopService.setBackgroundResource(R.drawable.inactivebutton);
  		_stopService.setText(getResources().getString(R.string.stopapp));
  		_stopService.setEnabled(false);
	}

   	void toast_msg(String msg){
		Toast.makeText(getActivity(), msg,Toast.LENGTH_SHORT).show();
	}

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }
    //////////////////////// DIALOG //////////////////
    private void uploadFP(String _group){
		// Must be set before the send so that sendMessageGrp posts under the point key instead of
		// groupchk.
		UploadPoint = true;
    	Handler handler = new Handler(Looper.getMainLooper());
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.execute(new Runnable() {
			@Override
			public void run() {
		int pointIndex = findIndexInArrayFP(mSelectedFP); //look up the index by name
		Double xp = MainActivityGPS.pointListF.get(pointIndex).x_;
		Double yp = MainActivityGPS.pointListF.get(pointIndex).y_;
		String _idoKeido = _group+"," + mSelectedFP +"@@@"+ xp+"@@"+yp+",DUMMY";
		Utils.yLog(true,"**21nov16" + _idoKeido);
		String send1 = _idoKeido;
		try {
			// Encoded as UTF-8 for the form body; on the exception path the raw text is sent.
			send1 = URLEncoder.encode(_idoKeido,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String phpURL = "http://www.gpstracker.example/receivePoint.php";
		String fromsql = sendMessageGrp(send1, phpURL);
			Log.v("20sep", "***** Replace executor 2");
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Success is decided by the marker text in the last line of the reply, so an
					// empty reply from a failed request counts as a failure. The toast runs on the
					// main thread through the handler.
					if(fromsql.contains("12345END54321 OK"))
						toastCenter(mSelectedFP +" UPLOADED",100);
					else toastCenter(mSelectedFP +" upload FAILED",100);
				}
			});
		}
		});
    }
    
    /**
     * Validates the typed group and password with checkGrpPasswd and stores them in preferences
     * only when both pass. Returns false after the validator has shown its toast.
     */
    boolean checkEditText(){
		String enteredPasswd = yourname_.getText().toString();
		String marinaid_ = marinaID_.getText().toString();
		boolean yesno = checkGrpPasswd(marinaid_, enteredPasswd);
		if(yesno==false) return false;
		Utils.putSharedPrefS("marinaid", marinaid_, myContext);
		Utils.putSharedPrefS("yourname", enteredPasswd, myContext);
		return true;
	}
    
    /**
     * Text for the upload confirmation: the point's x and y as strings, trimmed when long. An x
     * longer than 11 characters keeps its first 10 and a y longer than 10 keeps its first 9, so
     * 139.69170645 becomes 139.691706.
     */
    public String pointIdoKeido(){
    	int pointIndex = findIndexInArrayFP(mSelectedFP); //look up the index by name
    	String pointName = MainActivityGPS.pointListF.get(pointIndex).whatFish_;
		String xx = String.valueOf(MainActivityGPS.pointListF.get(pointIndex).x_);
		String yy = String.valueOf(MainActivityGPS.pointListF.get(pointIndex).y_);
		int xx_len = xx.length();
		if(xx_len > 11) xx = xx.substring(0,10);
		int yy_len = yy.length();
		if(yy_len > 10) yy = yy.substring(0,9);
		Utils.yLog(false,"21nov : "+MainActivityGPS.pointListF.size()+"  ", xx,yy, String.valueOf(MainActivityGPS.pointListF.get(pointIndex).x_), String.valueOf(MainActivityGPS.pointListF.get(pointIndex).y_), pointName);
		String s1 = ">>グーグル表記(Google)\n" +xx+" : "+yy;
    	return s1;
	}
   
    /**
     * Delegates to Utils with the application context.
     */
    public boolean isNetworkAvailable(){
		return Utils.isNetworkAvailable(getActivity().getApplication());
	}
    
    
    /**
     * Runs the group check for any operation. Without a network it only shows a toast. Otherwise
     * it posts CHK,GROUP,group,password from a worker thread and, back on the main thread, acts on
     * the last reply line: case1 runs the operation named by opr, case2 reports a bad password,
     * and anything else opens the GroupOperations dialog.
     */
    public void checkSQLZ(final String opr,final String gname_, final String passwd_, final String ...param){
		if( ! isNetworkAvailable()){//first of all check network if not connected spinner shows error > returns
				yLogv("yo", "Netowrk not avail");
				toastTop(getResources().getString(R.string.netnotavail),9);
				return;
		}
    	Handler handler = new Handler(Looper.getMainLooper());
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				
		String category = "GROUP";
  		
  		String phpURL = "https://www.gpstracker.example/phpTest.php";
  		// Example: group abc and password pw9 send CHK,GROUP,abc,pw9 under the groupchk form key.
  		String chkRequest = "CHK," + category+ "," +  gname_+","+passwd_;
      	String fromsql =  sendMessageGrp(chkRequest, phpURL);
		Log.v("20sep", "***** Replace executor 3");
      	handler.post(new Runnable() {
			@Override
			public void run() {
      	// A timeout also leaves the reply empty, so the flag is checked first and cleared here,
      	// letting the next request start fresh.
      	if(mTimeOut == true){
      		toastTop( 		"インターネットに接続できない", 0);
      		mTimeOut = false;
      		return;
  		}
      	else if(fromsql.matches("^case1.*$")) {
      		 if(opr.equals("group")){
      			sendingWifiStatus(gname_);
      			yLogv("feb28", ">>> yo1 GROUP operation");
            }else if(opr.equals("download") || opr.equals("downloadFP")){
            	//** Let's call DL Dialog from here ** 
  				download_sub(opr, gname_, passwd_);
  				 Utils.yLog(true,"20dec31", opr, gname_);
            }
  			else if(opr.equals("upload")){
  				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
  				// The upload dialog receives the file list that myFileList built before the check
  				// started.
  				UploadFileDiagFragment uploadFileDiagS = 
  					      UploadFileDiagFragment.newInstance(mLocalFiles, gname_,"/TRACK/",IRfrg1PATH,myContext);
  				uploadFileDiagS.show(fragmentManager, null);
         		yLogv("yo3", ">>> yo3 UPLOAD");
  			}
      		else if(opr.equals("web")){
      			// Opens a browser page with the group and password joined by a comma as a query
      			// parameter.
      			Intent i = new Intent(Intent.ACTION_VIEW, 
                     Uri.parse("https://www.gpstracker.example/groupDynamic.php?groupname="+gname_+","+passwd_) );
      				startActivity(i);

      			}
      			else if(opr.equals("camera")){
      				((MainActivityGPS) getActivity()).callCamera("dummy", "fragment1", gname_, passwd_);
      			}
      			else if(opr.equals("uploadFP")){
      				// param[0] is the coordinate text passed by the long-click handler; OK in this
      				// dialog starts uploadFP.
      				mySimpleAlert(gname_, param[0]);
      			}
      			else if(opr.equals("regist20aprchat")){
      				Log.v("20apr10", "****************** fragment firebase");
      				((MainActivityGPS)getActivity()).firebase_register_("no"); //string is dummy
      			}
        }else if(fromsql.matches("^case2.*$")){
        	// Shows the rejected password between arrows under the bad-password message.
        	String badPasswdMsg =	 getResources().getString(R.string.gOKpBAD)
			+"\n---> "+passwd_ +" <---";
          	toastTop(badPasswdMsg, 9);
        }else{
        	// Any other reply, including an empty one, hands opr, group and password to the
        	// GroupOperations dialog.
        	FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			GroupOperations GroupOperations_ = GroupOperations.newInstance(opr,gname_,passwd_);
			GroupOperations_.show(fragmentManager, null);
        }
			} //end on post
      });
		}
		});
    }
    /**
     * Records the listing and delete script addresses in fields and asks Utils for the file list
     * of the group folder, written as /group/, with mPeers passed along.
     */
    void download_sub(String op, String groupSVR, String passwdSVR){
    	 urlDeleteFilePHP = "http://www.gpstracker.example/deleteServerFile.php";
    	 url2 = "http://www.gpstracker.example/filelistingExtend2.php";
    	 new Utils().getFileList(op, "/" + groupSVR + "/", myContext, null, getActivity(), IRfrg1PATH, mPeers);
    }

    /**
     * Posts one form field and returns the last line of a 200 response body, or an empty string on
     * any other status or on an error. Connect and read each time out after 10 s, and a socket
     * timeout also sets mTimeOut.
     */
    public static String sendMessageGrp(String data, String url){
      	    HttpURLConnection conn = null;
    		URL serverUrl = null;
    		String result = "";
    		try {
	            serverUrl = new URL(url);
	            conn = (HttpURLConnection) serverUrl.openConnection();
	            conn.setRequestMethod("POST");
	            conn.setConnectTimeout(10000);
	            conn.setReadTimeout(10000);
	            conn.setDoOutput(true);
	            conn.setDoInput(true);
	            OutputStream os = conn.getOutputStream();
	            DataOutputStream writer = new DataOutputStream ( os );
	            // Reads and clears UploadPoint, so only the one request after uploadFP uses the
	            // point key.
	            if(UploadPoint){
	            	writer.writeBytes("gname_pname_ido_keido" + "="+ data);
	            	UploadPoint = false;
	            }
	            else writer.writeBytes("groupchk" + "="+ data);
	            writer.flush();
	            writer.close();
	            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	                BufferedReader in = new BufferedReader(
	                        new InputStreamReader(conn.getInputStream()));
	                StringBuffer sResponse = new StringBuffer();
	                String line;
	                while ((line = in.readLine()) != null) {
	                    sResponse.append(line);
	                    sResponse.append('\r');
	                    // Only the last line ends up in result, which is what callers match on.
	                    result = line; //keeps the last line
	                }
	                in.close();
	            } else {
	                InputStream es = conn.getErrorStream();
	            }
	        }catch (SocketTimeoutException e) {
				    	e.printStackTrace();
				    	mTimeOut = true;
	        }catch (MalformedURLException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            // Disconnect runs on every path, including the exception paths.
	            if (conn != null) conn.disconnect();
	        }
					return result;
	}
    
    // delete confirmation
    void _20apr10DelConfirm(final String gname_){
		AlertDialog ad = new AlertDialog.Builder(getActivity(),R.style.MyAlertDialogStyle)
		   .setTitle("Confirm Delete => "+gname_)
		   .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int whichButton) {
		      }
		   })
		   .setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int whichButton) {
		    	   if(MainActivityGPS.mHMap3.containsKey(gname_)) {
		    		   MainActivityGPS.mHMap3.remove(gname_);
		    		   adaptlpw.remove(gname_); //from arrayadapter
		    		   adaptlpw.notifyDataSetChanged();
		    		   toastCenter("Deleted "+gname_,10);
		    	   }else{
		    		   toastCenter("Not exists "+gname_,10);
		    	   }
		    	   marinaID_.setText("");
		    	   yourname_.setText("");
	         }
		   })
		   .create();
    	ad.show();
   }	
    
    /**
     * Confirms a point upload, showing the point name with any POINT_ text removed plus the detail
     * text; OK runs uploadFP with the group.
     */
    void mySimpleAlert(final String group_,String detail){

  	  AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
    	  alertDialog.setMessage("\""+mSelectedFP.replaceAll("POINT_","")+"\" "+getResources().getString(R.string.kickupload)+
    			  "\n"+detail);
    	  alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
  	      new DialogInterface.OnClickListener() {
  	          public void onClick(DialogInterface dialog, int which) {
				      uploadFP(group_);
  	               dialog.dismiss(); 
  	             }
    	  });
    	  alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL",
    		      new DialogInterface.OnClickListener() {
    		          public void onClick(DialogInterface dialog, int which) {
    		              dialog.dismiss();
    		             }
      	  });
      	  alertDialog.show();
    }
    
    /**
     * One rename dialog serves both tracks and points: myWhat chooses the hint, whether
     * coordinates are shown, and which renamer runs on OK.
     */
    public void myAlertAndRename(final String myWhat){
	    
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		final EditText edittext = new EditText(getActivity());
		edittext.setGravity(Gravity.CENTER);
		if(myWhat.equals("track"))
			edittext.setHint("_trc not needed"); 
		else if(myWhat.equals("point"))
			edittext.setHint(getResources().getString(R.string.addname_));
			
		alert.setView(edittext);
		// The name being renamed, taken from the matching spinner selection.
		String point_track_name = myWhat.equals("point") ? mSelectedFP: mChosenTrack;
		TextView title = new TextView(getActivity());
		title.setText(getResources().getString(R.string.changepname1));
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.BLACK);
		title.setTextSize(17);
		// Set the custom title
		alert.setCustomTitle(title);
		if(myWhat.equals("point"))
		alert.setMessage("\""+point_track_name+"\""+ "  "+ getResources().getString(R.string.gmapcoord) + "\n  (" + pointLongLat(mSelectedFP)+")");
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Only leading spaces are removed, so "  bay " becomes "bay ".
			String deleted_spc = edittext.getText().toString().replaceAll("^ +", "");
			if(myWhat.equals("track")) renameTrackFileName(deleted_spc);
			else if(myWhat.equals("point")) renamePointName(deleted_spc);
			
		}});
		alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Canceled.
		}});
        alert.show();
	}
    
    /**
     * Rebuilds trackFlist in place from the TRACK folder, keeping names that end in _trc or in kml
     * with one character before it, and sorts them. An empty result becomes the single NO DATA
     * entry that the handlers check for.
     */
    void listTrackFiles(){
		File dir =  new File(IRfrg1PATH + "/TRACK");
		
		File[] files = dir.listFiles();
		trackFlist.clear();
		for(int i=0; i<files.length; i++) {
			if (files[i].getName().matches("^.*(_trc|.kml)$")) 
			{ 
	           trackFlist.add(files[i].getName());		
	           yLogv("april25", "=========== " + i + "  " + files[i].getName() );
			}
	
		}
		yLogv("april25", "=========== 444444444 =========== ");
		if(trackFlist.size()<1){
			trackFlist.add("NO DATA");
		}else{
			Collections.sort(trackFlist);
		}
		yLogv("feb06", "Fragment1 : " + dir);
		
	}
   

	/**
	 * Renames the selected point in pointListF. A name another point already uses is refused, as
	 * is a selection that no longer exists; fishpoint_update then re-sorts and reselects the first
	 * entry.
	 */
	void renamePointName(String options){
		if(findIndexInArrayFP(options) >= 0){
			yLogv("yo", " =============  " + options);
			Toast.makeText(getActivity(), options+ " exist! Not Renamed", Toast.LENGTH_SHORT).show();
			return;
		}
		int search = findIndexInArrayFP(mSelectedFP);
		if(search< 0) {
			Toast.makeText(getActivity(), mSelectedFP + "ないので何もしません(not found)", Toast.LENGTH_SHORT).show();
			return;
		}
		String ms = "ID=" + search + " : " +  mSelectedFP + " -> " + options;
		Toast.makeText(getActivity(), ms, Toast.LENGTH_LONG).show();
		MainActivityGPS.pointListF.get(search).whatFish_ = options;
		fishpoint_update();
	}
	
	 /**
	  * Formats the point's x and y to five decimals, so 139.691706 shows as 139.69171. Expects
	  * point_ to exist in pointListF.
	  */
	 public String pointLongLat(String point_){
		int search2 = findIndexInArrayFP(point_);
		String xd = String.format("%.5f", MainActivityGPS.pointListF.get(search2).x_);
		String yd = String.format("%.5f", MainActivityGPS.pointListF.get(search2).y_);
		return xd + " : " + yd; 
	}
	
	/**
	 * Re-sorts pointListF with FPComparator and mirrors the names into fpAdapter_, adding NoData
	 * when the list is empty, then selects position 0 and copies its text into mSelectedFP.
	 */
	public void fishpoint_update(){
		Collections.sort(MainActivityGPS.pointListF,new FPComparator());
 		fpAdapter_.clear();
		for(int i=0; i< MainActivityGPS.pointListF.size();i++){
			fpAdapter_.add(MainActivityGPS.pointListF.get(i).whatFish_);//adapterFP.notify after fors
			yLogv("may31", i +" --Updated Fish Points -- " + MainActivityGPS.pointListF.get(i).whatFish_);
		}
		// Keeps the spinner non-empty so getSelectedItem below returns a value.
		if(fpAdapter_.isEmpty()) fpAdapter_.add("NoData");
		fpAdapter_.notifyDataSetChanged();	
		_spinnerFP.setSelection(0);
		yLogv("may30", "+++++ chosen FishPoint(0) is +++++" + _spinnerFP.getSelectedItem() + "/" + fpAdapter_.getCount());
		mSelectedFP = _spinnerFP.getSelectedItem().toString();
	}
	
	 /**
	  * Linear search for the first point whose name equals query_; returns -999999 when there is
	  * none, which callers test as negative.
	  */
	 static int findIndexInArrayFP(String query_){
        	for(int i=0; i< MainActivityGPS.pointListF.size();i++) {
        		if(MainActivityGPS.pointListF.get(i).whatFish_.equals(query_)) return i;
			}
        	return -999999;
	}
	
    /**
     * Relists the files into the adapter's own backing list, then selects the first entry and
     * updates mChosenTrack to it.
     */
    public void trackAdapter_Update(){
    	listTrackFiles();
		trackAdapter_.notifyDataSetChanged();
		spinner_.setSelection(0);
		mChosenTrack = spinner_.getSelectedItem().toString();
		yLogv("april25", "+++++ 3 chosen file is +++++" +  spinner_.getSelectedItem());
	}
    
	/**
	 * Renames the selected track and refreshes the list.
	 */
	void renameTrackFileName(String options){
		String file_name = mChosenTrack;
		justRename(file_name, options);
		trackAdapter_Update();
	}

	/**
	 * Renames within the track folder and keeps the type suffix: old.kml with new name bay becomes
	 * bay.kml, and any other old name becomes bay_trc. An existing target name is refused with a
	 * toast.
	 */
	void justRename(String oldname, String newname){
		File oldF = new File(MainActivityGPS.trackFolder , oldname);
		File newF = new File(MainActivityGPS.trackFolder , newname+(oldname.endsWith(".kml") ? ".kml" : "_trc"));
		yLogv("yoRename", "  ===========  " + oldname + "   "+newF.getName());
		if(newF.exists()) {
			Toast.makeText(getActivity(), newF.getName()+ " exist! Not Renamed", Toast.LENGTH_SHORT).show();
			return;
		}
		oldF.renameTo(newF);
	}

	/**
	 * Long toast near the top centre.
	 */
	public void toast_x(String toast_msgx){
		Toast toast = Toast.makeText(getActivity(),toast_msgx, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 0); 
		toast.show();
	}

/**
 * Saves longService.trackList as a new _trc XML file named yy-MM-dd_N_trc and returns that name.
 * Each point becomes an item element with a no attribute and the text N:A:x:B:y, which
 * readXmlTrack parses back.
 */
public String writeXmlTrack(){
	// N starts at the current file count of the track folder and grows until the name is free:
	// with 5 files it tries 5, then 6 if that name exists.
	int fileNo = MainActivityGPS.trackFolder.listFiles().length; 
	Date d1;
	d1 = new Date();
	SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
	while(new File(MainActivityGPS.trackFolder, sdf1.format(d1).substring(2)+"_" + fileNo + "_trc").exists()) fileNo++; // a number not yet taken
	String wrt_date = sdf1.format(d1)+"_" + fileNo + "_trc";
	// Drops the first two characters, the century digits of the year, so the name matches the form
	// the loop above checked.
	wrt_date = wrt_date.replaceAll("^..", ""); //just remove first 2 char, 2014 -> 14
	////YYMMDD_NUM_trc
	yLogv("-----------", ">>>>>>>>>YYMMDD  " + wrt_date);
	try {
		FileOutputStream fos = null;
		fos = new FileOutputStream( MainActivityGPS.trackFolder + "/" + wrt_date );
		yLogv("yoWRTXMLTRK", ">>>>>>>>>>>>>>  " + MainActivityGPS.trackFolder + "/" +wrt_date);
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
		//create xml file and output to folder
		XmlSerializer xml = Xml.newSerializer();
		xml.setOutput(bw);
		// A null encoding leaves the encoding attribute out of the declaration, and true marks the
		// document standalone.
		xml.startDocument(null, Boolean.valueOf(true));
		xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		xml.startTag(null, "rootNode");
		for(int i=0; i < longService.trackList.size(); i++){
			String strNo = String.valueOf(i);
			TrackPoint onept = longService.trackList.get(i);
		  xml.startTag(null, "item");
		  xml.attribute(null, "no", strNo);
		  // Example for the third point at 139.7, 35.6: an item with no="2" and the text
		  // 2:A:139.7:B:35.6.
		  xml.text(strNo);
		  xml.text(":A:" + onept.x_);
		  xml.text(":B:" + onept.y_);
		  xml.endTag(null, "item");
		  yLogv("yoWRTxmlTRK",onept.x_ +" : "+ onept.y_);
		}
		xml.endTag(null, "rootNode");
		xml.endDocument();
		xml.flush();
		// Closing fos ends the file; exceptions are only logged, and the name is returned either
		// way.
		fos.close();
	 } catch (FileNotFoundException e) {
			e.printStackTrace();
	 } catch (IOException e) {
			e.printStackTrace();
	 }

	return wrt_date;
}
	
/**
 * Parses the selected _trc file into MainActivityGPS.pointList2, keyed by each item's no
 * attribute, then recomputes the track bounds and MainActivityGPS.accumTotalOldtrack. Returns
 * false when the file is missing or reading or parsing fails, and true otherwise; sDummy is not
 * read.
 */
public boolean readXmlTrack(String sDummy){
	String xmlName = mChosenTrack;
	File f1 = new File(MainActivityGPS.trackFolder + "/" +  xmlName );
	yLogv("jan25", "read@XMLTrack >>>>>>>>>YYMMDD  " + f1 + " " + f1.exists());
	if(!f1.exists()){
		return false;
		}
	else{
		// Cleared first, so points from a previously loaded track do not mix with this one.
		MainActivityGPS.pointList2.clear();
		FileInputStream fis = null;
		try {
			 fis = new FileInputStream(f1); 
			 BufferedReader br1 = new BufferedReader( new InputStreamReader(fis, "UTF-8"));
			 XmlPullParser parser;
			 parser = Xml.newPullParser();
			 try {
				 parser.setInput(br1);
			 } catch (XmlPullParserException e1) {
				e1.printStackTrace();
			 }
				int event = 0;
				int num=0; // for serializer no (0,1,2,...)
				TrackPoint onept = null;
				// Pull loop: read the current event, handle it, then advance with next, stopping
				// once END_DOCUMENT has been seen.
				while(event != XmlPullParser.END_DOCUMENT) {
		    		event = parser.getEventType();
		    	   	String tag = parser.getName();
				    switch(event) {
				        case XmlPullParser.START_TAG:
				            if (tag.equals("item")){
				            	onept = new TrackPoint();
				            	String no0 = parser.getAttributeValue(null,"no");
				            	num = Integer.parseInt(parser.getAttributeValue(null,"no"));
				                // nextText consumes the item's text up to its end tag; the
				                // take2ndItem and take3rdItem results are parsed as x and y.
				                String getStr1 = parser.nextText(); 
				                String getStrX0 = MainActivityGPS.take1stItem(getStr1);
				                String getStr2 = MainActivityGPS.take2ndItem(getStr1);
								String getStr3 = MainActivityGPS.take3rdItem(getStr1);
								onept.x_ = Double.parseDouble(getStr2);
								onept.y_ = Double.parseDouble(getStr3);
								// The no attribute becomes the key, so items written as 0, 1, 2
								// and so on give keys 0 to n-1, which the loop below relies on.
								MainActivityGPS.pointList2.put(Integer.valueOf(no0), onept);
				             }
				        // The START_TAG case falls through to the break; the other events are only
				        // skipped.
				        case XmlPullParser.END_TAG:
				        case XmlPullParser.END_DOCUMENT:
				        case XmlPullParser.TEXT: break ;
				    }//end switch mainloop
				    parser.next();
				}
	
		///////// maximum values read from trackList ///////////
		int iL = MainActivityGPS.pointList2.size(); 
		xMinR = 9999; yMinR = 9999; xMaxR = -9999; yMaxR = -9999;
		float[] retval = new float[1];
		 double xPrevL=0, yPrevL=0; // for Distance calculation	
		 MainActivityGPS.accumTotalOldtrack = 0;
		// Assumes that keys 0 to size-1 are all present.
		for(int i=0; i< iL; i++ ){
			if(MainActivityGPS.pointList2.get(i).x_ > xMaxR) xMaxR = MainActivityGPS.pointList2.get(i).x_;
			if(MainActivityGPS.pointList2.get(i).x_ < xMinR) xMinR = MainActivityGPS.pointList2.get(i).x_;
			if(MainActivityGPS.pointList2.get(i).y_ > yMaxR) yMaxR = MainActivityGPS.pointList2.get(i).y_;
			if(MainActivityGPS.pointList2.get(i).y_ < yMinR) yMinR = MainActivityGPS.pointList2.get(i).y_;
	//////////////////////// Distance Calculation ////////////////
			if(MainActivityGPS.pointList2.size()>1){
				Location.distanceBetween(yPrevL, xPrevL,
							     MainActivityGPS.pointList2.get(i).y_, MainActivityGPS.pointList2.get(i).x_, retval);
				if(i>0) MainActivityGPS.accumTotalOldtrack +=  (int) retval[0];
			}
			// Remembers this point for the next step's distance.
			xPrevL = MainActivityGPS.pointList2.get(i).x_;
			yPrevL = MainActivityGPS.pointList2.get(i).y_;
		////////// end Distance calculation //////////////
		}
		
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} finally {
			try { if(fis != null) fis.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		return true;
		}

////////// end else f1 exists
}

	/**
	 * Saves the context used for preferences and requires the host to implement
	 * OnCompleteListener; otherwise attaching throws a ClassCastException naming the context.
	 */
	@Override
    public void onAttach(Context context) {
		super.onAttach(context);
    	yLogv("july26", "  --------- onAttach CONTEXT VERSION -----------");
		myContext = context;
	    try {
	        mListener = (OnCompleteListener) context;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(context.toString() + " must implement OnCompleteListener");
	    }
    }
	

    /**
     * Fills mLocalFiles with the sorted names of the _trc files in the TRACK folder; KML files are
     * left out.
     */
    public void myFileList(){
    	File IRPATHtrack = new File(IRfrg1PATH+"/TRACK");
    	String trcPattern = "^.*_trc$";
		File Files_[] = IRPATHtrack.listFiles();
		yLogv("Files", "Size: "+ Files_.length);
		mLocalFiles.clear();
		for(int i=0; i < Files_.length;i++){
			if(Files_[i].getName().matches(trcPattern)){
				yLogv("Files", "==============:"+Files_[i].getName());
				mLocalFiles.add(Files_[i].getName());
				}
			}
		Collections.sort(mLocalFiles);		
  }

/**
 * True when s1 is one or more letters, digits or underscores; the anchors make find test the whole
 * string, and an empty string fails.
 */
boolean checkalpha(String s1){
	Pattern pattern = Pattern.compile("^[a-zA-Z0-9_]+$");
	Matcher matcher = pattern.matcher(s1);
	boolean b = matcher.find();
	return b;
}

/**
 * Checks the group and then the password, showing the matching hint toast for the first one that
 * fails.
 */
boolean checkGrpPasswd(String group,String passwd){
	if(checkalpha(group)== false) {
		toastTop(getResources().getString(R.string.gcheckA4_A8),9);
	return false; }
if(checkalpha(passwd)== false) {
	toastTop(getResources().getString(R.string.pcheckA4_A8),9);
	return false;}
	return true;
}

/**
 * A non-zero longshort gives a long toast and zero a short one; no gravity is set.
 */
public void toastCenter(String msgx, int longshort){ //put non zero for longer toast
	Toast toast;
	if(longshort!=0){
		toast = Toast.makeText(getActivity(),msgx,Toast.LENGTH_LONG);
	}
	else {
		toast = Toast.makeText(getActivity(),msgx,Toast.LENGTH_SHORT);
	}
	toast.show();
}

/**
 * Same as toastCenter, but placed at the top, 200 px down.
 */
public void toastTop(String msgx, int longshort){
	Toast toast;
	if(longshort!=0){
		toast = Toast.makeText(getActivity(),msgx,Toast.LENGTH_LONG);
	}
	else {
		toast = Toast.makeText(getActivity(),msgx,Toast.LENGTH_SHORT);
	}
	toast.setGravity(Gravity.TOP, 0, 200); 
	toast.show();
}

/**
 * Saves the typed group and password when the view goes away. A blank group clears both stored
 * values, an unchanged pair returns early, and a valid new pair is stored and sets
 * longService.sendingFirstLocation to true.
 */
@Override
public void onDestroyView() {
    super.onDestroyView();
    String enteredPasswd = yourname_.getText().toString(); //editbox
  	String marinaid_ = marinaID_.getText().toString(); //editbox
  	if(marinaid_.equals("")){
  		yLogv("yofeb16", " --- gid/passwd = BLANK and saved to shared pref--- called.");
  		Utils.putSharedPrefS("marinaid", "", myContext);
		Utils.putSharedPrefS("yourname", "", myContext);
		return; //dont check blank 
  	}
  	String gname_ = Utils.getSharedPrefS("marinaid", myContext);
	String passwd_ = Utils.getSharedPrefS("yourname", myContext);
  	yLogv("yoapr20"," --- shrd gname passwd --- " + gname_ +" " + marinaid_);
  	// Unchanged values skip validation, so no toast appears when leaving without edits.
  	if( gname_.equals(marinaid_) && passwd_.equals(enteredPasswd)) return;
	boolean yesno = checkGrpPasswd(marinaid_, enteredPasswd);
  	if(yesno==true){
  		Utils.putSharedPrefS("marinaid", marinaid_, myContext);
		Utils.putSharedPrefS("yourname", enteredPasswd, myContext);
		if(longService.sendingFirstLocation == false){
	    	   longService.sendingFirstLocation = true;
	    	   yLogv("febmarch06"," -------  group/passwd/nameonmap changes -------");
	    }
  	}
  	yLogv("march06", yesno + " -------   onDestroyView() ------- called.");
}

    /**
     * Returns the installed package's version name for the exit text.
     */
    String versionName_(){
    	String versionName = "";
    	PackageInfo pinfo = null;
		try {
			pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		 versionName = pinfo.versionName;
    	return versionName;
    }
    
    /**
     * Shows a dialog with map and Google Earth buttons for the selected track; ymode is not read.
     * The earth button is disabled when that app is missing.
     */
    public void EarthOrMap(String ymode){
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.MyAlertDialogStyle);
		View layout = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog, null); // ### use this to find by id ######
		
    	final TextView tv1 = new TextView(getActivity());
    	tv1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT));
    	tv1.setPadding(50, 20, 50, 20);
    	tv1.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.holo_blue_dark));  
    	tv1.setTextColor(Color.rgb(0, 0, 0));
    	tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    	tv1.setText(getResources().getString(R.string.earthormap));
    	tv1.setGravity(Gravity.CENTER);
    	builder.setCustomTitle(tv1);
    		builder.setNeutralButton("Cancel",new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					dialog.dismiss();
    				}
    			});
    	builder.setView(layout);
		final AlertDialog dialogv7 = builder.create();
		dialogv7.show();
		yLogv("jan24", " &&&&&&&&& " + dialogv7.getWindow().getDecorView().getWidth());
		
		Button mapButton1 = layout.findViewById(R.id.mapbutton2);
        mapButton1.setOnClickListener(new View.OnClickListener() {
        	@Override
    		public void onClick (View arg0) { 
            	// KML tracks are parsed here on the main thread before the map opens, and _trc
            	// tracks are parsed by mapOpen on its worker thread. Any other name only closes
            	// the dialog.
            	if(mChosenTrack.matches("^.*kml$")){ //for old kml read to MainActivity then display in MapsActivity
            		boolean ret = readLocationFromKML4gmap("dummy");
            		mapOpen("");
            	}else if (mChosenTrack.matches("^.*_trc$")){
            		mapOpen("readtrc");
            	}
        		dialogv7.dismiss();
        		toastCenter("======== MAP =========",0);
            	
        	}
        });
        
        Button earthButton = layout.findViewById(R.id.earthbutton1);
        if (!isGoogleEarthInstalled()) {
    		earthButton.setEnabled(false);
        	earthButton.setTextColor(Color.parseColor("#808080")); //DARK GRAY
        	earthButton.setText("Google Earth\n"+"not installed!");
        }
        earthButton.setOnClickListener(new View.OnClickListener() {
        	@Override
    		public void onClick (View arg0) {
            	String ms="";
            	// A _trc track is parsed and converted to a sibling .kml file off the main thread;
            	// the viewer is started from the handler once the file is written.
            	if(mChosenTrack.matches("^.*_trc$"))
            	{
	        		Handler handler = new Handler(Looper.getMainLooper());
	        		ExecutorService executorService = Executors.newSingleThreadExecutor();
	        		executorService.execute(new Runnable() {
	        			@Override
	        			public void run() {
	        				Log.v("20sep", "***** Replace executor 4");
					   readXmlTrack("DUMMY"); //put to treemap
					   writeToFile(MainActivityGPS.trackFolder + "/" +mChosenTrack); //this writes treemap to KML
					   handler.post(new Runnable() {
						   @Override
						   public void run() {
							toastCenter("Convert TRC to KML DONE!!"+"\n"+"START GOOGLE EARTH",1);
							startGoogleEarth(MainActivityGPS.trackFolder + "/" +mChosenTrack+".kml"); //open google earth with kml file
							yLogv("jan29", "1888 " + MainActivityGPS.trackFolder + "/" +mChosenTrack+".kml"); 
					   }
						});
	        			}
	        		});
            	}else if(mChosenTrack.matches("^.*kml$")){
            		// KML tracks open directly.
            		startGoogleEarth(MainActivityGPS.trackFolder + "/" +mChosenTrack); //open google earth with kml file
            		yLogv("jan29", "2888 " + MainActivityGPS.trackFolder + "/" +mChosenTrack); 
            	}
        		ms = "======= EARTH =====  " + MainActivityGPS.trackFolder +  mChosenTrack;
        		yLogv("jan25", ms);
        		dialogv7.dismiss();
        	}
        });
     
	}
      
   /**
    * Opens a file in the Earth activity through a FileProvider content URI with the KML MIME type,
    * granting read permission both per package and through the intent flag. startActivity throws
    * if no activity matches.
    */
   public void startGoogleEarth(String TrackFullPath) {
	   yLogv("jan23", "-------------------------> " + TrackFullPath);
	   Intent intent = new Intent(Intent.ACTION_VIEW);
	   intent.addCategory(Intent.CATEGORY_DEFAULT);
	   intent.setClassName("com.google.earth","com.google.earth.EarthActivity");
	   File file_= new File(TrackFullPath);
	   // The authority must match a provider declared in the manifest, and the file must lie under
	   // a path that provider exposes, or getUriForFile throws.
	   Uri uri = FileProvider.getUriForFile(myContext,"com.simplegps.ccit.provider",file_);
	   grantPermission(intent, myContext, uri);
	   intent.setDataAndType(uri, "application/vnd.google-earth.kml+xml");//MIME type
	   intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	   startActivity(intent);
	}
   
   /**
    * Grants read and write access on uri to every package that has an activity matching the
    * intent.
    */
   void grantPermission(Intent intent, Context context, Uri uri) {
       List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
       for (ResolveInfo resolveInfo : resInfoList) {
           String packageName = resolveInfo.activityInfo.packageName;
           context.grantUriPermission(packageName, uri,Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
       }
   }
   

  /**
   * Writes pointList2 as a KML LineString to file_ plus .kml, sampling every step-th point: 2500
   * points give step 3, so indices 0, 3, 6 and on, about 834 points; with fewer than 1000 points
   * all are kept.
   */
  public void writeToFile(String file_){
     String trackName = file_.substring(file_.lastIndexOf("/") + 1);
     int step = MainActivityGPS.pointList2.size() / 1000 + 1;
     String lng_lat;
     ArrayList<String> lng_lat_list = new ArrayList<String>();
     for(int i=0; i < MainActivityGPS.pointList2.size(); i+= step){
    	 lng_lat = "";
    	 // KML coordinates are longitude, latitude, altitude, so x is written first and the
    	 // altitude is 0.
    	 lng_lat = lng_lat + MainActivityGPS.pointList2.get(i).x_ + "," + MainActivityGPS.pointList2.get(i).y_ +"," + "0 " + "\n";
    	 lng_lat_list.add(lng_lat);
     }
     // Parts 1, 3, 5 and 7 surround the document name, the placemark name and the coordinate
     // lines, in that order.
     String kmlData_ = KML_parts1357(1);
     // The document is named after the track with .kml appended, and the placemark after the bare
     // track name.
     kmlData_ = kmlData_ +"\n"+"\t<name>"+ trackName +".kml"+"</name>"+"\n";
     kmlData_ = kmlData_ + KML_parts1357(3);
     kmlData_ = kmlData_ +"\n"+"\t<name>"+ trackName +"</name>"+"\n";
     kmlData_ = kmlData_ + KML_parts1357(5);
     int i = 0;
     while(lng_lat_list.size() > i){
    	 kmlData_ +=  lng_lat_list.get(i);
    	 yLogv("jan25", i +" "+ step +" "+  lng_lat_list.get(i));
    	 i++;
     }
     kmlData_ = kmlData_ + KML_parts1357(7);
     
     File   file = new File(file_+".kml");
	   try{
	         // createNewFile does nothing if the file exists, and FileOutputStream then truncates
	         // it, so an older conversion is replaced.
	         file.createNewFile();
		     FileOutputStream fOut = new FileOutputStream(file);
		     OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
		     myOutWriter.append(kmlData_);
		     myOutWriter.close();
		     fOut.flush();
		     fOut.close();
	    }catch (IOException e) {
	             Log.e("Exception", "File write failed: " + e.toString());
	    }
	}

  /**
   * Opens MapsActivity in static mode, first parsing the selected _trc file on a worker thread
   * when kindOf is readtrc. The map button stays disabled until the activity has been started.
   */
  void mapOpen(final String kindOf){
		gmapGo_.setEnabled(false);
	    Handler handler = new Handler(Looper.getMainLooper());
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.execute(new Runnable() {
			@Override
			public void run() {
		 		Log.v("20sep", "***** Replace executor 5");
				if(kindOf.equals("readtrc")){ //old track is read here
					readXmlTrack("DUMMYSTRING");	
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						yLogv("yo", "=== onPostExecute ===> OK");
						 // Set before startActivity; hideUpdateBtn=yes is passed as an extra.
						 MainActivityGPS.mTarget = "STATIC";
				         Intent showContent = new Intent(getActivity(),MapsActivity.class);
				         showContent.putExtra("hideUpdateBtn", "yes");
				         startActivity(showContent);
				         gmapGo_.setEnabled(true);
					}
				});
			}});
    }
  
  /**
   * Parses the coordinate text inside LineString coordinates elements of the selected KML into
   * pointList2 with keys counted from 0, then recomputes bounds and distance the same way
   * readXmlTrack does. kmlfile is not read.
   */
  public boolean readLocationFromKML4gmap(String kmlfile){
		String xmlName = mChosenTrack;
		File f1 = new File(MainActivityGPS.trackFolder + "/" +  xmlName ); //chosentrack: selected track file
		yLogv("jan25", "read@XMLTrack >>>>>>>>>YYMMDD  " + f1 + " " + f1.exists());
		if(!f1.exists()){
			return false;
			}
		else{
			MainActivityGPS.pointList2.clear();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f1); //get file input stream
				BufferedReader br1 = new BufferedReader( new InputStreamReader(fis, "UTF-8"));
				XmlPullParser parser;
				parser = Xml.newPullParser();
				parser.setInput(br1);
				int event = 0;
			    String tag = null;
			    // Text counts only while both flags are true, that is, inside a coordinates
			    // element of a LineString.
			    boolean TagCoordsOK=false;
			    boolean TagLineStrOK =false;
			    while(event != XmlPullParser.END_DOCUMENT) {
			        event = parser.getEventType();
			        tag = parser.getName();
			        switch(event) {
			          case XmlPullParser.START_DOCUMENT: break ;
			          case XmlPullParser.START_TAG:
			        	 if(tag.equals("LineString")){
								  TagLineStrOK=true; //to confirm track of Line String
						  }
						if(tag.equals("coordinates")){
							yLogv("aug22", "-- Checking Tag : "+tag);
							TagCoordsOK=true; //to confirm track of Line String
						}
			        	  ;break;
			          case XmlPullParser.END_TAG:
			        	  if(tag.equals("LineString")){
								TagLineStrOK=false; //end of LineString
							}
							if(tag.equals("coordinates")){
								TagCoordsOK=false; //end of coordinates
							}			        	  
			        	  ;
			          break;
			          case XmlPullParser.END_DOCUMENT: 
			        	  yLogv("aug22END1", ">>>>>> LOOP END <<<<<<");
			        	  ;break; 
				          case XmlPullParser.TEXT:
									   if(TagCoordsOK && TagLineStrOK){
				        		  // Newlines and tabs are removed and runs of spaces are squeezed,
				        		  // so the text splits into one lon,lat,alt tuple per entry.
				        		  String rawdt3 = parser.getText().
				        		  replace("\n", "").replace("\t", "").trim().replaceAll(" +", " ");
				        		  
				        		  List<String> rawdt2 = Arrays.asList(rawdt3.split(" "));
				        		  int rawlen = rawdt2.size();

				        		  if(rawlen > 1) yLogv("aug23x2", "+++2 " + rawlen + " " + rawdt2.get(0) + "  " + 	rawdt2.get(1));		
				        		  if(rawlen > 1) yLogv("aug23x2",  "+++3 "+rawdt2.get(rawlen-1) + "  " + 	rawdt2.get(rawlen-2));	
				        		  
				        		  int i3 = 0; //for pointlist2
				        		  for(int i2=0; i2<rawlen;i2++){
				        			  if(rawdt2.get(i2).equals("")){
				        				  yLogv("aug22ary1", i2 + " " + rawdt2.get(i2));
				        			  }else{
				        				  yLogv("aug22ary2", i2 + " " + rawdt2.get(i2));
				        				  // Only the first two comma parts are used: 139.7,35.6,0
				        				  // gives x 139.7 and y 35.6.
				        				  List<String> aryXY = Arrays.asList(rawdt2.get(i2).split(","));
				        				  TrackPoint onept2 = new TrackPoint();
				        				  onept2.x_ = Double.parseDouble(aryXY.get(0));
				        				  onept2.y_ = Double.parseDouble(aryXY.get(1));
				        				  MainActivityGPS.pointList2.put(i3, onept2);
				        				  i3++;
				        			  }
				        		  }
				        		  				                	 
				        	  }
			        } 
			    parser.next();
			    }
			    yLogv("aug22END2", ">>>>>> LOOP EXIT <<<<<<");
			  ///////// maximum values read from trackList ///////////
				int iL = MainActivityGPS.pointList2.size(); 
				xMinR = 9999; yMinR = 9999; xMaxR = -9999; yMaxR = -9999;
				float[] retval = new float[1];
				 double xPrevL=0, yPrevL=0; // for Distance calculation	
				 MainActivityGPS.accumTotalOldtrack = 0;
				for(int i=0; i< iL; i++ ){
					if(MainActivityGPS.pointList2.get(i).x_ > xMaxR) xMaxR = MainActivityGPS.pointList2.get(i).x_;
					if(MainActivityGPS.pointList2.get(i).x_ < xMinR) xMinR = MainActivityGPS.pointList2.get(i).x_;
					if(MainActivityGPS.pointList2.get(i).y_ > yMaxR) yMaxR = MainActivityGPS.pointList2.get(i).y_;
					if(MainActivityGPS.pointList2.get(i).y_ < yMinR) yMinR = MainActivityGPS.pointList2.get(i).y_;
			//////////////////////// Distance Calculation ////////////////
					if(MainActivityGPS.pointList2.size()>1){
						Location.distanceBetween(yPrevL, xPrevL,
									     MainActivityGPS.pointList2.get(i).y_, MainActivityGPS.pointList2.get(i).x_, retval);
						if(i>0) MainActivityGPS.accumTotalOldtrack +=  (int) retval[0];
					}
					xPrevL = MainActivityGPS.pointList2.get(i).x_;
					yPrevL = MainActivityGPS.pointList2.get(i).y_;
				////////// end Distance calculation //////////

					yLogv("jan25","==XML== " + i +"xmin ymin xmax ymax " + xMinR + " " + yMinR + " " + xMaxR + " " + yMaxR);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return false;
			} finally {
				try { if(fis != null) fis.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
			return true;
	}
  
    /**
     * Returns v plus the version name, or an empty string when the package lookup fails.
     */
    private String getVersionInfo() {
        String versionName;
        try {
            versionName = "v" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "";
        }
        return versionName;
    }
     
    /**
     * Opens the English or the Japanese help page depending on whether the langsetting resource
     * contains notjapanese; privacy replaces either with the policy page. Nothing opens without a
     * network.
     */
    void helpYokotaZuTo(String kind){
		String lang_setting = getResources().getString(R.string.langsetting);
		yLogv("sep06", "  lang setting ===> " + lang_setting);
		String jman = "";
		if(lang_setting.contains("notjapanese")) { //eng
			jman = "http://www.gpstracker.example/myDoc/RELEASE1.0/en_help2.php";
		}
		else {
			jman = "http://www.gpstracker.example/myDoc/RELEASE1.0/ja_help2.php";
		}
		if(kind.equals("privacy"))  jman = "http://www.gpstracker.example/myDoc/RELEASE1.0/privacy_policy_2021Jan.html";
		if(isNetworkAvailable() == false) {
			toastCenter("ネットに繋がっていません(No Network)",99);
			return;
		} 
		Uri  uri = Uri.parse(jman);
		startActivity(new Intent(Intent.ACTION_VIEW,uri));
		
         yLogv("yo", "My locale::" +Locale.getDefault().getDisplayLanguage());
	}
    
    public void sendingWifiStatus(String gds){
	}

	///////////// KML PARTS //////////////
	public String KML_parts1357(int part){
	// Returns one fixed KML fragment: 1 is the header, 3 the styles and the Placemark opening, 5
	// the LineString up to the coordinates opening, and 7 the closing tags; any other number
	// yields an error marker line.
	String kml1 =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "\n" +
			"<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\""
			+ " xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">" + "\n" +
			"<Document>";
			
	String kml3 =  "\t<Style id=\"sh_ylw-pushpin\">" + "\n" +
			"\t\t<IconStyle>" + "\n" +
			"\t\t\t<scale>1.3</scale>" + "\n" +
			"\t\t\t<Icon>" + "\n" +
			"\t\t\t\t<href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href>" + "\n" +
			"\t\t\t</Icon>" + "\n" +
			"\t\t\t<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>" + "\n" +
			"\t\t</IconStyle>" + "\n" +
			"\t\t<LineStyle>" + "\n" +
			"\t\t\t<color>ff00ffff</color>" + "\n" +
			"\t\t\t<width>3.2</width>" + "\n" +
			"\t\t</LineStyle>" + "\n" +
			"\t</Style>" + "\n" +
			"\t<Style id=\"sn_ylw-pushpin\">" + "\n" +
			"\t\t<IconStyle>" + "\n" +
			"\t\t\t<scale>1.1</scale>" + "\n" +
			"\t\t\t<Icon>" + "\n" +
			"\t\t\t\t<href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href>" + "\n" +
			"\t\t\t</Icon>" + "\n" +
			"\t\t\t<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>" + "\n" +
			"\t\t</IconStyle>" + "\n" +
			"\t\t<LineStyle>" + "\n" +
			"\t\t\t<color>ff00ffff</color>" + "\n" +
			"\t\t\t<width>3.2</width>" + "\n" +
			"\t\t</LineStyle>" + "\n" +
			"\t</Style>" + "\n" +
			"\t<StyleMap id=\"msn_ylw-pushpin\">" + "\n" +
			"\t\t<Pair>" + "\n" +
			"\t\t\t<key>normal</key>" + "\n" +
			"\t\t\t<styleUrl>#sn_ylw-pushpin</styleUrl>" + "\n" +
			"\t\t</Pair>" + "\n" +
			"\t\t<Pair>" + "\n" +
			"\t\t\t<key>highlight</key>" + "\n" +
			"\t\t\t<styleUrl>#sh_ylw-pushpin</styleUrl>" + "\n" +
			"\t\t</Pair>" + "\n" +
			"\t</StyleMap>" + "\n" +
			"\t<Placemark>";
		
	String kml5 = 		"\t\t<styleUrl>#msn_ylw-pushpin</styleUrl>" + "\n" +
			"\t\t<LineString>" + "\n" +
			"\t\t\t<tessellate>1</tessellate>" + "\n" +
			"\t\t\t<coordinates>" + "\n";

	String kml7 =  "\t\t\t</coordinates>" + "\n" +
			"\t\t</LineString>" + "\n" +
			"\t</Placemark>" + "\n" +
			"</Document>" + "\n" +
			"</kml>" + "\n";
	
	String kmlAll = "";
	if(part==1) kmlAll = kml1;
	else if(part==3) kmlAll = kml3;
	else if(part==5) kmlAll = kml5;
	else if(part==7) kmlAll = kml7;
	else kmlAll = "  =======================  ERROR ==========================";
	return kmlAll;
	}
		
	/**
	 * The body is empty, so calls log nothing; msg0 is the tag.
	 */
	void yLogv(String msg0, String msg){ //msg0 is identifier.
	}
	
	
}//end class
