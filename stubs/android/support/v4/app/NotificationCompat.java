/*
 * Stand-in for the support library's NotificationCompat (support-v4 is served only as an AAR).
 * It hands each call on to android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {
    public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;
    public static final int DEFAULT_VIBRATE = Notification.DEFAULT_VIBRATE;

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }
        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }
        public Builder setWhen(long when) { builder.setWhen(when); return this; }
        public Builder setLargeIcon(Bitmap icon) { builder.setLargeIcon(icon); return this; }
        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }
        public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
        /**
         * Calls the platform setChannelId, added in API 26, so below that this throws
         * NoSuchMethodError; the support library's builder keeps the id and ignores it there.
         */
        public Builder setChannelId(String channelId) { builder.setChannelId(channelId); return this; }
        public Builder setPriority(int priority) { builder.setPriority(priority); return this; }
        public Builder setDefaults(int defaults) { builder.setDefaults(defaults); return this; }
        public Builder setNumber(int number) { builder.setNumber(number); return this; }
        public Builder setSubText(CharSequence text) { builder.setSubText(text); return this; }
        public Builder setContentInfo(CharSequence info) { builder.setContentInfo(info); return this; }
        /**
         * A null style throws NullPointerException here, while the support library's setStyle
         * accepts null.
         */
        public Builder setStyle(BigTextStyle style) { builder.setStyle(style.style); return this; }
        public Notification build() { return builder.build(); }
    }

    public static class BigTextStyle {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public BigTextStyle setBigContentTitle(CharSequence title) { style.setBigContentTitle(title); return this; }
        public BigTextStyle bigText(CharSequence text) { style.bigText(text); return this; }
        public BigTextStyle setSummaryText(CharSequence text) { style.setSummaryText(text); return this; }
    }
}
