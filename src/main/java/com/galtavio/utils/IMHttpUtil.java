/*
 * Sends form-encoded HTTP POST requests and looks up the IM service address on a background
 * thread. getImUrl calls post with a country and oper=register, parses the reply with Json and
 * reports through ImUrlResult. Its callbacks run on the worker thread it starts, not on the
 * caller's thread.
 */
package com.galtavio.utils;

import com.galtavio.push.YunConnection;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IMHttpUtil {

    private final static String charset = "utf-8";


    /**
     * Returns only the first line of the response body, or null if the body is empty; any failure
     * surfaces as a thrown Exception.
     */
    public static String post(String postUrl,Map<String, String> parameters) throws Exception {
        String paramet = "";
        try {
            Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> elem = it.next();
                // Adds the separator before every pair except the first: {country=cn,
                // oper=register} becomes "country=cn&oper=register", in the map's iteration order.
                if(!paramet.equals("")){
                    paramet += "&";
                }
                // Only values are URL-encoded; keys are appended as given. A null value makes
                // encode throw, which the catch below turns into a plain Exception.
                paramet += elem.getKey() + "=" + URLEncoder.encode(elem.getValue(),"UTF-8");
            }
        }catch(Exception e){
            // The thrown Exception carries no message or cause.
            throw new Exception();
        }
        URL urlPost = new URL(postUrl);
        HttpURLConnection urlConnection= (HttpURLConnection) urlPost.openConnection();
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoOutput(true);
        // Connect and read each time out after 10 seconds.
        urlConnection.setConnectTimeout(10000);
        urlConnection.setReadTimeout(10000);
        urlConnection.setRequestProperty("Charset", "UTF-8");
        // An empty map sends a POST with no body at all.
        if(paramet.length()>0) {
            OutputStream os = urlConnection.getOutputStream();
            os.write(paramet.getBytes());
            os.flush();
            os.close();
        }
        try {
            // getResponseCode completes the request; any status other than 200 throws, and the
            // finally block still disconnects.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception();
            }
            InputStream instream = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
            String s = reader.readLine();
            reader.close();
            instream.close();
            return s;
        } finally {
            urlConnection.disconnect();
        }
    }


    // 获取IM服务地址
    public static void getImUrl(final String country, final YunConnection.ImUrlResult back) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String post;
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("country", country);
                    params.put("oper", "register");
                    post = post("https://imgate1.gate.example/gateHandler", params);
                } catch (Exception e) {
                    // Network or HTTP failures are reported as text, and the return skips parsing.
                    back.OnError(e.toString());
                    return;
                }
                // A reply that is null or not a JSON object leaves Json holding null, so getStr
                // gives "" and the reply falls through to OnError with the raw text.
                Json json = new Json(post);
            final String rtnval = json.getStr("rtnval");
                if (rtnval.equals("success")) {
                    String url= json.getStr("data");
                    back.OnSuccess(url);
                }else {
                    back.OnError(post);
                }
            }
        }).start();
    }

}
