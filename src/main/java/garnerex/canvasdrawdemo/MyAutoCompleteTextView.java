/*
 * An autocomplete text field that opens its whole suggestion list on every tap, plus a dialog for
 * typing a new template message. The constructors set the lowest completion threshold, and the
 * touch override shows the list without waiting for typed input.
 */
package garnerex.canvasdrawdemo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

// Custom AutoCompleteTextView


public class MyAutoCompleteTextView extends AppCompatAutoCompleteTextView {




    public MyAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Each constructor sets the same threshold, so all three ways of creating the view behave
        // alike.
        this.setThreshold(0);
    }

    public MyAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setThreshold(0);
    }

    public MyAutoCompleteTextView(Context context) {
        super(context);
        this.setThreshold(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Opening the list on finger lift shows the suggestions even when nothing has been typed.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            showDropDown();
        }
        // The event is still passed on, so normal cursor placement and focus handling keep
        // working.
        return super.onTouchEvent(event);
    }

    /**
     * Builds and shows a dialog with a centered input field, a custom black title from resources
     * and the old message in quotes.
     */
    public void myChangeTemplateMsg(String mOldTemplateMessage_) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final EditText edittext = new EditText(getContext());
        edittext.setGravity(Gravity.CENTER);
        edittext.setHint("Input New template message");
        builder.setView(edittext);

        TextView myTitle = new TextView(getContext());
        myTitle.setText(getResources().getString(R.string.changetempmsg));
        myTitle.setGravity(Gravity.CENTER);
        myTitle.setTextColor(Color.BLACK);
        myTitle.setTextSize(17);
        builder.setCustomTitle(myTitle);

        // Quoting the old message makes leading and trailing spaces visible.
        builder.setMessage("\""+mOldTemplateMessage_+"\"");

        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String nMsg=edittext.getText().toString();
                        nMsg=nMsg.replaceAll("^ +","");
                    }
                });

        // Cancel only dismisses the dialog.
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                });

        builder.show();


    }


}
