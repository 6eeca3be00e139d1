/*
 * Polls a server from a foreground service and posts its messages as notifications. Each timer
 * tick builds a URL from the stored site, user id and token, and parses the JSON reply. It stores
 * the reply's delay and period, posts one notification per message, and then reschedules itself.
 * createTimerTask and killTimerTask are synchronized and replace the single Timer and PollTask
 * pair. onStartCommand starts the schedule; onDestroy sets destroyed so that no later poll
 * restarts it. If the server reports push notices off, the timer is cancelled and stays off until
 * the next onStartCommand.
 */
package ru.belrarix.rel.plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.belrarix.rel.MainActivity;
import ru.belrarix.rel.R;

public class BackgroundService extends Service {

    private SharedPreferences sPref;
    /**
     * Created once in onCreate and reused by doWork on the timer thread.
     */
    private SharedPreferences.Editor ed;

    private Timer mTimer;
    private PollTask mPollTask;

    private NotificationManager manager;

    private boolean destroyed;

    /**
     * Shared by the foreground notification and the message notifications. Creating a channel
     * again with the same id keeps the existing one.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "53632537433";
    public static final String NOTIFICATION_CHANNEL_NAME = "Cashback";

    public BackgroundService() {
    }

    @Override
    public void onCreate(){
        super.onCreate();

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            // On API 26+ a service started with startForegroundService must call startForeground
            // with a notification on an existing channel, or the system stops it.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
            // Foreground notification id 1, with no title or text set.
            startForeground(1, new Notification.Builder(this, NOTIFICATION_CHANNEL_ID).build());
        }

        if (sPref==null) {
            sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }

        ed = sPref.edit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command, including a repeated "enable", replaces the running schedule and
        // restarts the initial delay.
        createTimerTask();
        // If the process is killed, the system restarts the service and calls onStartCommand again
        // with the last intent, which rebuilds the timer.
        return START_REDELIVER_INTENT;
    }

    public void onDestroy(){
        super.onDestroy();
        destroyed = true;
        killTimerTask();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    class PollTask extends TimerTask {
        @Override
        public void run() {
            // On IOException or JSONException, doWork skips its closing createTimerTask, so the
            // current schedule keeps repeating at its old period.
            try {
                doWork();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void createTimerTask() {
        // Cancels the previous timer so only one schedule runs at a time. A poll that ends after
        // onDestroy starts no new timer.
        killTimerTask();
        if (destroyed) {
            return;
        }

        mTimer = new Timer();
        mPollTask = new PollTask();
        // Defaults are 5000 ms. A successful poll ends in createTimerTask, which replaces this
        // timer, so the next poll follows bDelay, not bPeriod. For example, with delay 5000 and
        // period 60000, polls come every 5 s while they succeed.
        mTimer.schedule( mPollTask, sPref.getInt("bDelay", 5000), sPref.getInt("bPeriod", 5000));
    }

    private synchronized void killTimerTask(){
        if (mTimer!=null) {
            // Timer.cancel may be called from the timer's own running task; that task still
            // finishes.
            mTimer.cancel();
            mTimer = null;
        }
        if (mPollTask!=null) {
            mPollTask.cancel();
            mPollTask = null;
        }
    }

    private String getInfoFromServer(String url) throws IOException {
        URL u = new URL(url);
        InputStream inputStream = u.openConnection().getInputStream();
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuilder result = new StringBuilder();
            // Line breaks are dropped, which does not matter for JSON.
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        } finally {
            inputStream.close();
        }
    }

    /**
     * Notifications with the same id replace each other. Insistent 1 repeats the sound until the
     * user handles the notification.
     */
    private void sendNotif(int id, int insistent, String title, String messageText) {

        if(manager == null) {
            manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            manager.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, 0);

        Notification.Builder n = new Notification.Builder(this);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            n.setChannelId(NOTIFICATION_CHANNEL_ID);
        }

        n.setContentTitle(title);
        n.setContentText(messageText);

        n.setSmallIcon(R.mipmap.icon);
        n.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.icon, new BitmapFactory.Options()));

        n.setContentIntent(pendingIntent);
        n.setAutoCancel(true);
        n.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

        Notification notification;
        // Before API 16, Notification.Builder has no build(), only getNotification().
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = n.getNotification();
        } else {
            notification = n.build();
        }

        if (insistent == 1) {
            notification.flags |= Notification.FLAG_INSISTENT;
        }

        manager.notify(id, notification);
    }

    public void doWork() throws IOException, JSONException {
        // With no user id or token the method returns without rescheduling, so the timer keeps
        // polling at its period.
        int userId = sPref.getInt("bUserId", 0);
        String userToken = sPref.getString("bUserToken", "");
        String site = sPref.getString("bSite", "");

        if (userId<=0 || userToken.equals("")) {
            return;
        }

        // With no stored site the URL has no protocol. new URL then throws MalformedURLException,
        // an IOException that PollTask catches.
        String res = getInfoFromServer(site + "/index.php?r=api.pushGetMessages&user_id=" + userId + "&user_token=" + userToken);
        JSONObject data = new JSONObject(res);

        // A missing flag counts as disabled.
        if (data.optInt("push_notices_enabled", 0) == 0) {
            killTimerTask();
            return;
        }

        // A missing delay or period keeps the stored value. The next createTimerTask reads these
        // values.
        ed.putInt("bDelay", data.optInt("delay", sPref.getInt("bDelay", 5000)));
        ed.putInt("bPeriod", data.optInt("period", sPref.getInt("bPeriod", 5000)));
        ed.commit();

        // optInt returns 0 when "code" is absent, so a reply without it counts as success.
        if (data.optInt("code") == 0 && data.optInt("cnt_messages") > 0) {
            JSONArray messages = data.optJSONArray("messages");

            for (int i = 0; i < messages.length(); i++) {
                JSONObject r = messages.getJSONObject(i);

                // The message type serves as the notification id, so a newer message of the same
                // type replaces the older one. insistent is always 0.
                sendNotif(r.optInt("type"), 0, r.optString("service_name"), r.optString("descr"));
            }
        }

        // The new timer reads the delay and period just committed.
        createTimerTask();
    }
}
