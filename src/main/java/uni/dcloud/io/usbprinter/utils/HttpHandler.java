/*
 * Fetches a text body over HTTP GET and derives a Unix time in seconds from it. getServerTimestamp
 * calls makeServiceCall on a fixed URL, reads the sysTime2 field and converts it with
 * dateToTimestamp. It falls back to the device clock when the request or JSON parsing fails.
 */
package uni.dcloud.io.usbprinter.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHandler {

    public HttpHandler() {

    }

    /**
     * Returns the whole response body, or null on any exception after printing its message. The
     * connection is disconnected in every case.
     */
    public String makeServiceCall(String reqUrl) {
        String response = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(reqUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // read the response
            InputStream in = new BufferedInputStream(conn.getInputStream());
            response = convertStreamToString(in);
        } catch (MalformedURLException e) {
            System.out.println(e.getMessage());
        } catch (ProtocolException e) {
            System.out.println(e.getMessage());
        } catch (IOException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * Each line gets a '\n' appended, so the result ends with a newline and CRLF endings become
     * LF. A read error returns the text read so far, and the stream is still closed.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuffer sb = new StringBuffer();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public static final int getServerTimestamp(){
        HttpHandler sh = new HttpHandler();
        String url = "http://quan.suning.com/getSysTime.do";
        String jsonStr = sh.makeServiceCall(url);
        if (jsonStr != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                // A missing field also falls back to the device clock, but an unparsable value
                // returns 0 from dateToTimestamp.
                if(jsonObject.has("sysTime2")){
                    String curr_time = jsonObject.getString("sysTime2");
                    return dateToTimestamp(curr_time);
                }
            }
            catch (JSONException e) {}
        }
        String s_timestamp = (new Date().getTime() / 1000) + "";
        return Integer.valueOf(s_timestamp);
    }

    /**
     * Parses the text in the device's default time zone and truncates milliseconds to whole
     * seconds. Unparsable text yields 0.
     */
    public static final int dateToTimestamp(String tm){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date mdate = null;
        try {
            mdate = dateFormat.parse(tm);
        } catch (ParseException e) {
            return 0;
        }
        String s_timestamp = (mdate.getTime() / 1000) + "";
        return  Integer.valueOf(s_timestamp);
    }
}
