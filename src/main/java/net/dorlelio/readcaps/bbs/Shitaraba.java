/*
 * Reads a thread from an EUC-JP rawmode.cgi URL and parses lines of seven <> fields, which include
 * each response's own number and id. parseUrl stores the category, board and thread, and read()
 * appends query to the URL. parseResponse turns lines into JSON records kept in resArray and
 * reports through the delegate. It then sets query to the number after the records held, so each
 * later read asks only for newer responses. Any status other than 200 or 206 goes to
 * errorResponse.
 */
package net.dorlelio.readcaps.bbs;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorlelio.readcaps.MainActivity;
import net.dorlelio.readcaps.MyHttpAsync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shitaraba implements BbsBase {

    private MyHttpAsync http;
    private BbsDelegate delegate;
    /**
     * For example, .../bbs/read.cgi/game/12345/678/ gives category game, board 12345 and thread
     * 678.
     */
    private String THREAD_URL_PATTERN = "https?://jbbs\\.shitaraba\\.net/bbs/read\\.cgi/(\\w+)/(\\d+)/(\\d+)\\/?";
    private String BOARD_URL_PATTERN = "https?://jbbs\\.shitaraba\\.net/(\\w+)/(\\d+)\\/";

    private String category = "";
    private String board_num = "";
    private String thread_num = "";
    /**
     * Empty on the first read, so the whole thread is requested.
     */
    private String query = "";
    JSONArray resArray = new JSONArray();

    @Override
    public boolean parseUrl(String url) {
        Pattern p1 = Pattern.compile(THREAD_URL_PATTERN);
        Matcher m1 = p1.matcher(url);
        Pattern p2 = Pattern.compile(BOARD_URL_PATTERN);
        Matcher m2 = p2.matcher(url);

        if(m1.find()) {
            category = m1.group(1);
            board_num = m1.group(2);
            thread_num = m1.group(3);
            return true;
        }
        else if(m2.find()){
            category = m2.group(1);
            board_num = m2.group(2);
            return true;
        }
        return false;
    }

    @Override
    public void setDelegate(BbsDelegate delegate) {
        this.delegate = delegate;
    }

    private void errorResponse(){
        if(delegate != null) {
            delegate.onError("SERVER ERROR");
        }
        // Logged after onError, using the code of the current request.
        Log.e(MainActivity.DEBUG_TAG, "response code error: " + http.getCode());
    }

    private void parseResponse(byte[] body){
        try {
            List<String> latest10 = new ArrayList<>();

            String dat = new String(body, "EUC-JP");
            String[] lines = dat.split("\n");

            for (int i = 0; i < lines.length; i++) {
                try {
                    // Fields are number, name, mail, date, body, title and id. Limit 7 keeps any
                    // further <> inside id.
                    String[] content = lines[i].trim().split("<>", 7);
                    if (content.length >= 7) {
                        // 文章内の改行を置換
                        String body_str = content[4].replaceAll("<br>", "\n");

                        JSONObject res = new JSONObject();
                        res.put("number", content[0]);
                        res.put("name", content[1]);
                        res.put("mail", content[2]);
                        res.put("date", content[3]);
                        res.put("body", body_str);
                        res.put("title", content[5]);
                        res.put("id", content[6]);


                        // レスを管理配列に追加
                        resArray.put(res);

                        // 末尾付近のレスを後でコールバックに渡すリストに格納
                        if (i >= lines.length - 10) {
                            // Uses the raw line index, so only lines among the last ten that have
                            // seven fields are added.
                            latest10.add(body_str);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // queryつくり
            query = (resArray.length() + 1) + "-";

            // onResコールバック: 末尾付近のレスが引数
            if(delegate != null && latest10.size() > 0) {
                delegate.onRes(latest10);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // 要素数が1000以上になっていた場合: onRes1000コールバック
        // そうでない場合: onReadコールバック
        if(delegate != null){
            // Counts records from all reads, so 1000 in total triggers onRes1000.
            if(resArray.length() >= 1000){
                delegate.onRes1000();
            }
            else {
                delegate.onRead();
            }
        }
    }

    @Override
    public void read(){
        String url = String.format("https://jbbs.shitaraba.net/bbs/rawmode.cgi/%s/%s/%s/%s", category, board_num, thread_num, query);
        Log.d(MainActivity.DEBUG_TAG, url);

        http = new MyHttpAsync(new MyHttpAsync.HttpTaskDelegate() {
            @Override
            public void onResult() {
                Log.d(MainActivity.DEBUG_TAG, "response code: " + http.getCode());
                // Every other status, 304 and 416 included, is reported as an error.
                if(http.getCode() == 200 || http.getCode() == 206) {
                    parseResponse(http.getBody());
                }
                else {
                    errorResponse();
                }
            }
        });
        http.execute(url);
    }
}
