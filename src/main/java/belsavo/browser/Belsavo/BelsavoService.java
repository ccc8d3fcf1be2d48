/*
 * A started, not bound, service that keeps the media notification in the foreground and runs its
 * buttons. Each non-stop start posts notification id 1 from lastState. A "command" extra sends
 * play, pause, next or prev to BelsavoRest with the intent's host. "quit" cancels notifications,
 * asks a live ControlActivity to quit and ends the process. Its builder matches ControlActivity's
 * in channel, layout and request codes, so buttons from either one's notification arrive back
 * here.
 */
package belsavo.browser.Belsavo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import belsavo.belsavo.ControlActivity;
import belsavo.belsavo.BelsavoRest;
import belsavo.belsavo.BelsavoState;

public class BelsavoService extends Service {

    /**
     * Set again in onCreate. handleIntent rebuilds it if it has become null.
     */
    BelsavoState lastState = new BelsavoState();

    /**
     * Empty until a command arrives. Quit intents carry no host, so after one this becomes null.
     */
    String lastHost = "";

    public BelsavoService() {}

    @Override
    public void onCreate() {
        super.onCreate();
        lastState = new BelsavoState();
        // When the activity exists, its currentState object is shared rather than copied, so both
        // refer to the same state.
        if(ControlActivity.currentState != null) {
            lastState = ControlActivity.currentState;
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if(intent != null) {
            // A stop request ends the service before any notification is posted.
            if(intent.hasExtra("stop")) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // Every start that is not a stop posts notification id 1 in the foreground before any
            // command runs. It is built from the last known state and the intent's host, or the
            // last known host when the intent carries none.
            startForeground(1, getDefaultNotificationBuilder(lastState, intent.hasExtra("host") ? intent.getStringExtra("host") : lastHost).build());
        } else {
            // A null intent is what the system delivers when it restarts a sticky service. No
            // notification is posted and no restart is requested.
            return START_NOT_STICKY;
        }
        // A start with no command still leaves the notification up. START_STICKY asks the system
        // to recreate the service if it is killed.
        if(intent.hasExtra("command")) {
            handleIntent(intent);
        }

        return START_STICKY;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void handleIntent(Intent intent) {
        // A command other than the five handled below does nothing after the notification has been
        // posted.
        String command = intent.getStringExtra("command");
        String host = intent.getStringExtra("host");

        // The host is stored even when null, and the next start without a host builds its buttons
        // from it.
        lastHost = host;

        Log.d("KESTREL", "Handling intent: "  + command + ", Host: " + host);

        // Guards the builder calls in later starts, which dereference lastState.
        if(lastState == null) {
            lastState = new BelsavoState();
        }
        switch(command) {
            case "play":
                BelsavoRest.play(this, host);
                break;
            case "pause":
                BelsavoRest.pause(this, host);
                break;
            case "next":
                BelsavoRest.next(this, host);
                break;
            case "prev":
                BelsavoRest.prev(this, host);
                break;
            case "quit":
                // The order matters: notifications go first and the activity is finished while the
                // process is still alive, because System.exit below ends the whole process.
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
                if (ControlActivity.instance != null) {
                    ControlActivity.instance.quit();
                }
                stopForeground(true);
                System.exit(0);
                stopSelf();
                break;
        }
    }

    /**
     * Posts under id 1, the foreground id, so it replaces the notification from startForeground.
     */
    public void updateNotification(BelsavoState state, String host) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = getDefaultNotificationBuilder(state, host);
        builder.setOngoing(true);
        notificationManager.notify(1, builder.build());
    }

    /**
     * Like the activity's builder, but it takes state and host as arguments and reads play or
     * pause from state.getStatus().
     */
    public NotificationCompat.Builder getDefaultNotificationBuilder(BelsavoState state, String host) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationChannel channel = notificationManager.getNotificationChannel(ControlActivity.NOTIFICATION_CHANNEL_ID);
            if (channel == null) {
                final CharSequence name = getString(R.string.notification_channel_name);
                final String description = getString(R.string.notification_channel_description);
                final NotificationChannel newChannel = new NotificationChannel(ControlActivity.NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
                newChannel.setDescription(description);

                notificationManager.createNotificationChannel(newChannel);
            } else {
                channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            }
        }

        NotificationCompat.Builder builder =  new NotificationCompat.Builder(this, ControlActivity.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(state.getTitle())
                .setContentText((state.getArtist() != null ? state.getArtist() : "")
                        + ((state.getArtist() != null && state.getAlbum() != null) ?
                        " - " : "") +
                        (state.getAlbum() != null ? state.getAlbum() : ""))
                .setContentIntent(PendingIntent.getActivity(this, 1, new Intent(this, ControlActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
                .setDeleteIntent(PendingIntent.getService(this, 2, new Intent(this, BelsavoService.class).putExtra("command", "quit"), PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLargeIcon(state.getAlbumart())
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.bootstrap_gray_dark));

        if(!state.disableUiControls) {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_skip_previous_white_24dp, "Previous", PendingIntent.getService(this, 3, new Intent(this, BelsavoService.class).putExtra("command", "prev").putExtra("host", host), PendingIntent.FLAG_UPDATE_CURRENT)));
        }

        // Null, PLAY and any other status except PAUSE and STOP show Pause.
        if (state.getStatus() != BelsavoState.PlayStatus.PAUSE && state.getStatus() != BelsavoState.PlayStatus.STOP) {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_pause_circle_outline_white_24dp, "Pause", PendingIntent.getService(this, 4, new Intent(this, BelsavoService.class).putExtra("command", "pause").putExtra("host", host), PendingIntent.FLAG_UPDATE_CURRENT)));
        } else {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_play_circle_outline_white_24dp, "Play", PendingIntent.getService(this, 4, new Intent(this, BelsavoService.class).putExtra("command", "play").putExtra("host", host), PendingIntent.FLAG_UPDATE_CURRENT)));
        }
        Crashlytics.log(1, "DEBUG", "getNotificationBuilder: disableUiControls flag: " + state.disableUiControls);

        if(!state.disableUiControls) {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_skip_next_white_24dp, "Next", PendingIntent.getService(this, 6, new Intent(this, BelsavoService.class).putExtra("command", "next").putExtra("host", host), PendingIntent.FLAG_UPDATE_CURRENT)));
        }

        // Each action has its own request code (3 prev, 4 play/pause, 6 next, 5 quit). Without
        // that the pending intents, which differ only in extras, would collapse into one. The
        // compact view shows play/pause: index 1 after Previous, index 0 when Previous is left out.
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_close_white_24dp, "Close", PendingIntent.getService(this, 5, new Intent(this, BelsavoService.class).putExtra("command", "quit"), PendingIntent.FLAG_UPDATE_CURRENT))
        ).setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(state.disableUiControls ? 0 : 1)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(PendingIntent.getService(this, 5, new Intent(this, BelsavoService.class).putExtra("command", "quit"), PendingIntent.FLAG_UPDATE_CURRENT))
        );
        return builder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so a bindService call on this service ends in this exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
