/*
 * Runs a foreground service that loops speech recognition, waiting for a wake word followed by a
 * command, either in the same utterance or in the next one. The recognizer and TextToSpeech take
 * turns on the main thread: speak destroys the recognizer, and the utterance listener restarts
 * listening when speech ends. Recognizer errors and non-matching results also reschedule
 * startListening through mainHandler. Stop and time requests are answered locally. Other commands
 * are POSTed as JSON to a remote chat endpoint on a background thread, and the reply is spoken or
 * its open action launches a URL. The running flag gates every restart, and the shared "enabled"
 * preference records on/off for MainActivity and BootReceiver.
 */
package com.elrovia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class WakeService extends Service implements TextToSpeech.OnInitListener {

    private static final int NOTIF_ID = 7;
    /**
     * Sent by the notification's Stop action back to this service; onStartCommand checks for it
     * before anything else.
     */
    public static final String ACTION_STOP = "com.elrovia.app.STOP";

    private SpeechRecognizer recognizer;
    private TextToSpeech textToSpeech;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wakeLock;
    private AudioManager audioManager;

    /**
     * Gates every scheduled restart of listening; only onDestroy clears it.
     */
    private boolean running = false;
    /**
     * Set after a bare wake word, so the next final result is taken as the command; partial
     * results are ignored while it is set.
     */
    private boolean awaitingCommand = false;
    private boolean ttsReady = false;
    /**
     * True from speak() until the utterance finishes or fails; startListening and recognizer
     * errors do nothing while it is set.
     */
    private boolean speaking = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Jonas:Wake");
        // Not reference counted, so the single release in onDestroy frees it however many times
        // onStartCommand acquired it.
        wakeLock.setReferenceCounted(false);

        // Initialization is asynchronous: onInit sets ttsReady, and until then speak only resumes
        // listening.
        textToSpeech = new TextToSpeech(this, this);

        // Channel id "jonas" must match the id given to Notification.Builder; IMPORTANCE_LOW shows
        // the ongoing notification without sound.
        NotificationChannel channel = new NotificationChannel(
                "jonas",
                "Jonas listening",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Jonas is listening for his name");

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system delivers when it recreates a sticky service, and it is
        // treated as a normal start.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Must follow promptly after startForegroundService, which both MainActivity and
        // BootReceiver use to start this service.
        startForeground(NOTIF_ID, buildNotification());

        getSharedPreferences("jonas", MODE_PRIVATE)
                .edit()
                .putBoolean("enabled", true)
                .apply();

        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        running = true;
        // Repeated start commands each post another startListening, which is harmless because
        // startListening destroys any existing recognizer first.
        mainHandler.postDelayed(this::startListening, 600);

        return START_STICKY;
    }

    private Notification buildNotification() {
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        PendingIntent open = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Intent stopIntent = new Intent(this, WakeService.class);
        stopIntent.setAction(ACTION_STOP);

        PendingIntent stop = PendingIntent.getService(
                this,
                1,
                stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new Notification.Builder(this, "jonas")
                .setContentTitle("Jonas is listening")
                .setContentText("Say “Jonas” — tap Stop to turn off")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_pause, "Stop Jonas", stop)
                .build();
    }

    @Override
    public void onInit(int status) {
        // On failure ttsReady stays false, so speak never talks and just resumes listening after
        // 800 ms.
        if (status != TextToSpeech.SUCCESS) return;

        ttsReady = true;
        textToSpeech.setLanguage(Locale.UK);
        textToSpeech.setSpeechRate(0.93f);
        textToSpeech.setPitch(0.92f);

        // Pick the best-scoring voice: English, British, and male-sounding names rank highest
        Voice best = null;
        // Starting at -1 lets even a zero-scoring voice win. Ties keep the earlier voice because
        // the test is strictly greater. Example: an en-GB voice with a male marker scores 2+6+5 =
        // 13, and one with a female marker scores 2+6-8 = 0.
        int bestScore = -1;

        for (Voice v : textToSpeech.getVoices()) {
            String n = v.getName().toLowerCase();
            int score = 0;

            if (v.getLocale().getLanguage().equals("en")) score += 2;
            if (v.getLocale().getCountry().equals("GB")) score += 6;

            if (n.contains("male") || n.contains("daniel") || n.contains("george")
                    || n.contains("ryan") || n.contains("thomas") || n.contains("arthur")
                    || n.contains("oliver") || n.contains("-g-") || n.contains("gbb")
                    || n.contains("gbd")) {
                score += 5;
            }

            if (n.contains("female") || n.contains("kate") || n.contains("serena")
                    || n.contains("hazel") || n.contains("libby") || n.contains("sonia")) {
                score -= 8;
            }

            if (score > bestScore) {
                bestScore = score;
                best = v;
            }
        }

        if (best != null) textToSpeech.setVoice(best);

        // These callbacks run off the main thread, so restarts are posted to mainHandler. The
        // service restarts listening 350 ms after a finished utterance and 500 ms after a failed
        // one.
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
                speaking = true;
            }

            @Override
            public void onDone(String id) {
                speaking = false;
                if (running) {
                    mainHandler.postDelayed(WakeService.this::startListening, 350);
                }
            }

            @Override
            public void onError(String id) {
                speaking = false;
                if (running) {
                    mainHandler.postDelayed(WakeService.this::startListening, 500);
                }
            }
        });
    }

    /**
     * Destroys the recognizer first so the microphone is not capturing while TTS plays; onDone
     * restarts it. QUEUE_FLUSH cuts off any utterance still playing.
     */
    private void speak(String text) {
        destroyRecognizer();

        if (!ttsReady) {
            // Without TTS the text is dropped. awaitingCommand stays as set, so after a bare wake
            // word the next result is still taken as the command.
            mainHandler.postDelayed(this::startListening, 800);
            return;
        }

        // Set here rather than waiting for onStart, so an error callback or pending restart
        // arriving in between does nothing.
        speaking = true;
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "jonas");
    }

    /**
     * Does nothing without a recognizer, and swallows cancel or destroy failures so the reference
     * is always cleared.
     */
    private void destroyRecognizer() {
        if (recognizer == null) return;

        try {
            recognizer.cancel();
            recognizer.destroy();
        } catch (Exception ignored) {}

        recognizer = null;
    }

    private void startListening() {
        // A restart posted earlier becomes a no-op once the service stops or speech starts.
        if (!running || speaking) return;

        destroyRecognizer();

        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            // No recognition service is available, so it polls again every 5 s.
            mainHandler.postDelayed(this::startListening, 5000);
            return;
        }

        recognizer = SpeechRecognizer.createSpeechRecognizer(this);

        recognizer.setRecognitionListener(new RecognitionListener() {
            public void onReadyForSpeech(Bundle b) {}
            public void onBeginningOfSpeech() {}
            public void onRmsChanged(float rms) {}
            public void onBufferReceived(byte[] buffer) {}
            public void onEndOfSpeech() {}

            public void onError(int error) {
                if (!running || speaking) return;

                // No match: retry quickly
                mainHandler.postDelayed(WakeService.this::startListening,
                        error == SpeechRecognizer.ERROR_NO_MATCH ? 250 : 900);
            }

            // Final results go to handle, which decides whether to restart listening.
            public void onResults(Bundle b) {
                handle(b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
            }

            public void onPartialResults(Bundle b) {
                ArrayList<String> m = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                // Partial results serve only wake detection; once a command is awaited, only the
                // final result counts.
                if (awaitingCommand || m == null) return;

                for (String s : m) {
                    if (isWake(s)) {
                        // Acting on a partial result fires before the utterance ends. Every onWake
                        // path calls speak, which destroys this recognizer, so no final result
                        // follows.
                        onWake(extractAfterWake(s));
                        break;
                    }
                }
            }

            public void onEvent(int t, Bundle b) {}
        });

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Recognition uses US English while TTS speaks UK English.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Up to five alternatives let handle look for the wake word in any of them.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1200L);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 900L);

        try {
            recognizer.startListening(intent);
        } catch (Exception e) {
            // If starting fails, it retries after 1.5 s.
            mainHandler.postDelayed(this::startListening, 1500);
        }
    }

    /**
     * Lower-cases the text, turns every non-letter into a space and pads both ends, so a wake word
     * matches next to punctuation but not inside longer words. Example: "Jonas, open it" becomes "
     * jonas  open it " and matches; "jonasson" does not.
     */
    private boolean isWake(String t) {
        if (t == null) return false;

        String x = " " + t.toLowerCase().replaceAll("[^a-z ]", " ") + " ";

        return x.contains(" jonas ")
                || x.contains(" jonah ")
                || x.contains(" jonus ")
                || x.contains(" jones ");
    }

    /**
     * Unlike isWake, this matches by plain substring in list order. Example: "Jonas, what time is
     * it" gives ", what time is it" after trim, then "what time is it" once the leading comma is
     * stripped.
     */
    private String extractAfterWake(String t) {
        String lower = t.toLowerCase();
        String[] wakes = {"jonas", "jonah", "jonus", "jones"};

        for (String w : wakes) {
            int i = lower.indexOf(w);

            if (i >= 0) {
                String rest = t.substring(i + w.length()).trim();
                rest = rest.replaceAll("^[,.:!? ]+", "");
                // Two characters or fewer left means the next variant is tried; if none qualifies,
                // the result is an empty string.
                if (rest.length() > 2) {
                    return rest;
                }
            }
        }

        return "";
    }

    /**
     * When a command is awaited, the top alternative is that command. Otherwise every alternative
     * is scanned for the wake word, and listening restarts if none matches.
     */
    private void handle(ArrayList<String> m) {
        if (m == null || m.isEmpty()) {
            if (running) mainHandler.postDelayed(this::startListening, 300);
            return;
        }

        String text = m.get(0);

        if (awaitingCommand) {
            // Cleared before running, so a failed or unknown command does not leave the service
            // waiting.
            awaitingCommand = false;
            runCommand(text);
            return;
        }

        for (String s : m) {
            if (isWake(s)) {
                onWake(extractAfterWake(s));
                return;
            }
        }

        if (running) mainHandler.postDelayed(this::startListening, 250);
    }

    /**
     * Commands of three or more characters run directly; anything shorter gets an acknowledgment,
     * and the service waits for the next utterance.
     */
    private void onWake(String cmd) {
        if (cmd != null && cmd.length() > 2) {
            runCommand(cmd);
        } else {
            awaitingCommand = true;
            speak("Yes Alex");
        }
    }

    /**
     * Phrases are matched as substrings of the lower-cased text and checked in order, so a command
     * with a stop phrase stops the service even if it also asks the time.
     */
    private void runCommand(String cmd) {
        String c = cmd.toLowerCase();

        if (c.contains("stop listening") || c.contains("go to sleep") || c.contains("turn off")) {
            speak("Yes Alex. Jonas off.");
            // The delay lets the farewell play before stopSelf leads to onDestroy and TTS
            // shutdown.
            mainHandler.postDelayed(this::stopSelf, 1800);
            return;
        }

        if (c.contains("what time")) {
            String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
            speak("Yes Alex. It is " + time);
            return;
        }

        // When this acknowledgment ends, onDone restarts listening while the request is still in
        // flight.
        speak("Yes Alex");

        // Network I/O runs on a new thread, and the results are handed back to the main thread
        // through mainHandler.
        new Thread(() -> {
            String url = null;
            String reply = null;
            HttpURLConnection con = null;

            try {
                URL u = new URL("https://jonas.example/api/chat");
                con = (HttpURLConnection) u.openConnection();

                con.setRequestMethod("POST");
                con.setConnectTimeout(8000);
                con.setReadTimeout(20000);
                con.setRequestProperty("Content-Type", "application/json");
                con.setDoOutput(true);

                // JSONObject.quote escapes the spoken text into a JSON string, quotes included.
                String body = "{\"message\":" + JSONObject.quote(cmd) + "}";
                OutputStream out = con.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();

                // An HTTP status of 400 or above makes getInputStream throw, which leaves url and
                // reply null.
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(con.getInputStream(), "UTF-8")
                );

                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();

                JSONObject js = new JSONObject(sb.toString());
                reply = js.optString("reply", "");

                JSONObject action = js.optJSONObject("action");

                // An open action with a URL takes priority over the reply in the handler below.
                if (action != null && "open".equals(action.optString("type"))) {
                    url = action.optString("url");
                }
            } catch (Exception e) {
                // Handled below with fallback
            } finally {
                if (con != null) con.disconnect();
            }

            // Copied into effectively final locals so the lambda can capture them.
            String openUrl = url;
            String speech = reply;

            // After 1.5 s the acknowledgment has had time to play; a spoken reply would cut it off
            // via QUEUE_FLUSH.
            mainHandler.postDelayed(() -> {
                if (openUrl != null && openUrl.length() > 0) {
                    try {
                        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
                        // NEW_TASK is required to start an activity from a service context.
                        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(open);
                    } catch (Exception ignored) {}
                } else if (speech != null && speech.length() > 0) {
                    // Every character other than a letter, digit, space or basic punctuation
                    // becomes a space, then whitespace collapses. Example: "**Hi** there" plus an
                    // emoji becomes "Hi there".
                    String cleanSpeech = speech
                            .replaceAll("[^\\p{L}\\p{N} .,!?':;-]", " ")
                            .replaceAll("\\s+", " ")
                            .trim();

                    // Example: a 900-character reply is cut to its first 650 characters, and a
                    // spoken note is appended.
                    if (cleanSpeech.length() > 650) {
                        cleanSpeech = cleanSpeech.substring(0, 650) + "... Full answer is in Jonas.";
                    }

                    speak(cleanSpeech);
                } else {
                    try {
                        Intent back = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://jonas.example/?q=" + Uri.encode(cmd))
                        );

                        back.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(back);
                    } catch (Exception ignored) {}

                    // The acknowledgment's onDone has already restarted listening; only when no
                    // recognizer is running is it rescheduled here after 4 s.
                    if (running && recognizer == null) {
                        mainHandler.postDelayed(this::startListening, 4000);
                    }
                }
            }, 1500);
        }).start();
    }

    @Override
    public void onDestroy() {
        // Cleared first, so any pending startListening or utterance callback does nothing.
        running = false;

        // With the flag false, BootReceiver skips restarting the service and MainActivity shows it
        // as off.
        getSharedPreferences("jonas", MODE_PRIVATE)
                .edit()
                .putBoolean("enabled", false)
                .apply();

        destroyRecognizer();

        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        super.onDestroy();
    }
}
