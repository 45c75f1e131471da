/*
 * Shows a dialog where the user picks an icon glyph from a spinner and types a short name,
 * prefilled from the shared-preference keys "nameonmap" and "myicon". The target fragment must
 * implement updateCurrentIconListener, which onAttach checks before the dialog is built.
 * onCreateDialog inflates the layout, restores the saved values and tracks the spinner choice in
 * iconIndex. It then shows the dialog so it can replace the Save&Close button's click handler. A
 * valid save writes both preferences, notifies the listener and dismisses; an invalid name shows a
 * centered toast and leaves the dialog open.
 */
package garnerex.canvasdrawdemo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class setYourIcon extends DialogFragment
{
    /**
     * Fixed at false, so yLogv never writes to the log.
     */
    final boolean mDEBUG = false;
    public setYourIcon()  {
    }

    private updateCurrentIconListener mListener;
    Icon_Manager icon_manager;
    Spinner spinner4icons;
    ArrayAdapter<String> iconAdapter_;
    /**
     * Spinner position that gets saved as "icon"+iconIndex. It starts at 6, the same default
     * position used when no icon is stored, and each spinner selection overwrites it.
     */
    volatile int iconIndex=6;

    /**
     * Creates the dialog with an empty argument bundle. The caller must still give it a target
     * fragment, because onAttach reads getTargetFragment().
     */
    public static setYourIcon newInstance()
    {
        setYourIcon fragment = new setYourIcon();

        Bundle bundleA = new Bundle();
        fragment.setArguments(bundleA);

        return fragment;
    }


    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        Log.v("may27"," +++++++++++  onAttach CONTEXT called ++++++++++");
        Fragment callingFragment= getTargetFragment();

        // A target of another type fails here with a ClassCastException. A null target passes the
        // cast and is caught by the check below.
        mListener = (setYourIcon.updateCurrentIconListener) callingFragment;
        // a missing target fragment is rejected as well
        if(!(mListener instanceof updateCurrentIconListener)){
            throw new ClassCastException("instance error");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.MyAlertDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.set_your_icon, null);
        builder.setView(view);

        String savedName=Utils.getSharedPrefS("nameonmap",getContext());
        final EditText name_=view.findViewById(R.id.nameonmap);

        if(!savedName.equals("")) name_.setText(savedName);

        spinner4icons = view.findViewById(R.id.selecticon);
        // Each entry of MainActivityGPS.iconFontAry is shown as text in the ionicons font, so the
        // string renders as a glyph. Both the closed spinner view and the drop-down rows set that
        // typeface.
        iconAdapter_=new ArrayAdapter<String>(getActivity(),R.layout.selecticon_item,MainActivityGPS.iconFontAry)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view=super.getView(position,convertView,parent);
                TextView iconText=(TextView)view;
                iconText.setTypeface(Icon_Manager.get_icons("fonts/ionicons.ttf",getContext()));
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view=super.getDropDownView(position,convertView,parent);
                TextView iconText=(TextView)view;
                iconText.setTypeface(Icon_Manager.get_icons("fonts/ionicons.ttf",getContext()));

                // Alternates the row colours: positions 0, 2 and 4 get #66CDAA, and positions 1, 3
                // and 5 get white.
                if(position%2 == 0) {
                        view.setBackgroundColor(Color.parseColor("#66CDAA"));
                }else  {
                        view.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }

                return view;
            }
        };

        String iconIndexStr=Utils.getSharedPrefS("myicon",getContext());
        int spinner_index=6;
        // A stored value such as "icon3" is stripped to "3" and selects position 3. With nothing
        // stored, the spinner opens at 6.
        if(iconIndexStr.equals("")==false)  spinner_index=Integer.parseInt(iconIndexStr.replace("icon",""));

        iconAdapter_.setDropDownViewResource(R.layout.selecticon_item);
        spinner4icons.setAdapter(iconAdapter_);
        spinner4icons.setSelection(spinner_index);
        spinner4icons.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                iconIndex=position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        // the real handler is set on the button after show() so the dialog stays open on bad input
        builder.setNeutralButton("Save&Close",  new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog,int id){

            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface p1, int p2){
                p1.dismiss(); // just dismiss this dialog box
            }
        });

        final AlertDialog dialog = builder.create();
        // getButton returns the neutral button only after the dialog has been shown, so show()
        // must come before the handler is replaced below.
        dialog.show();
        Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                String nameOnIconStr=name_.getText().toString();

                yLogv("may16zz"," ======= OVERRIDE :  setyourIcon ============== ");

                // Only names of 1 to 4 characters are saved. "Ann" passes, while "Annie" or an
                // empty field shows the nameiswrong toast.
                if(nameOnIconStr.equals("")==false  && nameOnIconStr.length()>0 && nameOnIconStr.length()<5)
                {
                    String nameOnIcon=name_.getText().toString();
                    yLogv("may16z","*** setYour save to shared  "+nameOnIcon);

                    // Both preferences are written before updateCurrentIcon is called, so they are
                    // stored by the time the listener runs.
                    Utils.putSharedPrefS("nameonmap",nameOnIcon,getContext());
                    Utils.putSharedPrefS("myicon","icon"+iconIndex,getContext());

                    mListener.updateCurrentIcon();

                    dismiss();
                }
                else
                {
                    toastCenter(getResources().getString(R.string.nameiswrong));
                }
            }
        });

        return dialog;
    }

    public interface updateCurrentIconListener
    {
        void updateCurrentIcon();
    }

    /**
     * Shows warnStr as a short toast centered on screen, with its background tinted green and an
     * 18sp black message.
     */
    public void toastCenter(String warnStr)
    {
        Toast toast_ = Toast.makeText(getActivity(), warnStr, Toast.LENGTH_SHORT);
        toast_.setGravity(Gravity.CENTER, 0, 0);

        View view = toast_.getView();
        view.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);

        TextView text = view.findViewById(android.R.id.message);
        text.setTextSize(18);
        text.setTextColor(Color.BLACK);

        toast_.show();
    }

    void yLogv(String tag_,String str)
    {
        if(mDEBUG==true) {
            Log.v(tag_,str);
        }
    }

}
