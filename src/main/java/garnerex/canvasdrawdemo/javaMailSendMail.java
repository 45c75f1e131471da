/*
 * Sends a mail through the Gmail SMTP server on a background thread, optionally with a downscaled
 * JPEG attached, then returns to the main thread to re-enable the buttons, show a result toast
 * and, depending on mode, post a chat text or upload the image and send a push message. The
 * constructor only stores its arguments. executeByConcurrentExecutorJMS drives the flow: the
 * worker thread fills gmailRejected, CompressedDuringMail and TEXTONLY, and the posted main-thread
 * runnable reads them afterwards. compressJpegfile overwrites the image in place, and
 * upjpegfilename renames it with the last_mLati and last_mLongi values before upload.
 */
package garnerex.canvasdrawdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import static garnerex.canvasdrawdemo.MainActivityGPS.last_mLati;
import static garnerex.canvasdrawdemo.MainActivityGPS.last_mLongi;
import static garnerex.canvasdrawdemo.Utils.yLog;
import static garnerex.canvasdrawdemo.Utils.yLogv;

/**
 * One instance carries one send: the fields set in the constructor are read by both the worker
 * thread and the main-thread callback, so a new instance is needed for each mail.
 */
public class javaMailSendMail {
    final boolean mDEBUG = false;
    private Context myContext;
    private Session session;
    private String email, subject, message,groupName_;
    public String devName_;
    private String emailstring, onlyTextMail;
    private Button sendTextMailBtn_, sendTextMailOnlyBtn_, takepicBtn_;
    private ProgressBar progressbar_;
    private File myGPS_DIR,myGPS_jpgdir;
    /**
     * imageAttached_yesno and onlyTextMail act as flags and count as set only when they equal the
     * exact lowercase string "yes".
     */
    private String imageAttached_yesno,jpgNoPathName,jpgfullpath;
    /**
     * When true the SMTP step is skipped entirely, but the main-thread steps (toast, chat or
     * upload and push) still run.
     */
    private boolean notSendMail;
    /**
     * Set before the attachment is added, so the gallery-only compression after sending is skipped
     * and the file is never shrunk twice by one send.
     */
    boolean CompressedDuringMail = false;
    /**
     * Written on the worker thread when sending throws MessagingException; the posted runnable
     * reads it to choose the "gmail rejected" toast.
     */
    public boolean gmailRejected = false;
    /**
     * Set only after a text-only send returns without an exception; here it is only logged.
     */
    volatile boolean TEXTONLY = false;

    /**
     * Stores the arguments without doing work: blueBtn becomes the text-only button, redBtn the
     * mail button and whiteButton the picture button, and all three are re-enabled by btn_back.
     */
    public javaMailSendMail(Context _c, String onlyTextMail_, Button blueBtn, Button redBtn, Button whiteButton, ProgressBar progressBarCircle, boolean _sendNo, String emailstring_, String subject_, final String msg_, String devName, String _grparam,File _jpgDir,String _jpgName,String _yesno,File _main_DIR,String _irPath2){
        myContext = _c;
        progressbar_ = progressBarCircle;
        onlyTextMail = onlyTextMail_;
        takepicBtn_ = whiteButton;
        sendTextMailBtn_ = redBtn;
        sendTextMailOnlyBtn_ = blueBtn;
        notSendMail = _sendNo;
        emailstring = emailstring_;
        subject = subject_;
        message = msg_;
        devName_ = devName;
        groupName_ = _grparam;
        myGPS_jpgdir = _jpgDir;
        jpgNoPathName = _jpgName;
        imageAttached_yesno = _yesno;
        myGPS_DIR = _main_DIR;
        jpgfullpath =_irPath2;
    }

    //use below executor Android JAVA Executors
    public void executeByConcurrentExecutorJMS() {
        // Created on the calling thread but bound to the main looper, so the runnable posted from
        // the worker thread can touch views.
        Handler handler = new Handler(Looper.getMainLooper());
        progressbar_.setVisibility(View.VISIBLE);
        // Each call creates its own single-thread executor, so two sends run independently on
        // separate threads.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {

                yLog(false,"++++ 99 javaMailSendMail.java executor ++++ " + message);
                // Empty message and subject are replaced with placeholder text before building the
                // mail.
                message = message.equals("") ? "EMPTY MSG" : message;
                subject = subject.equals("") ? "EMPTY TITLE" : subject;

                if (!notSendMail) {
                    yLog(false,"+++SendMail mailstring " + emailstring);
                    final String[] stringArray = emailstring.replaceAll(" +", "").split(",", 0);
                    Properties props = new Properties();
                    // Implicit SSL on port 465 with socket fallback disabled, so the connection
                    // fails instead of dropping to a plain socket.
                    props.put("mail.smtp.host", "smtp.gmail.com");
                    props.put("mail.smtp.auth", "true");
                    props.put("mail.smtp.port", "465");
                    props.put("mail.smtp.socketFactory.port", "465");
                    props.put("mail.smtp.socketFactory.class",
                            "javax.net.ssl.SSLSocketFactory");
                    props.put("mail.smtp.socketFactory.fallback", "false");
                    // getDefaultInstance returns the process-wide default JavaMail session, so
                    // later calls reuse the session created first.
                    session = Session.getDefaultInstance(props,
                            new Authenticator() {
                                protected PasswordAuthentication getPasswordAuthentication() {
                                    return new PasswordAuthentication("sender@mail.example", "YOUR_MAIL_PASSWORD");
                                }
                            });

                    try {

                        MimeMessage mimeMessage = new MimeMessage(session);
                        mimeMessage.setFrom(new InternetAddress("sender@mail.example"));

                        for (int i = 0; i < stringArray.length; i++) {
                            // Entries without "@" are skipped rather than rejected.
                            if (stringArray[i].contains("@")) {
                                mimeMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(stringArray[i]));
                                yLog(false,"+++SendMail mail to ",stringArray[i]);
                            }
                        }

                        mimeMessage.setSubject(subject);
                        if (imageAttached_yesno.equals("yes")) {
                            // Create the message part
                            MimeBodyPart messageBodyPart_text = new MimeBodyPart();
                            // The text part carries the ISO-2022-JP charset, unlike the text-only
                            // branch, which calls setText without one.
                            messageBodyPart_text.setText(message, "ISO-2022-JP");
                            MimeBodyPart messageBodyPart_image = new MimeBodyPart();
                            File imagefile = new File(myGPS_jpgdir,jpgNoPathName);
                            // Overwrites the original JPEG with the rotated, downscaled version,
                            // so the attachment and the later gallery upload both use the smaller
                            // file.
                            imagefile =  compressJpegfile(imagefile);
                            CompressedDuringMail = true;
                            messageBodyPart_image.attachFile(imagefile);

                            // Create a multipart message for attachment
                            Multipart multipart = new MimeMultipart();
                            // Set text message part
                            multipart.addBodyPart(messageBodyPart_text);
                            // Add the image part
                            multipart.addBodyPart(messageBodyPart_image);

                            // Send the complete message parts
                            mimeMessage.setContent(multipart);
                            // Send message
                            Transport.send(mimeMessage);
                            yLogv("21oct04 ++++++ Send TEXT/ATTACH  +++++ " + TEXTONLY);
                        } else { // TEXT only
                            mimeMessage.setText(message);
                            Transport.send(mimeMessage);
                            TEXTONLY = true;
                            yLogv("21oct04 ++++++ Send TEXT ONLY +++++ " + TEXTONLY);
                        }

                    } catch (MessagingException e) {
                        yLog(false,"+++++++ 21Jan19 mailing Exception ++++++");
                        gmailRejected = true;
                        e.printStackTrace();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                    if(CompressedDuringMail){
                        //SCALE COMPRESS DONE DURING EMAIL
                    }else{
                        // check IF marinaid is not empty, then compress for GALARY
                        if (!"".equals(Utils.getSharedPrefS("marinaid", myContext))
                             &&  !onlyTextMail.equals("yes")) {
                            if (imageAttached_yesno.equals("yes")) {
                                yLogv("21oct04 ++++++ jpeg is compressed only for gallery +++++ " + TEXTONLY);
                                compressJpegfile(new File(myGPS_jpgdir,jpgNoPathName));
                            } else {
                                yLogv("21oct04 ++++++ NOT DO jpeg compress gallery +++++ " + TEXTONLY);
                            }
                        }
                    }
                } // end of sendNo
                // back on the main thread to update the UI
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Buttons are re-enabled first so they come back on every branch,
                        // including the early returns below.
                        btn_back();

                        // NO upload + push IF ONLY TEXTMAIL
                        if (onlyTextMail.equals("yes")) {
                            yLog(false,"+++++++ Only Mail return ++++++");
                            progressbar_.setVisibility(View.GONE);
                            yLog(false,"+++++++ 3 Only Mail return ++++++");
                            return;
                        }
                        // Toast priority is rejection, then skipped sending, then success; an
                        // empty address list still continues to upload and push.
                        if(gmailRejected){
                            Toast.makeText(myContext,"gmail rejected", Toast.LENGTH_SHORT).show();
                        }else if(notSendMail){
                            Toast.makeText(myContext,"Mail adrs EMPTY? can not send mail", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(myContext,"mail sent successfully", Toast.LENGTH_SHORT).show();
                        }
                        // even if no mail address, still go for upload gallery & push etc

                        // IF NO GROUP then NO PUSH AND NO PIC SAVING
                        if ("".equals(groupName_)) {
                            yLog(false,"****** No group return due to no group ******", message);
                            progressbar_.setVisibility(View.GONE);
                            return;
                        }

                        //
                        //      TEXT ONLY PUSH
                        //
                        if (!imageAttached_yesno.equals("yes")) {
                            yLog(false,"****** javaMailSendMail:Text only mail ****** ", message);
                            // Without an image, the message text goes to Utils.execute_asyncChat
                            // under the "marinaid" preference instead of a push, and the method
                            // returns.
                            Utils.execute_asyncChat(Utils.getSharedPrefS("marinaid", myContext), message, myContext);

                            progressbar_.setVisibility(View.GONE);

                            return;
                        }

                        //
                        //   IMAGE ATTACHED PUSH
                        //
                        //-----------------------------------------------
                        //                 UPLOAD IMAGE TO GALLERY
                        //-----------------------------------------------

                        int visibilityBefore2 = progressbar_.getVisibility();

                        File sourceLocation = new File(myGPS_jpgdir+"/" + jpgNoPathName);
                        // When both coordinates are non-zero the name gains them after "@";
                        // otherwise the name is unchanged and the equality check skips the rename.
                        String targetfname = upjpegfilename(jpgNoPathName);
                        File targetLocation = new File(myGPS_jpgdir+"/" + targetfname);
                        yLog(false,"++++ IRPATH2 : 2 full path jpeg " + String.valueOf(myGPS_DIR)," %%%%% ",sourceLocation + "  :  " + targetLocation);
                        if(!sourceLocation.equals(targetLocation)){
                            sourceLocation.renameTo(targetLocation);
                        }

                        // The upload helper gets the renamed file name and the progress bar, and
                        // its target folder is the group name followed by "/JPG".
                        javaMailUploadToGallery jMailUploadGallery= new javaMailUploadToGallery(progressbar_, myContext, "http://www.server.example/uploadfile.php",targetfname,targetfname, "", groupName_ + "/JPG", "/JPG/",myGPS_DIR);
                        jMailUploadGallery.executeByConcurrentExecutorToGallery();

                        yLog(true,"** JavaMail sending : thumbName ::   --  " + targetfname + " " + groupName_);
                        // The push text comes from the todayfish string resource;
                        // push_executeCurrent adds the sender name, date and coordinates.
                        final String msg = myContext.getString(R.string.todayfish);
                        //###########################
                        //&&&&& FCM PUSH HERE &&&&&
                        //###########################
                        push_executeCurrent(msg);
                    }
                });

            } // for run()
        });
    }
    /**
     * Re-enables the three buttons, which must run on the main thread since it touches views.
     */
    void btn_back() {
        takepicBtn_.setEnabled(true);
        sendTextMailBtn_.setEnabled(true);
        sendTextMailOnlyBtn_.setEnabled(true);
    }

    /**
     * Decodes the file; if decoding fails it returns the file untouched. Portrait and square
     * images are rotated 90 degrees, then scaled so the height is 384 without enlarging, and
     * written back as quality-100 JPEG to the same path. Example: 3000x4000 is rotated to
     * 4000x3000, rate = 384/3000 = 0.128, giving 512x384.
     */
    File compressJpegfile(final File imagefile){
        Bitmap bitmap = BitmapFactory.decodeFile(imagefile.toString());
        if (bitmap == null) return imagefile;
        if(bitmap.getWidth()<= bitmap.getHeight()) {
            // ROTATE 90 if Image is Portrait
            Matrix matrix_rotate = new Matrix();
            matrix_rotate.setRotate(90, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            // createBitmap applies the rotation matrix, so width and height swap in the result.
            bitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    matrix_rotate,
                    true);
        }

        // scale down to a height of 384, never up
        float rate = 1.0f;
        Matrix matrix = new Matrix();
        // Images already 384 or less high keep rate 1.0, so small images are re-encoded but not
        // enlarged.
        if( 384f/bitmap.getHeight() > 1){
            rate = 1.0f;
        }else{
            rate = (float)384/bitmap.getHeight();
        }
        matrix.preScale(rate,rate);

        Bitmap convertedbitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                matrix,
                true);

        Log.v("21oct04", "JPEG COMPRESS =====> " + rate+"\n Before :"+bitmap.getWidth()+" "+bitmap.getHeight()+ "\n After : "+convertedbitmap.getWidth()+" "+convertedbitmap.getHeight()) ;
        //=> to file
        if (imagefile.exists ()) imagefile.delete ();
        try {
            FileOutputStream out = new FileOutputStream(imagefile);
            convertedbitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return imagefile;
    }


    //  adds LATI LONGI to the file name after "@"
    public String upjpegfilename(String irPath){
        String tmpCAP;
        String newName=irPath;

        yLog(false,"========> "+ last_mLati);
        if(last_mLati != 0 && last_mLongi != 0){
            tmpCAP = ("____" + last_mLati+ "__"+last_mLongi+"___");
            newName = irPath.replace("@", "@"+tmpCAP);
        }
        return newName;
    }

    /**
     * Runs on its own single-thread executor and sends only when the "marinaid" preference is
     * non-empty, with that value as the group. Only the caption and the sender name are
     * URL-encoded; the group and icon values go into the parameters as they are.
     */
    public void push_executeCurrent(final String _fcmPushMsgSend) {
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                FB_sendMessage2 send1 = new FB_sendMessage2();
                // The caption joins two "@" separated parts, for example "noname 3月7日14時@#dummy#@"
                // followed by the message text.
                String tmpcap = xGetNowDateJap()+"@" + _fcmPushMsgSend;
                yLog(false,"20aug","%%% push send mesage %%%% >>> "+tmpcap);
                try {
                    // If encoding throws, the unencoded caption is sent.
                    tmpcap = URLEncoder.encode(tmpcap, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                String tmpName_group = Utils.getSharedPrefS("marinaid",myContext);
                if (!tmpName_group.equals("")) {
                    String YourMainName = "";
                    String cameIcon = "";
                    YourMainName = urEncodex(Utils.getSharedPrefS("nameonmap", myContext));
                    cameIcon = Utils.getSharedPrefS("myicon", myContext);
                    // A missing icon preference falls back to "icon0".
                    if (cameIcon.equals("")) cameIcon = "icon0";
                    String urlParameters_ = "sendfcm=" + tmpcap + "&group_=" + tmpName_group + "&otherx=" + cameIcon + "&yourname=" + YourMainName;
                    yLog(false,"20aug"," >>>>>> "+ urlParameters_);
                    send1._sendMessage2(urlParameters_, "https://www.server.example/FCM/push_notification3msg.php", 1);
                }
            }
        });
    }

    /**
     * Builds "name month月day日hour時@#lat:::long#" from the current local time, using 24-hour hours.
     * Example: "noname 3月7日14時@#dummy#" when the name preference is empty and either coordinate is
     * 0.
     */
    public String xGetNowDateJap() {
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based
        String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
        String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));

        String date_japan = month+ "月"+day +"日"+ hour + "時";
        String latlng="";
        yLog(false,"20aug","======XXXXX javaMailSendMail getNowDate XXXXX===== ");

        if(last_mLati == 0 || last_mLongi == 0){
            latlng = "#dummy#";
        }else{
            latlng = "#"+last_mLati+":::"+last_mLongi+"#";}

        String tmpName = Utils.getSharedPrefS("nameonmap",myContext);
        if(tmpName.equals("") )tmpName="noname";

        return  tmpName+" "+date_japan + "@"+latlng;


    }
    /**
     * Returns the UTF-8 URL-encoded text, or "noname" if encoding throws; the return in finally
     * supplies the result on both paths.
     */
    String urEncodex(String _cap){
        String encodedQuery = "";
        try {
            encodedQuery = URLEncoder.encode(_cap, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedQuery="noname";
            e.printStackTrace();
        } finally {
            return encodedQuery;
        }
    }

}
