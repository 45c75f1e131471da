/*
 * Shows a pushed message in a myDialog, taking the text and title from intent extras and adding
 * the current month, day and hour to the title; the activity finishes when the dialog calls
 * finishParent.
 */
package garnerex.canvasdrawdemo;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

public class JustMsg extends FragmentActivity implements myDialog.finishParentListener {
	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate (Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout._message);
		
		if ( getIntent()== null) return;
		// Without an intent or extras, only the layout is shown and no dialog appears.
		if ( getIntent().getExtras() == null) return;
		String msg = getIntent().getExtras().getString("keyName");
		String msgTitle_ = getIntent().getExtras().getString("msgTitle");
		if ( msgTitle_ == null) msgTitle_ = "NoTitle";
		
		msgTitle_ = msgTitle_ + "(" + getNowDateJap() + ")";
		
		FragmentManager manager = getSupportFragmentManager();
		myDialog dialog = myDialog.newInstance("background",msgTitle_,msg,"dummy");
		// On recreation the FragmentManager restores the dialog already shown, so showing it again
		// would add a second one.
		if (savedInstanceState == null) dialog.show(manager,null);
	}
	
	public String getNowDateJap()
	{
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based
		String format = (calendar.get(Calendar.MONTH) + 1)+"月"+(calendar.get(Calendar.DATE))+"日"+(calendar.get(Calendar.HOUR_OF_DAY))+"時";
		return format;
	}
	

	@Override
	public void finishParent() {
		finish();
	}


	@Override
	public void _deleteAllGroupInfo(String grpname) {
		
	}
 
}
