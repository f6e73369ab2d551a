/*
 * Turns each incoming Firebase Cloud Messaging message into one system notification about a
 * station. onMessageReceived logs the message's data map and hands it to sendNotification.
 * sendNotification picks a large icon and a one-line summary from the numeric "type" key, builds a
 * three-line detail text from water level, level change and status, and posts the result on the
 * "channel_id" channel. The icon, txtWater, content and content_detail fields are overwritten on
 * each call, so a type with no matching case keeps whatever an earlier call on this instance left
 * there.
 */
package com.garviro.garviro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private GlobalVariable globalVariable;
    private Bitmap icon;
    private String content, txtWater, content_detail;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String,String> data = remoteMessage.getData();
        System.out.println("Notify data ="+data);
        sendNotification(notification,data);
    }

    private void sendNotification(RemoteMessage.Notification notification, Map<String, String> data) {
        // The cast holds only if GlobalVariable is the app's Application class; it supplies the
        // localized status text through GetStatus.
        globalVariable = (GlobalVariable) getApplicationContext();
        Intent intent = new Intent (this,MainActivity.class);
        // Integer.valueOf throws NumberFormatException when "type" is absent or not a whole
        // number. Case 1 builds a water level text, case 2 a status change, and 30 to 33 rain
        // texts.
        switch(Integer.valueOf(data.get("type"))){
            case 1 :
                // A positive "sign" selects the rising arrow and text; zero or a negative value
                // such as "-1" selects the falling ones.
                if(Integer.valueOf(data.get("sign")) > 0){
                    icon = BitmapFactory.decodeResource(this.getResources(),R.drawable.arrow_up);
                    txtWater = getResources().getString(R.string.water_up);
                }else{
                    icon = BitmapFactory.decodeResource(this.getResources(),R.drawable.arrow_down);
                    txtWater = getResources().getString(R.string.water_down);
                }
                // Reads as the water_level label, the level, the unit, the rise or fall word, then
                // the change with its unit; a missing key is joined in as the text "null".
                content = getResources().getString(R.string.water_level) + data.get("waterlevel") + " "+ getResources().getString(R.string.unit) + " " + txtWater+ " " + data.get("diffLevel")+ " "+getResources().getString(R.string.unit) ;
                break;
            case 2 :
                // A switch on a String throws NullPointerException if "status" is absent; a status
                // other than the three listed leaves icon unchanged.
                switch (data.get("status")){
                    case "NORMAL":
                        icon = BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_normal);
                        break;
                    case "WARNING":
                        icon = BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_warning);
                        break;
                    case "DANGER":
                        icon = BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_danger);
                        break;
                }
                if(Integer.valueOf(data.get("sign")) > 0){
                    txtWater = getResources().getString(R.string.status_change_up);
                }else {
                    txtWater = getResources().getString(R.string.status_change_down);
                }
                content = getResources().getString(R.string.status_change) + " " + txtWater + " " + globalVariable.GetStatus(data.get("status"));
                break;
            case 30 :
                icon = BitmapFactory.decodeResource(this.getResources(),R.drawable.rainny);
                content = getResources().getString(R.string.is_rain_first) + " " + getResources().getString(R.string.rain_depth) + data.get("rainSum") + getResources().getString(R.string.rain_unit);
                break;
            case 31 :
                icon = BitmapFactory.decodeResource(this.getResources(),R.drawable.rain_stop);
                content = getResources().getString(R.string.rain_stop);
                break;
            case 32 :
                icon = BitmapFactory.decodeResource(this.getResources(),R.drawable.rain1hr);
                content = getResources().getString(R.string.rain_1hr_over) + " " + getResources().getString(R.string.rain_depth_1hr) + data.get("rainSum") + getResources().getString(R.string.rain_unit);
                break;
            case 33 :
                icon = BitmapFactory.decodeResource(this.getResources(),R.drawable.rain24hr);
                content = getResources().getString(R.string.rain_1hr_over) + " " + getResources().getString(R.string.rain_24hr_over) + data.get("rainSum") + getResources().getString(R.string.rain_unit);
                break;
        }

        // This runs for every type, so "sign" is required even by rain messages; for type 1 it
        // replaces a text that content has already used.
        if(Integer.valueOf(data.get("sign")) > 0){
            txtWater = getResources().getString(R.string.status_change_up);
        }else {
            txtWater = getResources().getString(R.string.status_change_down);
        }
        // Three lines joined by the platform line separator, shown when the notification is
        // expanded through BigTextStyle; "waterlevel", "diffLevel" and "status" are read whatever
        // the type.
        content_detail = getResources().getString(R.string.water_level) + " " + data.get("waterlevel")+ getResources().getString(R.string.unit)
                + System.lineSeparator() + txtWater + " " + data.get("diffLevel")+ getResources().getString(R.string.unit)
                + System.lineSeparator() + getResources().getString(R.string.status) + " " + globalVariable.GetStatus(data.get("status")) ;
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT gives an intent that can be sent only once;
        // FLAG_ACTIVITY_CLEAR_TOP above brings an existing MainActivity to the top instead of
        // stacking another.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // This id must match the channel created below, or from Android O on the notification is
        // not shown.
        NotificationCompat.Builder noti = new NotificationCompat.Builder(this,"channel_id")
                .setContentTitle(" Station :" + data.get("station_name"))
                .setContentText(content)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setLargeIcon(icon)
                .setColor(Color.RED)
                .setLights(Color.RED, 1000, 300)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content_detail))
                .setPriority(4);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O the channel's importance, lights and vibration govern the notification;
        // re-creating an existing channel on each message only updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Since android Oreo notification channel is needed.
            NotificationChannel channel = new NotificationChannel("channel_id", "channel_name", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("channel description");
            channel.setShowBadge(true);
            channel.canShowBadge();
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500
            });
            manager.createNotificationChannel(channel);


        }

        // The fixed id 0 makes each new message replace the notification already shown instead of
        // adding another.
        manager.notify(0, noti.build());
    }
}
