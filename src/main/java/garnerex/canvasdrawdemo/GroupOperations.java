/*
 * Dialog that gathers a group name, a password and a map name, prefilled from shared preferences,
 * and checks the pair with the server. Yes saves the entries and validates group and password with
 * Utils.checkalpha. Only when both pass does it send a check message on a worker thread, plus a
 * create message for a case3 reply. The reply code comes back on the main thread and goes, with
 * the group and the operation, to the view model of the host activity recorded in onAttach.
 * Operations matching the camera pattern add a NO button that reports a local camera choice.
 */
package garnerex.canvasdrawdemo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GroupOperations extends DialogFragment {
	
	/**
	 * These are static, so every instance shares them and the dialog created last decides what
	 * all dialogs show.
	 */
	static String operation_1;
	static String folderName_1;
	static String passWd_1;
	/**
	 * Simple class name of the host activity, set in onAttach; startSending_ routes its result by
	 * comparing it with MainActivityGPS and ShortCutChat.
	 */
	String parentActivity;
	EditText grp_;
	EditText pass_;
	EditText mapname_;
	
	private Context mContext;
	
	/**
	 * The arguments go into the static fields; the Bundle attached to the fragment keeps the
	 * operation, so that a dialog restored in a new process still has it.
	 */
	public static GroupOperations newInstance(String operation_, String Foldernames_, String passwd_) {
		GroupOperations f = new GroupOperations();
		Bundle args = new Bundle();
		args.putString("operation", operation_);
		f.setArguments(args);
	
		operation_1 = operation_;
		folderName_1 = Foldernames_;
		passWd_1 = passwd_;
		
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Overwrites the shared static field with this dialog's own argument, so the title, the NO
		// button and startSending_ see this dialog's operation even if the static value was lost
		// or replaced.
		operation_1 = getArguments().getString("operation");
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.groupoperations, null);
		dialog.setView(view);
		
		// ユーザが保存した情報でダイアログを作る
		String tmpGrp = Utils.getSharedPrefS("marinaid",requireContext());
		String tmpPass = Utils.getSharedPrefS("yourname",requireContext());
		String tmpMapName = Utils.getSharedPrefS("nameonmap",requireContext());
		grp_ = view.findViewById(R.id.groupnameg_);
		pass_ = view.findViewById(R.id.passwordg_);
		grp_.setText(tmpGrp);
		pass_.setText(tmpPass);
		mapname_ = view.findViewById(R.id.mapnameg_);
		mapname_.setText(tmpMapName);
		
		TextView title = new TextView(getActivity());
		title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		title.setPadding(50, 30, 50, 30);
		title.setTextColor(Color.BLACK);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		// An operation starting with cameracase2 gets the passWrong title and focus on the
		// password field; any other value gets the confFolder title.
		if (operation_1.matches("^cameracase2.*$")) {
			title.setText(getResources().getString(R.string.passWrong));
			// Put the focus on the password field
			pass_.requestFocus();
			
		}else{
			title.setText(getResources().getString(R.string.confFolder));
		}
		title.setGravity(Gravity.CENTER);
		
		
		dialog.setCustomTitle(title);
	
		dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		
			public void onClick(DialogInterface dialog, int which) {
				
				// The three fields are written back under the same preference keys they were read
				// from, before validation, so even rejected entries are shown again next time.
				String tmpg_ = grp_.getText().toString();
				String tmpp_ = pass_.getText().toString();
				Utils.putSharedPrefS("marinaid", tmpg_,requireContext());
				Utils.putSharedPrefS("yourname", tmpp_,requireContext());
				String tmpmapname = mapname_.getText().toString();
				Utils.putSharedPrefS("nameonmap",tmpmapname,requireContext());
				
				// Each failing combination gets its own toast below; the 9 passed to toastCenter
				// only needs to be non-zero to make the toast long.
				boolean groupOk = Utils.checkalpha(tmpg_);
				boolean passOk = Utils.checkalpha(tmpp_);
				// Handle Check result
				if ( !groupOk && !passOk) {
					toastCenter(getResources().getString(R.string.pgcheckA4_A8),9);
				} else if (!groupOk && passOk){				
					toastCenter(getResources().getString(R.string.gcheckA4_A8),9);
				} else if (groupOk && !passOk){
					toastCenter(getResources().getString(R.string.pcheckA4_A8),9);
				}
				
				// if all passed, check with server
				if (groupOk && passOk){
					Handler handler = new Handler(Looper.getMainLooper());
					ExecutorService executor = Executors.newSingleThreadExecutor();
					executor.execute(new Runnable() {
						// A field is needed because rc is assigned in several branches, so it is
						// not effectively final and the inner Runnable cannot capture it directly.
						String RC__ = "";
						@Override
						public void run() {

							Log.v("20sep","***** Replace executor 6");
		    	    		
		    	    		// Check if there is such Password-Group key pair.
		    	    		String rm ="CHK,GROUP,"+tmpg_+","+tmpp_;
		    	    		String res = Fragment1.sendMessageGrp(rm, "https://app-server.example/phpTest.php");
		    	    		String rc = "";  
		            		// Only the reply prefix counts: a reply starting with case1, case2 or
		            		// case3 maps to that code, anything else leaves rc empty, and
		            		// startSending_ still receives it.
		            		if (res.matches("^case1.*$")) {
		            			rc = "case1";
		            		}else if (res.matches("^case2.*$")){
		            			rc = "case2";
		            		}else if (res.matches("^case3.*$")){
		            			rc = "case3";
		            			// Also CREATE GROUP in database
		            			rm ="CRE,GROUP,"+tmpg_+","+tmpp_;
			    	    		Fragment1.sendMessageGrp(rm, "https://app-server.example/phpTest.php");
		            		}
		            		Log.v("20sep", "groupoperations rc value ------------> "+ rc);
		            		
		            		RC__ = rc;
		            		// The server exchange runs on the executor's thread, so startSending_
		            		// is posted back to the main thread through the handler.
		            		handler.post(new Runnable() {
									@Override
									public void run() {
										startSending_(tmpg_, RC__);
									}
							});
						}// end of run method
					}); // end of execute
					// shutdown lets the submitted task finish and then ends the single worker
					// thread created for this click.
					executor.shutdown();
				
				
				
					dialog.dismiss();
				}
	    	    	
			}
		});
		dialog.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		// Any two characters may sit between cameracase and camera; for example cameracase2xcamera
		// matches here and also gets the cameracase2 title.
		if (operation_1.matches("^cameracase..camera$")){
			dialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					startSending_("dummy","localcamera");
					dialog.dismiss();
				}
			});
		}
		return dialog.create();
		
	}
	
	/**
	 * Has no body, so the log call in startSending_ does nothing.
	 */
	void yLogv(String a, String b) {
	}
	
	/**
	 * Any x other than 0 gives a long toast, centred on screen.
	 */
	public void toastCenter(String z, int x){
		int duration;
	    if (x == 0 ) {
	    	duration = Toast.LENGTH_SHORT;
	    }
	    else {
	    	duration = Toast.LENGTH_LONG;
	    }
	   	Toast toast = Toast.makeText(getActivity(), z,duration);
		toast.setGravity(Gravity.CENTER, 0,0);
	   	toast.show();
	}
	
    private void startSending_(String tmpg_,String rc_ ) {
    	// Payload is the tag groupPassCheck, the group name, the server code and the operation.
    	String [] iconDetailsLT = new String[] {"groupPassCheck",tmpg_,rc_,operation_1};
    	
    	// localcamera comes only from the NO button and always goes to MainActivityGPS with a
    	// three-element payload, whatever the host; otherwise a host other than the two named
    	// activities receives nothing.
    	if (rc_.equals("localcamera")) {
    		iconDetailsLT = new String[] {"localcamera_nonet","dummy","dummy"};
    		MainActivityGPS.viewModelMsgX.setMarinaIconx(iconDetailsLT);
    	}else{
    		if (parentActivity.equals("MainActivityGPS")) {
    			MainActivityGPS.viewModelMsgX.setMarinaIconx(iconDetailsLT);
    		} else if (parentActivity.equals("ShortCutChat")) {
    			ShortCutChat.viewModelMsgX.setMarinaIconx(iconDetailsLT);
    		}
    	}
    	yLogv("july10yo", "-----------  sending broadcast msg ");
    }
	
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
		mContext = context;
        String parentName = context.getClass().getSimpleName();
		Utils.yLog(true,"onAttach name = ",parentName);
		parentActivity = parentName;
    }


    @Override
    public void onDetach() {
        super.onDetach();
		mContext = null;
    }
	
}
