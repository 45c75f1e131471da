/*
 * Builds the alert this DialogFragment shows. The message comes from the netnotavail string, the
 * style is MyAlertDialogStyle, and the single negative button only dismisses the dialog.
 */
package garnerex.canvasdrawdemo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

// Plain notice: no network, so nothing can be sent now
public class simpleDialogFrag extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        adb.setMessage(getResources().getString(R.string.netnotavail));
        adb.setNegativeButton("閉る(Close)", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // create() builds the dialog without showing it; the DialogFragment shows it and owns it
        // from here on.
        return adb.create();
    }
}
