/*
 * Shows a styled alert dialog whose message, two-line title, buttons and actions depend on a mode
 * string, foreback, passed to newInstance. The four texts travel in the fragment's argument Bundle
 * and are also copied into static fields, which onCreateDialog refreshes from the arguments before
 * building the dialog. Button actions call back into the hosting activity through
 * finishParentListener or write a shared preference.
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class myDialog extends DialogFragment {

    /**
     * Static, so the four fields are shared by all instances of this dialog; the button listeners
     * read them at click time.
     */
    static String message_1;
    static String TITLE_1;
    static String foreback_1;
    static String grpname_1;

    /**
     * Packs the values into one string array in the fixed order foreback, title, message, grpname.
     * onCreateDialog unpacks them by these positions, so both sides must keep the order.
     */
    public static myDialog newInstance(String foreback, String title, String message,
                                       String grpname) {
        myDialog f = new myDialog();
        Bundle args = new Bundle();
        args.putStringArray("myDialog", new String[]{foreback, title, message, grpname});
        f.setArguments(args);
        message_1 = message;
        TITLE_1 = title;
        foreback_1 = foreback;
        grpname_1 = grpname;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // the arguments also give the texts back to a dialog that the system restores in a new process
        String[] a = getArguments().getStringArray("myDialog");
        foreback_1 = a[0]; TITLE_1 = a[1]; message_1 = a[2]; grpname_1 = a[3];

        final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);

        // XML Resourceをviewにロードする
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent, because AlertDialog.Builder.setView attaches the view itself.
        View content = inflater.inflate(R.layout.mydialog, null);

        //Custom view for dialog(override)
        adb.setView(content);

        // メッセージの設定
        TextView textview = content.findViewById(R.id.foldername);
        textview.setText(message_1);

        //custom view for dialog title
        TextView textView = new TextView(getActivity());
        // The title view is built in code: padding is in pixels, text size in sp, and the title
        // and group name are stacked on two lines.
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setPadding(30, 10, 30, 10);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setText(TITLE_1 + "\n" + grpname_1);
        textView.setGravity(Gravity.CENTER);
        adb.setCustomTitle(textView);
        Log.v("20nov", " ** myDialog ** " + foreback_1);
        if (foreback_1.equals("deletegroup")) {
        }

        // Present in every mode. In background or NoNet-fromShortCutChat mode it also asks the
        // host activity to finish; the cast throws ClassCastException if the activity does not
        // implement finishParentListener.
        adb.setNegativeButton("閉る(Close)", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (foreback_1.equals("background") || foreback_1.equals("NoNet-fromShortCutChat")) {
                    finishParentListener listener = (finishParentListener) getActivity();
                    listener.finishParent();
                }

                dialog.dismiss();
            }
        });

        // change for shortcut chat page
        if (foreback_1.equals("NetOK-fromShortCutChat")) {
            Log.v("20nov", " ***** myDialog post***");
            adb.setPositiveButton(getResources().getString(R.string.nevershowup), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int n) {
                    // Stores never under the preference key scchatdesc.
                    Utils.putSharedPrefS("scchatdesc", "never", getContext());

                    dialog.dismiss();
                }
            });
        } else if (foreback_1.equals("deletegroup")) {
            Log.v("20nov", " ***** deleting group => " + grpname_1);

            adb.setPositiveButton("削除(Delete)", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int n) {
                    // Hands the group name to the host activity; the dialog performs no deletion
                    // itself.
                    finishParentListener listener = (finishParentListener) getActivity();
                    listener._deleteAllGroupInfo(grpname_1);

                }
            });
        }

        return adb.create();

    }

    /**
     * Callbacks the hosting activity must implement, since both listener sites cast getActivity()
     * to this type.
     */
    public interface finishParentListener {
        void finishParent();

        void _deleteAllGroupInfo(String grpname);
    }
}
