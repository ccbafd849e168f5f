/*
 * Runs as a foreground service that reads reminder texts aloud with TextToSpeech, one at a time.
 * Each start command checks VoicePolicy.blocked against the preferences and the device's state,
 * then adds the text to a small queue. The first command also requests audio focus and creates the
 * engine. Once the engine is ready, a suitable offline voice is chosen and next() speaks queued
 * items until the queue is empty. finish runs only once, guarded by closed. It records the status
 * through Speech.result, releases the engine, audio focus and wake lock, and stops the service.
 */
package com.quarivex.milo;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Set;

public class SpeechService extends Service {
    /**
     * Progress callbacks are posted to this main-thread handler. As a result, queue, speaking and
     * closed are only changed on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final ArrayDeque<String> queue = new ArrayDeque<>();
    TextToSpeech tts; AudioManager audio; AudioFocusRequest focus;
    /**
     * ready becomes true once a voice is set. speaking is true while an utterance plays. sequence
     * numbers the utterance ids.
     */
    PowerManager.WakeLock wake; boolean ready, speaking, closed; int sequence;
    final Runnable timeout = () -> finish("Voice timed out; check offline speech voices");

    @Override public IBinder onBind(Intent intent){ return null; }
    @Override public void onCreate() { super.onCreate();
        NotificationManager n=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel=new NotificationChannel("milo_voice","Milo spoken reminders",NotificationManager.IMPORTANCE_LOW);
        // The channel has no sound, so the ongoing notification stays silent while speech plays.
        channel.setSound(null,null); n.createNotificationChannel(channel);
        Intent stop=new Intent(this,SpeechService.class).setAction("stop");
        Notification note=new Notification.Builder(this,"milo_voice").setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
            .setContentTitle("Milo is reading a reminder").setContentText("Tap Stop to end spoken playback").setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(PendingIntent.getActivity(this,232,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT))
            .addAction(new Notification.Action.Builder(null,"Stop",PendingIntent.getService(this,232,stop,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT)).build())
            .build();
        try{
            // From Android Q the media-playback service type is declared. If startForeground
            // fails, the service finishes before the wake lock is created.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)startForeground(232,note,ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(232,note);
        }catch(RuntimeException e){finish("Android could not start background voice"); return;}
        wake=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Milo:Speech");
        // The 65-second wake lock outlasts the 60-second timeout, so the timeout normally releases
        // it first. Each utterance restarts both; the lock is not counted, so one release ends it.
        wake.setReferenceCounted(false); wake.acquire(65000); handler.postDelayed(timeout,60000); }

    @Override public int onStartCommand(Intent intent,int flags,int startId){
        // Once finished, the instance ignores further start commands.
        if(closed)return START_NOT_STICKY;
        // A null intent, or the notification's "stop" action, ends playback at once.
        if(intent==null||"stop".equals(intent.getAction())){finish("Stopped");return START_NOT_STICKY;}
        SharedPreferences p=getSharedPreferences("voices",MODE_PRIVATE); audio=(AudioManager)getSystemService(AUDIO_SERVICE);
        NotificationManager n=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The "locked" preference defaults to true. A non-null result from VoicePolicy.blocked
        // becomes the finish status.
        String block=VoicePolicy.blocked(p.getBoolean("enabled",false),p.getBoolean("locked",true),
            ((KeyguardManager)getSystemService(KEYGUARD_SERVICE)).isKeyguardLocked(),
            audio.getRingerMode()==AudioManager.RINGER_MODE_NORMAL,
            n.getCurrentInterruptionFilter()==NotificationManager.INTERRUPTION_FILTER_ALL,
            audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        if(block!=null){finish(block);return START_NOT_STICKY;}
        String text=intent.getStringExtra("text"); if(text==null||text.trim().isEmpty()){finish("No reminder text");return START_NOT_STICKY;}
        // At most 10 texts wait in the queue, and further ones are dropped without a status. Each
        // text is cut to 800 characters, so a 1000-character reminder keeps only its first 800.
        if(queue.size()<10)queue.add(text.substring(0,Math.min(text.length(),800)));
        // The engine is created once per service instance. Later commands only call next, which
        // does nothing while a text is playing or before the engine is ready.
        if(tts==null){
            AudioAttributes attrs=new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            // Any negative focus change, meaning a loss of focus, ends playback instead of pausing
            // it.
            focus=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(attrs).setOnAudioFocusChangeListener(c->{if(c<0)finish("Speech stopped for another audio app");},handler).build();
            if(audio.requestAudioFocus(focus)!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED){finish("Audio is busy. Try the voice test again.");return START_NOT_STICKY;}
            tts=new TextToSpeech(this,status->handler.post(()->{
                if(closed)return;
                if(status!=TextToSpeech.SUCCESS){finish("Speech engine unavailable; install offline voices");return;}
                // The "gender" preference, default "male", names another preference key, and that
                // key holds the wanted voice name. Voices are tried in order: that named offline
                // voice, then the default voice if offline, then the first offline voice in the
                // device language.
                tts.setAudioAttributes(attrs); String desired=p.getString(p.getString("gender","male"),"");
                Voice best=null; Set<Voice> voices=tts.getVoices();
                if(voices!=null){for(Voice v:voices)if(v.getName().equals(desired)&&!v.isNetworkConnectionRequired())best=v;
                    if(best==null){Voice d=tts.getDefaultVoice(); if(d!=null&&!d.isNetworkConnectionRequired())best=d;}
                    if(best==null)for(Voice v:voices)if(!v.isNetworkConnectionRequired()&&v.getLocale().getLanguage().equals(Locale.getDefault().getLanguage())){best=v;break;}}
                if(best==null){finish("Install an offline speech voice in Android settings");return;}
                if(tts.setVoice(best)!=TextToSpeech.SUCCESS){finish("Selected voice could not load");return;}
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener(){
                    public void onStart(String id){Speech.result(SpeechService.this,"Speaking");}
                    // Completion is posted to the handler, so speaking is cleared and the next
                    // text starts on the main thread.
                    public void onDone(String id){handler.post(()->{speaking=false;next();});}
                    public void onError(String id){handler.post(()->finish("Speech engine could not play this voice"));}});
                ready=true; next();        }));
        }else next();
        return START_NOT_STICKY;
    }
    void next(){ if(closed||!ready||speaking)return; if(queue.isEmpty()){finish("Speech playback completed");return;}
        // Each utterance restarts the 60-second timeout and the wake lock. Only one utterance is
        // in flight at a time, because speaking gates next. Ids run milo-1, milo-2 and so on.
        speaking=true; handler.removeCallbacks(timeout); handler.postDelayed(timeout,60000); wake.acquire(65000); int code=tts.speak(queue.remove(),TextToSpeech.QUEUE_ADD,new Bundle(),"milo-"+(++sequence));
        if(code==TextToSpeech.ERROR)finish("Speech engine rejected playback"); }
    void finish(String status){ if(closed)return; closed=true; Speech.result(this,status); cleanup(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }
    /**
     * Removing all callbacks also drops the pending timeout and any posted progress handling, so
     * nothing runs after cleanup.
     */
    void cleanup(){ handler.removeCallbacksAndMessages(null); queue.clear();
        if(tts!=null){tts.stop();tts.shutdown();tts=null;} if(audio!=null&&focus!=null){audio.abandonAudioFocusRequest(focus);focus=null;}
        // isHeld is checked because the timed wake lock may already have run out.
        if(wake!=null&&wake.isHeld())wake.release(); }
    /**
     * closed is also set here, so an engine init callback that arrives late returns at once.
     */
    @Override public void onDestroy(){ closed=true; cleanup(); super.onDestroy(); }
}
