/*
 * Reads one thread from a fixed board host and turns each Shift_JIS dat line into a JSON record
 * held in resArray. parseUrl stores only the board and thread. read() fetches the dat over https,
 * and a 200 or 206 body goes to parseResponse, which reports through the delegate. byteLength
 * grows by each reply's Content-Length so that the next read asks only for later bytes.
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

/**
 * Same dat format and incremental byte reads as Bbs2ch, but on a fixed host. No If-Modified-Since
 * is sent; 416 or 304 keep polling, as in Bbs2ch.
 */
public class Jpnkn implements BbsBase {

    /**
     * Replaced on every read(). The callback reads this field, so overlapping reads would all see
     * the newest request.
     */
    private MyHttpAsync http;
    private BbsDelegate delegate;
    /**
     * Group 1 is the board and group 2 the thread; the scheme is not kept.
     */
    private String THREAD_URL_PATTERN = "https?://bbs\\.jpnkn\\.com/test/read\\.cgi/(\\w+)/(\\d+)/?";
    private String BOARD_URL_PATTERN = "https?://bbs\\.jpnkn\\.com/(\\w+)/";

    private String board_id = "";
    private String thread_num = "";
    private String lastModified = "";
    /**
     * Grows only when a reply carries Content-Length; without that header it stays as it was.
     */
    private int byteLength = 0;
    JSONArray resArray = new JSONArray();

    @Override
    public boolean parseUrl(String url) {
        Pattern p1 = Pattern.compile(THREAD_URL_PATTERN);
        Matcher m1 = p1.matcher(url);

        Pattern p2 = Pattern.compile(BOARD_URL_PATTERN);
        Matcher m2 = p2.matcher(url);

        // Tried first because the board pattern also matches a thread URL and would take test as
        // the board.
        if(m1.find()) {
            board_id = m1.group(1);
            thread_num = m1.group(2);
            return true;
        }
        else if(m2.find()){
            board_id = m2.group(1);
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
     * Whenever a delegate is set, this ends with onRes1000 or onRead, even after a caught
     * exception.
     */
    private void parseResponse(byte[] body){
        try {
            List<String> latest10 = new ArrayList<>();

            String dat = new String(body, "SJIS");
            String[] lines = dat.split("\n");

            for (int i = 0; i < lines.length; i++) {
                try {
                    // Limit 5 keeps any further <> in the title, and lines with fewer fields are
                    // skipped.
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
                        // Space-separated parts A B C give date A B and id C. With fewer parts no
                        // id is set.
                        if (date_parsed.length == 3) {
                            res.put("date", date_parsed[0] + " " + date_parsed[1]);
                            res.put("id", date_parsed[2]);
                        }

                        // レスを管理配列に追加
                        resArray.put(res);

                        // 末尾付近のレスを後でコールバックに渡すリストに格納
                        if (i >= lines.length - 10) {
                            // Uses the raw line index, so with 25 lines only indices 15 to 24 can
                            // be added.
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
                // A non-numeric value throws into the outer catch, which skips onRes but not the
                // final callback.
                byteLength += Integer.parseInt(content_length);
            }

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
        String url = String.format("https://bbs.jpnkn.com/%s/dat/%s.dat", board_id, thread_num);
        Log.d(MainActivity.DEBUG_TAG, url);

        http = new MyHttpAsync(new MyHttpAsync.HttpTaskDelegate() {
            @Override
            public void onResult() {
                Log.d(MainActivity.DEBUG_TAG, "response code: " + http.getCode());
                // A 206 body carries only the bytes past byteLength, which parseResponse appends.
                if(http.getCode() == 200 || http.getCode() == 206) {
                    parseResponse(http.getBody());
                }
                // 416 Range Not Satisfiable / 304 Not Modified: 新着なし
                else if(http.getCode() == 416 || http.getCode() == 304){
                    if (delegate != null) {
                        delegate.onRead();
                    }
                }
                else {
                    errorResponse();
                }
            }
        });
        // ログ保存済みバイトがある場合、継続ロード(bytes=アクセス済みバイトからアクセス)
        if(byteLength > 0 ) {
            // Sent only after bytes have been counted, so the first read fetches the whole file.
            // For example, 8000 counted bytes give bytes=8000-.
            http.addHeader("range", "bytes=" + byteLength + "-");
            Log.d(MainActivity.DEBUG_TAG, "range: bytes=" + byteLength);
        }
        http.execute(url);
    }
}
