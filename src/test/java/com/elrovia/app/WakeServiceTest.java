/*
 * Robolectric tests that run WakeService through a ServiceController, with shadow speech
 * recognizers and TTS standing in for the device. Each test registers a recognition service so
 * recognition counts as available, starts the service and idles 600 ms so listening begins, then
 * feeds results, partial results or errors and checks what is spoken, whether the latest
 * recognizer was replaced, and which activity or self-stop follows. Timing rules are pinned by
 * idling exact amounts, such as a restart exactly 900 ms after a network error and a stop between
 * 1700 and 1800 ms after the stop phrase. Chat tests run ChatServer on port 443 and mix a real
 * thread sleep with looper idling.
 */
package com.elrovia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.sun.net.httpserver.HttpServer;

import example.jonas.ChatServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class WakeServiceTest {

    private Application app;
    /**
     * Kept so a test can destroy the service and check what it released.
     */
    private ServiceController<WakeService> controller;
    /**
     * Stopped in tearDown so port 443 is free for the next chat test.
     */
    private HttpServer chat;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A resolvable RecognitionService entry is what makes speech recognition count as
        // available; the package name "speech" is the key the unavailability test removes it by.
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "speech";
        info.serviceInfo.name = "speech.Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), info);
    }

    @After
    public void tearDown() {
        if (chat != null) chat.stop(0);
    }

    private WakeService start() {
        controller = Robolectric.buildService(WakeService.class).create().startCommand(0, 1);
        // The first listening session starts after a delay, so the service is idled 600 ms before
        // tests inspect the recognizer.
        idle(600);
        return controller.get();
    }

    private void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private ShadowSpeechRecognizer recognizer() {
        // Each restart of listening creates a new recognizer, so tests compare these instances by
        // identity to detect restarts.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle results(String... texts) {
        Bundle b = new Bundle();
        // Results travel as a string list under RESULTS_RECOGNITION; several strings stand for
        // alternative transcriptions.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return b;
    }

    private ShadowTextToSpeech ttsReady() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow does not initialise on its own; until onInit runs with SUCCESS the service
        // has no voice to speak with.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /** Ends the current utterance as TTS would, which restarts listening 350 ms later. */
    private void finishSpeaking(ShadowTextToSpeech tts) {
        tts.getUtteranceProgressListener().onDone("jonas");
        idle(350);
    }

    @Test
    public void startRunsForegroundAndListens() {
        WakeService service = start();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The service runs in the foreground under notification id 7, with a stop action and a
        // content intent back to MainActivity.
        assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("jonas", n.getChannelId());
        assertEquals("Stop Jonas", n.actions[0].title.toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(WakeService.ACTION_STOP, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        assertTrue(app.getSharedPreferences("jonas", Context.MODE_PRIVATE).getBoolean("enabled", false));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("Jonas:Wake", shadowOf(lock).getTag());

        // Each listening session asks for US English, partial results and up to 5 alternatives.
        Intent listen = recognizer().getLastRecognizerIntent();
        assertEquals("en-US", listen.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(listen.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        assertEquals(5, listen.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));

        SpeechRecognizer current = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Destroying the service must undo everything start set up: clear the flag, destroy the
        // recognizer, shut TTS down and release the wake lock.
        controller.destroy();
        assertFalse(app.getSharedPreferences("jonas", Context.MODE_PRIVATE).getBoolean("enabled", true));
        assertTrue(shadowOf(current).isDestroyed());
        assertTrue(tts.isShutdown());
        assertFalse(lock.isHeld());
    }

    @Test
    public void pollsWhileRecognitionUnavailable() {
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(RecognitionService.SERVICE_INTERFACE), "speech");
        start();
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Re-registering the recognition service mid-test and idling 5 s shows the service keeps
        // checking and creates a recognizer once recognition becomes available.
        setUp();
        idle(5000);
        assertNotNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void notificationStopEndsService() {
        WakeService service = start();
        Intent stop = new Intent(app, WakeService.class).setAction(WakeService.ACTION_STOP);
        // The stop action returns START_NOT_STICKY and stops the service itself.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(stop, 0, 2));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bareWakeWordAnswersThenTakesNextFinalResultAsCommand() {
        start();
        ShadowTextToSpeech tts = ttsReady();
        // A partial result holding only the wake word is enough for a short spoken
        // acknowledgement.
        recognizer().triggerOnPartialResults(results("hey jonah"));
        assertEquals("Yes Alex", tts.getLastSpokenText());
        finishSpeaking(tts);
        // Partial results are ignored while a command is awaited.
        recognizer().triggerOnPartialResults(results("turn off"));
        // After the acknowledgement, the next final result is treated as the command and answered
        // with the time.
        recognizer().triggerOnResults(results("what time is it"));
        assertTrue(tts.getLastSpokenText().startsWith("Yes Alex. It is "));
    }

    @Test
    public void wakeWordMatchesOnlyAsWholeWord() {
        start();
        ShadowTextToSpeech tts = ttsReady();
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // A word that only contains the wake word does not count, so nothing is spoken and
        // listening restarts within 250 ms.
        recognizer().triggerOnResults(results("jonasson what time is it"));
        assertNull(tts.getLastSpokenText());
        idle(250);
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        // Every alternative is checked, not only the first; here the second one carries the wake
        // word.
        recognizer().triggerOnResults(results("nothing here", "Jones, what time is it"));
        assertTrue(tts.getLastSpokenText().startsWith("Yes Alex. It is "));
    }

    @Test
    public void stopPhraseWinsAndStopsService() {
        WakeService service = start();
        ShadowTextToSpeech tts = ttsReady();
        // The utterance has both the stop phrase and a time question; only the stop reply is
        // spoken.
        recognizer().triggerOnResults(results("Jonas turn off and tell me what time it is"));
        assertEquals("Yes Alex. Jonas off.", tts.getLastSpokenText());
        // The service stops itself later than 1700 ms and no later than 1800 ms after the stop
        // phrase.
        idle(1700);
        assertFalse(shadowOf(service).isStoppedBySelf());
        idle(100);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void recognizerErrorsRestartListening() {
        start();
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle(250);
        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotSame(first, second);

        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        // After a network error the restart waits exactly 900 ms: at 899 ms the recognizer is
        // unchanged, and 1 ms more replaces it.
        idle(899);
        assertSame(second, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        idle(1);
        assertNotSame(second, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void voiceSetupPicksBritishMaleVoice() {
        Voice female = new Voice("en-gb-female", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null);
        // Both voices are UK English and differ only by name; the test expects the second one
        // chosen and the language set to Locale.UK.
        Voice male = new Voice("en-gb-x-gbd-local", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null);
        ShadowTextToSpeech.addVoice(female);
        ShadowTextToSpeech.addVoice(male);
        start();
        ShadowTextToSpeech tts = ttsReady();
        assertEquals(Locale.UK, tts.getCurrentLanguage());
        assertEquals(male, tts.getCurrentVoice());

    }

    @Test
    public void withoutVoiceNothingIsSpokenAndListeningResumes() {
        start();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // A failed TTS init leaves nothing to speak with; a wake-word result is then silent, and
        // listening restarts within 800 ms.
        tts.getOnInitListener().onInit(TextToSpeech.ERROR);
        SpeechRecognizer before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        recognizer().triggerOnResults(results("jonas"));
        assertNull(tts.getLastSpokenText());
        idle(800);
        assertNotSame(before, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** Waits for the chat request's thread, then runs the handler it posts 1.5 s later. */
    private void awaitAnswer() throws Exception {
        // The chat request runs on a real thread that looper idling cannot advance, so the test
        // sleeps first and only then idles for the handler that thread posted.
        Thread.sleep(2500);
        idle(1500);
    }

    @Test
    public void chatOpenActionOpensItsUrl() throws Exception {
        // Started before the service so the chat request has a server to reach.
        chat = ChatServer.start(443);
        start();
        ShadowTextToSpeech tts = ttsReady();
        // The acknowledgement is spoken at once; the open action then launches a view intent for
        // the URL in the server's answer.
        recognizer().triggerOnResults(results("Jonas, open ChatterBoxx"));
        assertEquals("Yes Alex", tts.getLastSpokenText());
        awaitAnswer();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://jonas.example/open/ChatterBoxx", open.getDataString());
    }

    @Test
    public void chatReplyIsSpokenCleanedAndCut() throws Exception {
        chat = ChatServer.start(443);
        start();
        ShadowTextToSpeech tts = ttsReady();
        // Asterisks, an emoji, repeated spaces and 60 repeats make the reply need both cleaning
        // and cutting.
        String command = "write **a    post** 🚀 " + "about roofing ".repeat(60);
        recognizer().triggerOnResults(results("Jonas " + command));
        awaitAnswer();
        // Every character outside letters, digits, space and . , ! ? ' : ; - becomes a space, runs
        // of whitespace collapse to one, and the trimmed text is cut to 650 characters before the
        // suffix; "**a    post** 🚀" thus becomes "a post".
        String expected = ("You said: " + command).replaceAll("[^\\p{L}\\p{N} .,!?':;-]", " ")
                .replaceAll("\\s+", " ").trim().substring(0, 650) + "... Full answer is in Jonas.";
        assertTrue(expected.startsWith("You said: write a post about roofing"));
        assertEquals(expected, tts.getLastSpokenText());
    }

    @Test
    public void chatFailureOpensSearchAndListensAgain() throws Exception {
        start();
        ShadowTextToSpeech tts = ttsReady();
        // No server is running, so the request fails and the command opens the site's search with
        // it percent-encoded as the query.
        recognizer().triggerOnResults(results("Jonas write a roofing post"));
        // Speaking ends first, so listening resumes before the failure arrives.
        finishSpeaking(tts);
        awaitAnswer();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals("https://jonas.example/?q=write%20a%20roofing%20post", back.getDataString());
        SpeechRecognizer before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Over the next 4 s the recognizer in use is neither replaced nor destroyed, so the
        // failure path does not disturb the listening already running.
        idle(4000);
        assertSame(before, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertFalse(shadowOf(before).isDestroyed());
    }
}
