/*
 * Reads a bulletin-board thread published as a dat text file and turns each line into a JSON
 * record. parseUrl must succeed before read(), which builds the dat URL from what parseUrl stored.
 * Each read() starts one request, and a 200 or 206 body goes to parseResponse, which appends
 * records to resArray and reports through the delegate. byteLength and lastModified carry over
 * between reads so that later reads ask only for newer bytes.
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

public class Bbs2ch implements BbsBase {

    /**
     * Replaced on every read(). The callback reads this field, so a second read() before onResult
     * would make the first callback see the newer request.
     */
    private MyHttpAsync http;
    private BbsDelegate delegate;

    private String THREAD_URL_PATTERN = "(https?)://([^/]+)/test/read\\.cgi/(\\w+)/(\\d+)/?";
    private String BOARD_URL_PATTERN = "(https?)://([^/]+)/(\\w+)/";

    private  String protocol = "";
    private  String domain = "";
    private  String board_id = "";
    private  String thread_num = "";
    /**
     * Taken from the last parsed reply and sent back as If-Modified-Since on the next read.
     */
    private String lastModified = "";
    private int byteLength = 0;
    /**
     * Holds every record parsed since construction, and its length decides between onRes1000 and
     * onRead.
     */
    JSONArray resArray = new JSONArray();

    @Override
    public boolean parseUrl(String url) {
        Pattern p1 = Pattern.compile(THREAD_URL_PATTERN);
        Matcher m1 = p1.matcher(url);
        Pattern p2 = Pattern.compile(BOARD_URL_PATTERN);
        Matcher m2 = p2.matcher(url);

        // The thread pattern must go first, because the board pattern also matches a thread URL
        // and would take test as the board.
        if(m1.find()) {
            protocol = m1.group(1);
            domain = m1.group(2);
            board_id = m1.group(3);
            thread_num = m1.group(4);
            return true;
        }
        else if(m2.find()){
            protocol = m2.group(1);
            domain = m2.group(2);
            board_id = m2.group(3);
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public void setDelegate(BbsDelegate delegate) {
        this.delegate = delegate;
    }

    private void errorResponse(){
        if(delegate != null) {
            delegate.onError("SERVER ERROR");
        }
    }

    /**
     * Turns each body line into a record. Whenever a delegate is set, it ends with onRes1000 or
     * onRead, even after a caught exception.
     */
    private void parseResponse(byte[] body){
        try {
            List<String> latest10 = new ArrayList<>();

            String dat = new String(body, "SJIS");
            String[] lines = dat.split("\n");

            for (int i = 0; i < lines.length; i++) {
                try {
                    // Limit 5 keeps any further <> inside the title field, and trim removes a
                    // trailing carriage return. Lines with fewer fields are skipped.
                    String[] content = lines[i].trim().split("<>", 5);
                    if (content.length >= 5) {

                        // 文章内の改行を置換
                        String body_str = content[3].replaceAll("<br>", "\n");

                        JSONObject res = new JSONObject();
                        res.put("name", content[0]);
                        res.put("mail", content[1]);
                        res.put("date", content[2]);
                        res.put("body", body_str);
                        res.put("title", content[4]);

                        // 2ch形式の日付からid部分をバラして格納
                        String[] date_parsed = content[2].split(" ", 3);
                        // Space-separated parts A B C are stored as date A B and id C. With fewer
                        // parts the whole field stays as date and no id is set.
                        if (date_parsed.length == 3) {
                            res.put("date", date_parsed[0] + " " + date_parsed[1]);
                            res.put("id", date_parsed[2]);
                        }

                        // レスを管理配列に追加
                        resArray.put(res);

                        // 末尾付近のレスを後でコールバックに渡すリストに格納
                        if (i >= lines.length - 10) {
                            // The test uses the raw line index, so with 25 lines only indices 15
                            // to 24 qualify, and only those with five fields are added.
                            latest10.add(body_str);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // ヘッダーのリプライのサイズを読み取りし、次回の取得のrangeバイトに利用する
            String content_length = http.getHeader("Content-Length");
            if(content_length != null) {
                // A non-numeric value throws into the outer catch, which skips the Last-Modified
                // update and onRes but not the final callback.
                byteLength += Integer.parseInt(content_length);
            }
            else{
                // For example, a first 12000-byte reply makes the next read send Range
                // bytes=12000-.
                byteLength += body.length;
            }

            // ヘッダーのリプライののlast-modified値を保存する
            lastModified = http.getHeader("Last-Modified");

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
        String url = String.format("%s://%s/%s/dat/%s.dat", protocol, domain, board_id, thread_num);
        Log.d(MainActivity.DEBUG_TAG, url);

        http = new MyHttpAsync(new MyHttpAsync.HttpTaskDelegate() {
            @Override
            public void onResult() {
                Log.d(MainActivity.DEBUG_TAG, "response code: " + http.getCode());
                if(http.getCode() == 200 || http.getCode() == 206) {
                    parseResponse(http.getBody());
                }
                // 416 Range Not Satisfiable に対応
                // 304 Not Modified に対応
                else if(http.getCode() == 416 || http.getCode() == 304){
                    // No new bytes or no change: this reports a finished read without parsing or
                    // touching byteLength.
                    if (delegate != null) {
                        delegate.onRead();
                    }
                }
                else{
                    errorResponse();
                }
            }
        });
        //継続ロード(bytes=アクセス済みバイトからアクセス)
        if(byteLength > 0 ) {
            // Sent only once bytes have been counted, so the first read fetches the whole file.
            http.addHeader("Range", "bytes=" + byteLength + "-");
            Log.d(MainActivity.DEBUG_TAG, "range: bytes=" + byteLength);
        }
        // if_modified_sinceヘッダー付加
        if(lastModified != null && !lastModified.isEmpty()){
            http.addHeader("If-Modified-Since", lastModified);
            Log.d(MainActivity.DEBUG_TAG, "if mod since: " + lastModified);
        }
        http.execute(url);
    }
}
