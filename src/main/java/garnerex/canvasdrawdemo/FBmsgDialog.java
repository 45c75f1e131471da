/*
 * Shows a dialog where the user types a message, and hands the text to the hosting activity when
 * the send button is pressed. onCreateDialog reuses an input layout, hides its latitude, longitude
 * and table views, sets a centered custom title, and anchors the window near the bottom of the
 * screen. The host activity must implement ChoosePeerDialogListener, because the send handler
 * casts getActivity() to that interface.
 */
package garnerex.canvasdrawdemo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class FBmsgDialog extends DialogFragment {

    final boolean mDEBUG = false;

    /**
     * Attaches an empty argument Bundle; the dialog code reads nothing from it.
     */
    public static FBmsgDialog newInstance() {
        FBmsgDialog frag = new FBmsgDialog();
        Bundle args = new Bundle();
        frag.setArguments(args);

        return frag;
    }

    /**
     * Callback the hosting activity implements to receive the typed text, which may be an empty
     * string if nothing was entered.
     */
    public interface ChoosePeerDialogListener {
        void onPeerChosen(String strMsg);
    }

    @NonNull
    @Override

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View _dialogView = inflater.inflate(R.layout.add_longilati, null);
        builder.setView(_dialogView);

        final EditText name_ = _dialogView.findViewById(R.id.newname);
        name_.setHint(getResources().getString(R.string.fcmmsghint_));

        (_dialogView.findViewById(R.id.latitude)).setVisibility(View.GONE);
        (_dialogView.findViewById(R.id.longitude)).setVisibility(View.GONE);
        (_dialogView.findViewById(R.id.tabledegree)).setVisibility(View.GONE);


        TextView tv_ = new TextView(getActivity());
        tv_.setLayoutParams(new ViewGroup.LayoutParams( // set layout parameters of the title view
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        tv_.setPadding(50, 30, 50, 30);
        tv_.setTextColor(Color.BLACK);
        tv_.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv_.setText(getResources().getString(R.string.fcmmsg_));
        tv_.setGravity(Gravity.CENTER);
        builder.setCustomTitle(tv_);

        // The send action sits in the negative button slot and Cancel in the positive one. Send
        // reads the field and passes the text on before dismissing the dialog.
        builder.setNegativeButton(getResources().getString(R.string.fcmsend_), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String strMsg = name_.getText().toString();
                // Throws ClassCastException if the host activity does not implement
                // ChoosePeerDialogListener.
                ChoosePeerDialogListener act = (ChoosePeerDialogListener) getActivity();
                act.onPeerChosen(strMsg);
                dialog.dismiss();
            }
        });

        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        Dialog d = builder.create();
        WindowManager.LayoutParams wmlp = d.getWindow().getAttributes();
        // With bottom gravity, y is an offset upward from the bottom edge, so the dialog sits 200
        // pixels above it, centered horizontally.
        wmlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        wmlp.y = 200;   //y position
        d.getWindow().setAttributes(wmlp);
        return d;
    }

    /**
     * Writes to the verbose log only when mDEBUG is true.
     */
    void yLogv(String tag, String msg) {
        if (mDEBUG) Log.v(tag, msg);
    }
}
