/*
 * Performs one HTTP GET with OkHttp on a background thread, to the URL given as the first execute
 * argument, sending any headers added beforehand. doInBackground stores the status code, body
 * bytes and response headers in fields. onPostExecute then tells the delegate, which reads them
 * through the getters. If the request fails, code stays 0 and body stays empty.
 */
package net.dorlelio.readcaps;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MyHttpAsync extends AsyncTask <String, Void, String>
{
    /**
     * One value per name; adding a name twice keeps the last value. Headers must be added before
     * execute.
     */
    private Map<String, String> reqHeaders;
    private int code;
    private byte[] body;

    /**
     * Repeated response header names keep only the last value.
     */
    private Map<String, String> resHeaders;

    public int getCode() {
        return this.code;
    }
    public byte[] getBody()  {
        return this.body;
    }
    public String getHeader(String name) {
        // HashMap lookup is case-sensitive and uses the server's spelling of the name; it returns
        // null when the header is absent.
        return resHeaders.get(name);
    }
    public void addHeader(String name, String value) {
        reqHeaders.put(name,value);
    }

    public MyHttpAsync(HttpTaskDelegate delegate) {
        this.reqHeaders = new HashMap<>();
        this.code = 0;
        this.body = new byte[0];
        this.resHeaders = new HashMap<>();
        this.delegate = delegate;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            Request.Builder request = new Request.Builder().url(params[0]);

            // 送信するヘッダーを登録
            if (reqHeaders.size() > 0) {
                for(String key : reqHeaders.keySet()) {
                    request.addHeader(key, reqHeaders.get(key));
                }
            }
            Request r = request.build();

            OkHttpClient client = new OkHttpClient.Builder().build();
            Response response = client.newCall(r).execute();

            // 結果
            this.code = response.code();
            // Reads the whole body into memory.
            this.body = response.body().bytes();

            // 結果のヘッダ一覧取得
            Headers headers = response.headers();
            int headerSize = headers.size();
            for (int i = 0; i < headerSize; i++) {
                // ヘッダの名前
                String headerName = headers.name(i);
                // ヘッダの値
                String headerValue = headers.value(i);
                this.resHeaders.put(headerName, headerValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is always null; callers use the getters instead.
        return null;
    }

    private HttpTaskDelegate delegate;

    @Override
    public void onPostExecute(String result)
    {
        if (delegate != null) {
            delegate.onResult();
        }
    }

    public interface HttpTaskDelegate {
        void onResult();
    }

}
