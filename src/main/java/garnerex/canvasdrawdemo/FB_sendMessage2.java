/*
 * Sends a JSON string as the body of an HTTP POST to a given URL and reads back one line of the
 * reply. _sendMessage2 opens the connection, writes the body, reads the status, and trims the
 * first reply line down to the text between the success and failure markers. Its finally block
 * disconnects whenever a connection was opened. Exceptions are caught and printed, so the caller
 * gets no result and no error back.
 */
package garnerex.canvasdrawdemo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class FB_sendMessage2 {
    final boolean mDEBUG = false;

    public void _sendMessage2(String jsonString, String url, int callfrom) {

        HttpURLConnection con = null;
        try {
            URL obj = new URL(url);
            con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("POST");

            yLogv("may16FB", "  =====  asyncXtask sending text ==== "+url+"  "+jsonString);

            // Both the connect wait and the read wait are capped at 12000 ms, so a stalled server
            // ends in SocketTimeoutException after about 12 seconds per phase.
            con.setConnectTimeout(12000);
            con.setReadTimeout(12000);

            con.setDoOutput(true);
            con.setDoInput(true);

            // send post request
            DataOutputStream wr = new DataOutputStream( con.getOutputStream());
            // The text goes out as UTF-8 bytes, so characters beyond ASCII arrive intact.
            wr.write(jsonString.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            // Reading the status code completes the request, so the body must already be written
            // and closed at this point.
            int responseCode = con.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = con.getInputStream();
                String returnstr = (new BufferedReader(
                        new InputStreamReader(in))).readLine();
                // For a first line such as {"success":1,"failure":0}, this drops everything
                // through success and the two characters after it, leaving 1,"failure":0}. The
                // next line then removes the two characters before failure and everything after
                // it, leaving 1.
                String strout = returnstr.replaceAll("^.*success..", "");
                strout = strout.replaceAll("..failure.*$", "");

                yLogv("may16FB2", "** notif php return ** " + strout);

            } else {
                InputStream in = con.getErrorStream();
            }

        }catch (SocketTimeoutException s){
            s.printStackTrace();
        }catch (MalformedURLException m){
            m.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }finally {
            yLogv("may16FB3", "== finnaly ==");

            if (con != null) {
                con.disconnect();
            }
            yLogv("may16FB4", "== PHP connection disconnected ==");
        }
        yLogv("may16FB5", "== PHP over == ");
    }

    void yLogv(String tag, String msg){
    }
}
