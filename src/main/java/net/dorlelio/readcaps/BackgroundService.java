/*
 * Runs as a foreground service that draws a full-screen, touch-through overlay listing posts from
 * a bulletin-board thread, and re-reads that thread on a timer. The first onStartCommand shows the
 * notification, builds the overlay, applies display settings from shared preferences and then
 * picks a board reader from the stored thread URL. Each read runs on a worker thread: readNext
 * counts seconds down on the progress bar, then calls mBbs.read(). The delegate's onRes feeds
 * posts into the dataset shared with the adapter, and onRead schedules the next countdown, so
 * reading loops. RecyclerView notifications are posted to mHandler, and a preference listener or a
 * bound client can change the style or switch threads while the service runs.
 */
package net.dorlelio.readcaps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.dorlelio.readcaps.bbs.Bbs2ch;
import net.dorlelio.readcaps.bbs.BbsBase;
import net.dorlelio.readcaps.bbs.BbsDelegate;
import net.dorlelio.readcaps.bbs.Jpnkn;
import net.dorlelio.readcaps.bbs.Shitaraba;

public class BackgroundService extends Service
{
    /**
     * Root of the inflated overlay; when it is non-null the service is already set up, so
     * onStartCommand uses it to run its setup only once.
     */
    private View view;
    private WindowManager mWindowManager;
    private ProgressBar progressBar;
    /**
     * Screen density truncated to an int, e.g. 2.75 becomes 2.
     */
    private int dpScale;
    private Interpolator interpolator;

    private CustomAdapter adapter;
    private RecyclerView rv;
    /**
     * Same list instance the adapter reads from, with index 0 the newest post; addRes changes it
     * at once, while the matching adapter notifications run later on mHandler.
     */
    private List<String> dataset = new ArrayList<>();

    /**
     * Created without a looper argument, so it binds to the thread that constructs the service,
     * the main thread, and posted tasks touch the views there.
     */
    private Handler mHandler = new Handler();
    private BbsBase mBbs;
    private Thread readThread;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
    /**
     * Seconds to wait after each completed read; the first read of a thread waits 3 instead.
     */
    private int readInterval = 15;

    /**
     * Lets a client bound in the same process get this instance and call setFontSize, setAlpha or
     * setBackground directly.
     */
    public class BindServiceBinder extends Binder {
        BackgroundService getService(){
            return BackgroundService.this;
        }
    }
    private final IBinder mBinder = new BindServiceBinder();

    // 例外を握りつぶすLayoutManager
    class MyLinearLayoutManager extends LinearLayoutManager {
        public MyLinearLayoutManager(Context context) {
            super(context);
        }
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // addRes changes the dataset before its posted notifications run, so a layout pass in
            // between can see positions that no longer exist; that pass is skipped instead of
            // crashing the service.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException ignored){
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        dpScale = (int)getResources().getDisplayMetrics().density;
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start changes nothing, not even the thread URL; switching threads goes
        // through the "threadurl" preference listener.
        if( view != null ) {
            return super.onStartCommand(intent, flags, startId);
        }

        Notification notification = createNotification(intent);
        startForeground(1, notification);

        // 最初にオーバーレイウィンドウを初期化
        initOverlayWindow();

        initPrefs();

        String url = loadThreadUrl();
        initBbs(url);

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Pushes the static style from CustomAdapter onto the rows already laid out, then rebinds
     * every row so recycled and off-screen rows get it too; before the overlay exists it does
     * nothing.
     */
    private void refreshResView()
    {
        if (rv == null) {
            return;
        }

        rv.setAlpha(CustomAdapter.fontAlpha);

        for (int i = 0; i < rv.getChildCount(); i++ ) {
            View row = rv.getChildAt(i);
            TextView tv = row.findViewById(R.id.textView);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, CustomAdapter.fontSize);
            if (CustomAdapter.fontBackground) {
                Drawable d = getResources().getDrawable(R.drawable.shape_corner_radius, null);
                ((View)tv.getParent()).setBackground(d);
            } else {
                ((View)tv.getParent()).setBackground(null);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the size in CustomAdapter's static field, which every row reads, then refreshes the
     * visible rows.
     */
    public void setFontSize(int size) {
        CustomAdapter.setFontSize(size);
        refreshResView();
    }

    public void setAlpha(float alpha) {
        CustomAdapter.setFontAlpha(alpha);
        refreshResView();
    }

    public void setBackground(boolean background) {
        CustomAdapter.setFontBackground(background);
        refreshResView();
    }

    /**
     * Registers a listener that maps each setting key to its setter, then applies the current
     * values once; each setter refreshes the list, so this start does three refreshes.
     */
    private void initPrefs()
    {
        //============================================================
        // 設定リスナー
        //============================================================
        preferenceChangeListener = (sp, key) -> {
            if (key.equals("fontsize")) {
                // Values are stored as strings, e.g. "15" becomes 15; a non-numeric value makes
                // parseInt throw NumberFormatException.
                setFontSize(Integer.parseInt(sp.getString(key,"15")));
            }
            if (key.equals("alpha")) {
                setAlpha(Float.parseFloat(sp.getString(key,"0.7")));
            }
            if (key.equals("background")) {
                setBackground(sp.getBoolean(key,true));
            }
            if (key.equals("threadurl")) {
                // A new thread URL replaces the reader and clears the list, as in initBbs.
                initBbs(sp.getString(key,""));
            }

            Log.d(MainActivity.DEBUG_TAG, "change: " + key);
        };
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(BackgroundService.this);
        sharedPref.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        // Same defaults as in the listener, so the first start and a later change give the same
        // look.
        setFontSize(Integer.parseInt(sharedPref.getString("fontsize","15")));
        setAlpha(Float.parseFloat(sharedPref.getString("alpha","0.7")));
        setBackground(sharedPref.getBoolean("background",true));
    }

    private String loadThreadUrl()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getString("threadurl", "");
    }

    /**
     * Chooses a reader by substring of the URL, checked in order: a URL matching more than one
     * pattern takes the first match. An unmatched URL leaves mBbs null, which stops polling and
     * leaves the list empty.
     */
    private void initBbs(String url)
    {
        // スレが変更された場合の対応
        if (mBbs != null) {
            // A read of the old thread still in flight must not show its posts or schedule reads.
            mBbs.setDelegate(null);
            // Stops a countdown that is still sleeping; a read already past its sleep keeps
            // running, but with the delegate gone its posts are not shown.
            readThread.interrupt();
            progressBar.setProgress(0);
            // Clearing is posted to mHandler, so it runs after any insert task already waiting
            // there.
            removeAllRes();
        }

        if (url.contains("bbs.jpnkn.com")) {
            // JPNKNの場合
            mBbs = new Jpnkn();
        } else if (url.contains("jbbs.shitaraba.net"))  {
            // したらばの場合
            mBbs = new Shitaraba();
        } else if (url.contains("/test/read.cgi/")) {
            // 2chの場合
            mBbs = new Bbs2ch();
        } else {
            mBbs = null;
        }

        if (mBbs==null) {return;}

        // The URL is parsed before the delegate is set and before the first read starts.
        mBbs.parseUrl(url);
        mBbs.setDelegate(new BbsDelegate() {
            @Override
            public void onRes(List<String> msg) {
                // スレ読み込み完了
                addRes(msg);
            }

            @Override
            public void onRes1000() {}

            @Override
            public void onRead() {
                // 次の処理開始
                readNext(readInterval);
            }

            @Override
            public void onError(String error) {}
        });

        // 最初の読み込み
        readNext(3);
    }

    private void initOverlayWindow()
    {
        // API 26 and later require TYPE_APPLICATION_OVERLAY for windows drawn over other apps;
        // older versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY: WindowManager.LayoutParams.TYPE_PHONE;
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        // 初期化済み ViewContainers が存在する場合は削除
        if (view != null) mWindowManager.removeView(view);

        // ViewContainerのViewとHolderを初期化
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent; the window manager supplies the layout params when the view
        // is added.
        view = inflater.inflate(R.layout.jimaku_layout, null);
        mWindowManager.addView(view, layoutParams);

        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        // Secondary progress is kept full as a backdrop while the primary bar counts up to the
        // next read.
        progressBar.setSecondaryProgress(100);

        //============================================================
        // レス表示(RecyclerView)
        //============================================================
        rv = view.findViewById(R.id.listview2);

        // The new adapter wraps the same dataset, so posts survive a rebuild from
        // onConfigurationChanged.
        adapter = new CustomAdapter(dataset);
        MyLinearLayoutManager llm = new MyLinearLayoutManager(this);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(llm);
        rv.setAdapter(adapter);
        rv.setAlpha(CustomAdapter.fontAlpha);
    }


    /**
     * Interrupts any earlier countdown so only one timer is active at a time. Progress steps
     * through i*100/sec: for sec=15 it shows 0, 6, 13 … 93, one step per second, and then the read
     * starts; for sec=3 it shows 0, 33, 66. If the thread is interrupted while sleeping, the read
     * is skipped.
     */
    private void readNext(int sec)
    {
        if (mBbs == null) {return;}
        if (readThread != null) {readThread.interrupt();}
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With sec of 0 or less, the read starts at once and the bar stays as it was.
                    if (sec > 0) {
                        for (int i = 0; i < sec; i++) {
                            int progress = i*100/sec;
                            progressBar.setProgress(progress);
                            Thread.sleep(1000);
                        }
                    }
                    mBbs.read();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        readThread.start();
    }

    private void removeAllRes()
    {
        // The count is taken inside the task, so the removal notice matches the list size at the
        // moment it is cleared on the main thread.
        Runnable mClearTask = new Runnable() {
            @Override
            public void run() {
                try {
                    int count = dataset.size();
                    dataset.clear();
                    adapter.notifyItemRangeRemoved(0, count);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mHandler.post(mClearTask);
    }

    // レス追加
    // パラメータmsg 追加するレス
    private void addRes(final List<String> msg)
    {
        try {
            int i;

            // データ追加
            for (i = 0; i < msg.size(); i++) {
                dataset.add(0, msg.get(i));
            }

            // 追加分のみ通知&スクロール
            Runnable mScrollTask = new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < msg.size(); i++) {
                        adapter.notifyItemInserted(i);
                    }

                    // After the new rows are inserted, the older rows are rebound; e.g. 3 new
                    // posts in a list of 10 rebind positions 3 to 9.
                    adapter.notifyItemRangeChanged(msg.size(), dataset.size() - msg.size());
                    rv.scrollToPosition(0);
                }
            };
            mHandler.post(mScrollTask);

            // レス欠け対応
            int remove_height = 0;
            LinearLayout ll = (LinearLayout)rv.getParent();
            int height = ll.getHeight();
            // Heights come from the current layout, before the posted insert runs. A dataset entry
            // is dropped once the running height of visible rows passes the parent's height. The
            // row at i now sits msg.size() further down the dataset, less the rows already dropped.
            int removed = 0;
            for (i = 0; i < rv.getChildCount(); i++) {
                remove_height += rv.getChildAt(i).getHeight();
                // Example: parent height 500 and four visible rows of 200 each. The running
                // heights are 200, 400, 600 and 800, so the third row is removed at msg.size()+2.
                // The fourth row then sits at the same index and is removed there too.
                if (remove_height > height) {
                    dataset.remove(msg.size() + i - removed);
                    removed++;
                }
            }

            // 欠け分があれば強制更新
            if (removed > 0) {
                Runnable mRemoveTask = new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        rv.scrollToPosition(0);
                    }
                };
                // Runnable を post して実行
                mHandler.post(mRemoveTask);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The countdown is stopped first, then the delegate is cleared, then the listener is
        // removed, so neither a running read nor a later setting change can start new work.
        if (readThread != null) {
            readThread.interrupt();
        }
        // A read still in flight must not schedule the next one, nor may a setting start another.
        if (mBbs != null) {
            mBbs.setDelegate(null);
        }
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        // ViewContainerが存在する場合は削除
        if (view != null && mWindowManager != null) mWindowManager.removeView(view);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding gives no lifecycle control, only the binder that returns this instance.
        return mBinder;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        // Rebuilds the overlay for the new configuration; the old view is removed inside
        // initOverlayWindow and the dataset is reused.
        super.onConfigurationChanged(newConfig);
        // Re-initializes the layout
        initOverlayWindow();
    }

    private Notification createNotification(Intent intent)
    {
        Context context = getApplicationContext();
        String contentTitle = getResources().getText(R.string.notification_title).toString();

        // クリック時の動作
        Intent settingIntent = new Intent(this, SettingsActivity.class);
        // Tapping the notification opens SettingsActivity; FLAG_UPDATE_CURRENT with request code 0
        // reuses the same PendingIntent across starts.
        PendingIntent piIntent = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 表示系
        Notification.Builder notificationBuilder;
        // 通知マネージャ
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // API 26 and later require a channel; creating one with an existing ID keeps the existing
        // channel, so repeated starts are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // チャンネルIDの作成
            String chID = "notify_001";
            // チャンネルの作成
            CharSequence name = context.getPackageName();
            NotificationChannel mChannel = new NotificationChannel(chID, name, NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(mChannel);

            notificationBuilder = new Notification.Builder(context, chID);

            notificationBuilder
                    .setContentTitle(contentTitle)
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setContentIntent(piIntent)
            ;
        } else {
            notificationBuilder = new Notification.Builder(context);

            notificationBuilder
                    .setContentTitle(contentTitle)
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setAutoCancel(false) // クリック時に通知はキャンセルしない
                    .setContentIntent(piIntent)
                    .setWhen(System.currentTimeMillis())
            ;
        }

        return notificationBuilder.build();
    }


}
