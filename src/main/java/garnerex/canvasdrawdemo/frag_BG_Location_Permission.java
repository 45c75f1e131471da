/*
 * Shows an alert dialog that reuses the add_longilati layout, hiding its coordinate views so only
 * a hinted text field remains under a centered custom title. The BackPermission button calls the
 * host activity's permissionRestart and closes; Cancel only closes. The window is pinned near the
 * bottom of the screen.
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class frag_BG_Location_Permission extends DialogFragment {

    /**
     * Set to true in the single constructor, so yLogv always logs.
     */
    final boolean mDEBUG;

    public frag_BG_Location_Permission() {
        mDEBUG = true;
    }

    /**
     * The hosting activity must implement this, because the BackPermission handler casts
     * getActivity() to it and the cast throws ClassCastException otherwise.
     */
    public interface bgLocationListener {
        public void permissionRestart();
    }

    /**
     * Attaches an empty argument bundle; the dialog needs no parameters.
     */
    public static frag_BG_Location_Permission newInstance() {
        frag_BG_Location_Permission fragment = new frag_BG_Location_Permission();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        // Get the layout inflater and inflate the view to be used as the dialog UI.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialog_body_add = inflater.inflate(R.layout.add_longilati, null);

        // Pass dialog_body_add to the builder.
        builder.setView(dialog_body_add);

        // Instantiate the other views in the dialog_body_add view.
        final EditText name_ = dialog_body_add.findViewById(R.id.newname);
        name_.setHint(getResources().getString(R.string.fcmmsghint_));

        final View mDegree1 = dialog_body_add.findViewById(R.id.latitude);
        final View mDegree2 = dialog_body_add.findViewById(R.id.longitude);
        final View mDegree3 = dialog_body_add.findViewById(R.id.tabledegree);
        // Hiding latitude, longitude and the degree table leaves only the name field of this
        // shared layout.
        mDegree1.setVisibility(View.GONE);
        mDegree2.setVisibility(View.GONE);
        mDegree3.setVisibility(View.GONE);

        // A title view built in code replaces the default title, so padding, size, colour and
        // centering can be set.
        final TextView title_view = new TextView(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        title_view.setLayoutParams(params);
        title_view.setPadding(50, 30, 50, 30);
        title_view.setTextColor(Color.BLACK);
        title_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        title_view.setText(getResources().getString(R.string.fcmmsg_));
        title_view.setGravity(Gravity.CENTER);

        builder.setCustomTitle(title_view);

        // The negative slot asks the host to restart the permission request, while the positive
        // slot holds Cancel and only dismisses.
        builder.setNegativeButton("BackPermission", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((bgLocationListener) getActivity()).permissionRestart();
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog adt = builder.create();
        // Gravity is changed after create(), because the window exists only then; with bottom
        // gravity, y lifts the dialog 200 pixels.
        WindowManager.LayoutParams wmlp = adt.getWindow().getAttributes();
        wmlp.gravity = Gravity.BOTTOM | Gravity.CENTER;
        wmlp.y = 200;
        adt.getWindow().setAttributes(wmlp);
        return adt;
    }

    /**
     * Writes to the log only while mDEBUG is true.
     */
    void yLogv(String LOG, String msg) {
        if (mDEBUG) {
            Log.v(LOG, msg);
        }
    }
}
