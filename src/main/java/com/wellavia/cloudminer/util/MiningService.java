/*
 * Each start posts a self-reposting Runnable on the main-thread handler. Each run of that Runnable
 * reads the satoshi node once and writes back the read value plus the increment. The extras DELAY
 * and INCREMENT default to 15000 and 1, and UID picks the node. A later start cancels the previous
 * chain before posting its own, and onDestroy cancels the pending run. The first tick comes one
 * delay after the start, not at once.
 */
package com.wellavia.cloudminer.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.wellavia.cloudminer.R;

/**
 * Foreground service that adds INCREMENT to mining/<UID>/satoshi every DELAY milliseconds.
 */
public class MiningService extends Service {
    /**
     * The handler is bound to the main looper, so ticks run on the main thread and are queued in
     * order with other UI work.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This holds the current chain's Runnable, so both removeCallbacks calls can find it; it is
     * null before the first start.
     */
    Runnable tick;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android O, so the channel is created there alone;
        // on older versions the builder ignores the id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("mining", "Mining", NotificationManager.IMPORTANCE_LOW));
        }
        // A service started in the foreground must call startForeground soon after starting, or
        // the system stops the app.
        startForeground(1, new NotificationCompat.Builder(this, "mining")
                .setSmallIcon(R.drawable.on).setContentTitle("Mining").build());

        final int delay = intent.getIntExtra("DELAY", 15000);
        final int increment = intent.getIntExtra("INCREMENT", 1);
        final DatabaseReference satoshiRef = FirebaseDatabase.getInstance().getReference("mining")
                .child(intent.getStringExtra("UID")).child("satoshi");

        // A new start replaces the ticks of the last one.
        handler.removeCallbacks(tick);
        // A new Runnable is built on every start, so it captures that start's delay, increment and
        // reference.
        tick = new Runnable() {
            @Override
            public void run() {
                satoshiRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // A missing node counts as 0.
                        long satoshi = dataSnapshot.exists() ? (Long) dataSnapshot.getValue() : 0;
                        // The new total is based on the value read in this callback. For example,
                        // 150000 with an increment of 3 becomes 150003.
                        satoshiRef.setValue(satoshi + increment);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
                // Reposting from inside run keeps the chain going, and each delay is counted from
                // when this tick ran.
                handler.postDelayed(this, delay);
            }
        };
        handler.postDelayed(tick, delay);
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it. So onStartCommand only sees intents that were actually sent, which matters
        // because the extras are read without a check.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removing the pending tick stops further reads and writes once the service is gone.
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
