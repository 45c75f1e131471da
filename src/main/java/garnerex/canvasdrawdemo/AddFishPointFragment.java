/*
 * Builds a dialog where the user names a point and enters its latitude and longitude in one of
 * three notations: decimal degrees, degrees-minutes-seconds or degrees with decimal minutes. Each
 * notation has its own register button. Its handler checks minutes and seconds against 60, then
 * runs the name and degree checks, whose "ok" markers must add up to "okokok". It then converts
 * the values to decimal degrees, checks the ±90/±180 range again and appends a FishPoint to the
 * shared MainActivityGPS.pointListF, then signals Fragment1's shared model. Results and errors
 * appear as centred toasts. The EditText fields are bound in onCreateDialog, so the check and
 * conversion methods need that to have run first.
 */
package garnerex.canvasdrawdemo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class AddFishPointFragment extends DialogFragment{

    /**
     * Gates every yLogv call; while it is false, nothing from this class reaches the log.
     */
    final boolean mDEBUG = false;
    
    /**
     * Bound once in onCreateDialog; latitude_ and longitude_ take decimal degrees, while the ido_
     * and keido_ groups are passed as the latitude and longitude parts of the
     * degrees-minutes-seconds form.
     */
    EditText latitude_, longitude_, ido_, idofun, idobyo, keido_, keidofun, keidobyo;
    /**
     * The degrees-and-decimal-minutes fields, passed to checkMin60 and DMM2Decimal.
     */
    EditText dmmido,dmmidofun,dmmkeido,dmmkeidofun;
    Button btnDMS, btnDD, btnDMM;

    // By the fragment instancing, call it by using the ".newInstance"
    public static AddFishPointFragment newInstance() {
        // The argument bundle is empty; nothing in this class reads from it.
        AddFishPointFragment newFrg = new AddFishPointFragment();
        Bundle args = new Bundle();
        newFrg.setArguments(args);
        return newFrg;
    }

    // Validates the point name, latitude and longitude; returns "okokok" when all are valid
    String chkDMMDMS(EditText lati_, EditText longi_,EditText newname_){
        String decil_1_ = "";
        String decil_2_ = "";
        String newname_text = "";
        if ( ! lati_.getText().toString().equals("")) {
            decil_1_ = lati_.getText().toString() ;
        }
        if ( ! longi_.getText().toString().equals("")) {
            decil_2_ = longi_.getText().toString() ;
        }
        if ( ! newname_.getText().toString().equals("")) {
            newname_text = newname_.getText().toString() ;
        }
        yLogv("july17","+++++  202 "+decil_1_+" "+decil_2_+" "+newname_text);
        String result_ = "";
        // An empty name fails here too, because checksamename returns false for it.
        if (checksamename(newname_text)) {
            result_ += "ok";
        } else {
            result_ += getResources().getString(R.string.pnamebad)+" : "+ newname_text+"\n";
        }
        if (check90180(decil_1_,"ido")) {
            result_ += "ok";
        } else {
            result_ += getResources().getString(R.string.latierror)+" : "+ decil_1_+"\n";
        }
        if (check90180(decil_2_,"keido")) {
            result_ += "ok";
        } else {
            result_ += getResources().getString(R.string.longierror)+" : "+ decil_2_;
        }
        yLogv("july17","+++++  202 "+result_);
        return result_;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The register buttons are plain views inside the custom layout, so pressing them does not
        // close the dialog and several points can be added in one opening; only CLOSE dismisses
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.MyAlertDialogStyle);
        LayoutInflater inflater2 = getActivity().getLayoutInflater();
        View v2 = inflater2.inflate(R.layout.add_longilati, null);
        builder.setView(v2);
        // One name field is shared by all three entry forms.
        final EditText newname     = v2.findViewById(R.id.newname);
        
        // field for decimal
        latitude_ = v2.findViewById(R.id.latitude);
        // Decimal fields allow sign and fraction; the DMS degree fields below allow a sign but no
        // fraction, minutes neither, seconds a fraction.
        latitude_.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        longitude_= v2.findViewById(R.id.longitude);
        longitude_.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // field for DMS
        ido_    = v2.findViewById(R.id.ido1);
        ido_.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
        idofun = v2.findViewById(R.id.idofun);
        idofun.setInputType(InputType.TYPE_CLASS_NUMBER);
        idobyo = v2.findViewById(R.id.idobyo);
        idobyo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        keido_    = v2.findViewById(R.id.keido1);
        keido_.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
        keidofun = v2.findViewById(R.id.keidofun);
        keidofun.setInputType(InputType.TYPE_CLASS_NUMBER);
        keidobyo = v2.findViewById(R.id.keidobyo);
        keidobyo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // field for DMM
        dmmido  = v2.findViewById(R.id.dmmido1);
        dmmido.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
        dmmidofun = v2.findViewById(R.id.dmmidofun);
        dmmidofun.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        dmmkeido  = v2.findViewById(R.id.dmmkeido1);
        dmmkeido.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
        dmmkeidofun = v2.findViewById(R.id.dmmkeidofun);
        dmmkeidofun.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // Button for action
        btnDMM  = v2.findViewById(R.id.dmmregist);
        btnDMM.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // minutes must be below 60
                        String min60 = checkMin60();
                        // checkMin60 returns "OK" or the text of the first minute field whose
                        // value is 60 or more.
                        if(min60.equals("OK")){
                            String result_ = "";
                            result_ = chkDMMDMS(dmmido,dmmkeido,newname);
                            if (result_.equals("okokok")) {
                                // decimalize and add and  save data.
                                // returned latilongi is decimal.
                                String [] latiLong_ = DMM2Decimal(dmmido,dmmidofun,dmmkeido,dmmkeidofun);
                                // The range is checked again after conversion: degrees "90" with
                                // minutes "30" passes chkDMMDMS but becomes 90.5, which is refused
                                // here.
                                if (check90180(latiLong_[0],"ido") && check90180(latiLong_[1],"keido"))
                                    addToPointList(newname.getText().toString(),latiLong_[0],latiLong_[1]);
                                else toastCenter(getResources().getString(R.string.latierror)+" / "+getResources().getString(R.string.longierror)+" : "+latiLong_[0]+" "+latiLong_[1],Toast.LENGTH_SHORT);

                                // debug
                                yLogv("jun28"," ***** INPUT VALUE OK ****** "+latiLong_[0]+" "+latiLong_[1]);
                            } else {
                                // Removes every "ok" marker so that only the error messages remain
                                // for the toast.
                                result_ = result_.replaceAll("ok", "");
                                if(mDEBUG)yLogv("jun28"," ***** INPUT VALUE IS WRONG ****** ");
                                toastCenter(result_,Toast.LENGTH_SHORT);
                            }
                            yLogv("july04","==============  AddDeletePointFragment 22 ============== "+result_);
                        }else {
                            toastCenter(getResources().getString(R.string.chk60) + min60,Toast.LENGTH_SHORT);
                            return;
                        }
                    }
                }
        );

        // Button bindings
        btnDMS  = v2.findViewById(R.id.registx);
        btnDMS.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // minutes and seconds must be below 60
                        String min60_ = checkMinByo60();
                        // checkMinByo60 returns "OK" or the text of the first offending seconds or
                        // minutes field.
                        if(min60_.equals("OK")){
                            String result_ = "";

                            result_ = chkDMMDMS(ido_,keido_,newname);
                            if (result_.equals("okokok")) {
                                // decimalize and add and  save data.
                                // returned latilongi is decimal.
                                String [] latiLong_ = DMS2Decimal(ido_,idofun,idobyo, keido_,keidofun,keidobyo);
                                // Same post-conversion range check as the DMM form; e.g. 179° 59'
                                // 60" is already refused by the 60-check, but 180° 0' 1" is caught
                                // here.
                                if (check90180(latiLong_[0],"ido") && check90180(latiLong_[1],"keido"))
                                    addToPointList(newname.getText().toString(),latiLong_[0],latiLong_[1]);
                                else toastCenter(getResources().getString(R.string.latierror)+" / "+getResources().getString(R.string.longierror)+" : "+latiLong_[0]+" "+latiLong_[1],Toast.LENGTH_SHORT);

                                // debug
                                yLogv("jun28"," ***** INPUT VALUE OK ****** "+latiLong_[0]+" "+latiLong_[1]);
                            } else {
                                result_ = result_.replaceAll("ok", "");
                                if(mDEBUG)yLogv("jun28"," ***** INPUT VALUE IS WRONG ****** ");
                                toastCenter(result_,Toast.LENGTH_SHORT);
                            }
                            yLogv("july04","==============  AddDeletePointFragment 22 ============== "+result_);

                        }else {
                            toastCenter(getResources().getString(R.string.chk60)+" : "+min60_,Toast.LENGTH_SHORT);
                            return;
                        }
                    }
                }
        );

        // Button bindings
        btnDD  = v2.findViewById(R.id.registy);
        btnDD.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The decimal form repeats the chkDMMDMS checks inline on latitude_ and
                        // longitude_, and stores the strings as typed since no conversion is
                        // needed.
                        String decil_1_ = "";
                        String decil_2_ = "";
                        String newname_text = "";
                        if ( ! latitude_.getText().toString().equals("")) {
                            decil_1_ = latitude_.getText().toString() ;
                        }
                        if ( ! longitude_.getText().toString().equals("")) {
                            decil_2_ = longitude_.getText().toString() ;
                        }
                        if ( ! newname.getText().toString().equals("")) {
                            newname_text = newname.getText().toString() ;
                        }
                        yLogv("jun28","+++++  101  +++++ "+decil_1_+" "+decil_2_);
                        String result_ = "";

                        if (checksamename(newname_text)) {
                            result_ += "ok";
                        } else {
                            result_ += getResources().getString(R.string.pnamebad)+" : "+newname_text+"\n";
                        }
                        if (check90180(decil_1_,"ido")) {
                            result_ += "ok";
                        } else {
                            result_ += getResources().getString(R.string.latierror)+" : "+ decil_1_+"\n";
                        }
                        if (check90180(decil_2_,"keido")) {
                            result_ += "ok";
                        } else {
                            result_ += getResources().getString(R.string.longierror)+" : "+ decil_2_;
                        }

                        // Only when all three checks pass is the point added; otherwise the
                        // messages are shown.
                        if (result_.equals("okokok")) {
                            // values are already decimal; add and save data.

                            addToPointList(newname_text,decil_1_,decil_2_);

                            // debug
                            yLogv("jun28","+++++  registered DECIMAL "+decil_1_+" "+decil_2_);
                        } else {
                            result_ = result_.replaceAll("ok", "");
                            toastCenter(result_,Toast.LENGTH_SHORT);
                        }
                    yLogv("july04","==============  AddDeletePointFragment 11 ============== "+result_);
                    }

                }
        );

        builder.setPositiveButton(
                "CLOSE",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );


        AlertDialog dialog = builder.create();
        // Touches outside the dialog do not dismiss it; the CLOSE button dismisses it explicitly.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;

    }

    /**
     * Empty fields count as 0.0 through str2d, and unparseable text becomes NaN, which fails "<
     * 60.0" and is reported. Latitude minutes are checked first: with "75" there and "80" in
     * longitude minutes, only "75" is returned.
     */
    String checkMin60(){
        Double chkMin60 = 0.0;
        chkMin60 = str2d(dmmidofun,0.0,1);
        if(!(chkMin60 < 60.0)) return dmmidofun.getText().toString();
        chkMin60 = str2d(dmmkeidofun,0.0,2);
        if(!(chkMin60 < 60.0)) return dmmkeidofun.getText().toString();
        return "OK";
    }

    /**
     * Order is latitude seconds, latitude minutes, longitude seconds, longitude minutes; the first
     * failing field's text is returned.
     */
    String checkMinByo60(){
        Double chkMin60 = 0.0;
        chkMin60 = str2d(idobyo,0.0,3);
        if(!(chkMin60 < 60.0)) return idobyo.getText().toString();
        chkMin60 = str2d(idofun,0.0,4);
        if(!(chkMin60 < 60.0)) return idofun.getText().toString();
        chkMin60 = str2d(keidobyo,0.0,5);
        if(!(chkMin60 < 60.0)) return keidobyo.getText().toString();
        chkMin60 = str2d(keidofun,0.0,6);
        if(!(chkMin60 < 60.0)) return keidofun.getText().toString();
        return "OK";
    }

    // FOR a FishPoint
    public void addToPointList(String whatFish, String latitude, String longitude) {
        // no_ is the list size before adding, so points are numbered 0, 1, 2 and so on as they are
        // appended.
        int no_ = MainActivityGPS.pointListF.size();

        FishPoint point1 = new FishPoint();
        point1.no = no_;
        // Longitude is stored as x_ and latitude as y_. The strings are parsed without a catch, so
        // callers pass only values that already passed check90180.
        point1.x_ = Double.parseDouble(longitude);
        point1.y_ = Double.parseDouble(latitude);
        point1.whatFish_ = whatFish;
        MainActivityGPS.pointListF.add(point1);
        updatePointMessage();// notify FRAGMENT1
        //
        String latlung_ = latitude+" "+longitude;
        yLogv("yoyoyo", no_+" "+whatFish+" "+latlung_);

        // Shows the fixed label followed by the name and "latitude longitude".
        toastCenter("\u30dd\u30a4\u30f3\u30c8\u8ffd\u52a0(POINT ADDED)\n" + whatFish + "  :  " + latlung_,Toast.LENGTH_SHORT);

    }

    /**
     * Returns decil_dmms_ unchanged for an empty field, the parsed value otherwise, and NaN when
     * parsing fails (e.g. a lone "-" or "."). countup only tags the log line. Example: "" with
     * default 0.0 gives 0.0; "12.5" gives 12.5.
     */
    Double str2d(EditText dmmdata, Double decil_dmms_, int countup){
        if( ! dmmdata.getText().toString().equals("")) {
            try {
                decil_dmms_ = Double.valueOf(dmmdata.getText().toString());
            } catch (NumberFormatException e) {
                decil_dmms_ = Double.NaN; // a lone sign or point: the 60-checks refuse it
            }
        }
        yLogv("july17","***Inside str2d  "+countup+" "+decil_dmms_);
        return decil_dmms_;
    }

    /**
     * The sign is taken from a "-" in the degree text and applied to minutes and seconds as well:
     * -80° 30' 36" gives -80 - 0.5 - 0.01 = -80.51. Testing the text rather than the value also
     * handles "-0": -0° 30' 0" gives -0.5. The default argument is still 0.0 when each str2d call
     * is evaluated, so empty parts count as zero. Results are returned as strings so check90180
     * and addToPointList can take them directly.
     */
    public String[] DMS2Decimal(EditText idodd, EditText idomm, EditText idoss, EditText keidodd, EditText keidomm, EditText keidoss){
        Double decimal_ido_ = 0.0, decimal_keido_ = 0.0;

        if (idodd.getText().toString().contains("-")){
            //-80 1.2 5.456
            decimal_ido_ =str2d(idodd,decimal_ido_,8)- str2d(idomm,decimal_ido_,81) / 60.0 - str2d(idoss,decimal_ido_,82) / 3600.0;
        }else{
            //80 30.0 45.55
            decimal_ido_ =str2d(idodd,decimal_ido_,83) + str2d(idomm,decimal_ido_,84) / 60.0 + str2d(idoss,decimal_ido_,85) / 3600.0;
        }

        if (keidodd.getText().toString().contains("-")){
            decimal_keido_ =str2d(keidodd,decimal_keido_,91)- str2d(keidomm,decimal_keido_,92) / 60.0 - str2d(keidoss,decimal_keido_,93) / 3600.0;
        }else{
            decimal_keido_ =str2d(keidodd,decimal_keido_,94) + str2d(keidomm,decimal_keido_,95) / 60.0 + str2d(keidoss,decimal_keido_,96) / 3600.0;
        }
        yLogv("jun28","%%%%%%  july05 MINUS KEIDO %%%%%%% "+decimal_ido_+"  "+decimal_keido_);
        return new String[]{String.valueOf(decimal_ido_),String.valueOf(decimal_keido_)};
    }

    /**
     * Same sign rule with minutes only: "35" and "12.6" give 35 + 12.6 / 60 = 35.21; "-35" and
     * "12.6" give -35.21.
     */
    public String[] DMM2Decimal(EditText idodd,
                                EditText idomm,
                                EditText keidodd,
                                EditText keidomm
    ){
        Double decimal_ido_ = 0.0, decimal_keido_ = 0.0;

        if (idodd.getText().toString().contains("-")){
            //-80 12.00456
            decimal_ido_ =  (str2d(idodd,0.0, 51))- str2d(idomm,0.0, 52) / 60.0;
        }else{
            //80 12.00456
            decimal_ido_ = (str2d(idodd,0.0, 53))+ str2d(idomm,0.0, 54) / 60.0;
        }

        if (keidodd.getText().toString().contains("-")){
            //-80 12.00456
            decimal_keido_ = str2d(keidodd,0.0, 61)- str2d(keidomm,0.0, 62) / 60.0;
        }else{
            //80 12.00456
            decimal_keido_ = str2d(keidodd,0.0, 63) + str2d(keidomm,0.0, 64) / 60.0;
        }

        yLogv("july17","%%%%%%  july17 MINUS KEIDO %%%%%%% "+decimal_ido_+"  "+decimal_keido_);
        return new String[]{String.valueOf(decimal_ido_),String.valueOf(decimal_keido_)};

    }

    /**
     * Signals Fragment1 through its static shared model after the point list has grown.
     */
    private void updatePointMessage(){
        Fragment1.sharedModelFrag1.setPoint_("PointUpdatedDel");
    }

    /**
     * Returns false when any stored point has an equal whatFish_ (exact, case-sensitive match) or
     * when the name is empty; true otherwise. The list is scanned from the start on every call.
     */
    boolean checksamename(String newName) {
        if(mDEBUG)yLogv("yoyo","==== checksamename =======> ");
           boolean notsame = false;
            for(int i=0; i< MainActivityGPS.pointListF.size(); i++){
                if(newName.equals(MainActivityGPS.pointListF.get(i).whatFish_)){
                    yLogv("yoyo","==== checksamename hit =======>  "+MainActivityGPS.pointListF.get(i).whatFish_);
                    return false;
                }
            }


        yLogv("may31","==== NewName length ===== "+newName.length());
        if(newName.length()>0){return true;}else{return notsame;}
    }

    /**
     * Returns false for empty text or text Double.valueOf cannot parse. Tag "ido" limits the value
     * to [-90, 90] and "keido" to [-180, 180], bounds included; e.g. "-90" passes, "90.0001"
     * fails. Any other tag only checks that the text parses.
     */
    boolean check90180(String decil_degree, String idokeido){
        yLogv("july04","  ++++++  103 +++++++++ "+decil_degree+"  "+ idokeido);

        if (decil_degree.equals("")) return false;
        try { Double.valueOf(decil_degree); } catch (NumberFormatException e) { return false; } // a lone sign or point
        if (idokeido.equals("ido")&&
                ((Double.valueOf(decil_degree) > 90.0) || (Double.valueOf(decil_degree)<-90.0))) return false;

        if (idokeido.equals("keido")&&
                ((Double.valueOf(decil_degree) > 180.0) || (Double.valueOf(decil_degree)<-180.0))) return false;

        yLogv("july04","  ++++++  104 +++++++++ "+decil_degree+"  "+ idokeido);

        return true;
    }

    /**
     * Any nonzero toastTime gives a long toast. Toast.LENGTH_SHORT is 0, so the calls here, which
     * all pass it, show short toasts.
     */
    private void toastCenter(String message, int toastTime){
        Toast toast;
        if(toastTime!=0){
            toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        }else{
            toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        }

        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    void yLogv(String checkpoint_, String valuenow_) {
        if (mDEBUG) Log.v(checkpoint_, valuenow_);
    }
}
