/*
 * Tests SpeechRecognizer against the Robolectric shadow of the platform recognizer and checks the
 * messages that its GameObject "Speech" receives. Setup installs a recognition service, launches
 * CalravexPlayer and creates the recognizer in that order. Each test drives openSession, then the
 * answer to the microphone dialog, then startRecording and then stop or close. It fires the
 * platform callbacks through the latest shadow recognizer and compares what was logged for the
 * GameObject, in order. The numeric prefixes of the messages are compared as literal text.
 */
package com.calravex;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.speech.IRecognitionService;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognizerTest {
    CalravexPlayer activity;
    SpeechRecognizer speech;

    @Before
    public void launch() {
        // The service is installed before anything asks for it;
        // withoutARecognitionServiceNoSessionOpens removes it after launch, which shows that
        // openSession checks for it itself.
        AndroidHost.addSpeechService();
        activity = Robolectric.buildActivity(CalravexPlayer.class).setup().get();
        speech = new SpeechRecognizer("Speech");
    }

    List<String> received() {
        return AndroidHost.received("Speech");
    }

    /**
     * Reads the most recently created platform recognizer, so it follows whichever one the wrapper
     * last made.
     */
    ShadowSpeechRecognizer platform() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * Runs the full precondition for recording: a session, a granted microphone and a started
     * recognizer.
     */
    void record(String language) {
        speech.openSession(language);
        AndroidHost.answerPermission(activity, PERMISSION_GRANTED);
        speech.startRecording();
    }

    @Test
    public void openingASessionAsksForTheMicrophoneOnce() {
        speech.openSession("fr-FR");
        // A second open while the first dialog is pending must not ask again, and the language
        // passed here does not start a second dialog.
        speech.openSession("de-DE");
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        AndroidHost.answerPermission(activity, PERMISSION_GRANTED);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(speech.isValid());
        // The single grant produces exactly one message.
        assertEquals(List.of("11"), received());
    }

    @Test
    public void aDeniedMicrophoneLeavesTheSessionUnableToRecord() {
        speech.openSession("fr-FR");
        AndroidHost.answerPermission(activity, PERMISSION_DENIED);
        speech.startRecording();
        // After a denial startRecording never reaches the platform, so no recognizer intent
        // exists.
        assertNull(platform().getLastRecognizerIntent());
        assertEquals(List.of("10"), received());
    }

    @Test
    public void withoutARecognitionServiceNoSessionOpens() {
        shadowOf(activity.getPackageManager())
                .removeResolveInfosForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), "com.example.speech");
        speech.openSession("fr-FR");
        assertFalse(speech.isValid());
        // A failed open asks for nothing and reports nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of(), received());
    }

    @Test
    public void recordingHandsWhatIsHeardToTheGameObject() {
        record("fr-FR");
        Intent intent = platform().getLastRecognizerIntent();
        speech.startRecording();
        // A second start while recording reuses the running request instead of starting a new one.
        assertSame(intent, platform().getLastRecognizerIntent());
        assertTrue(speech.isRecording());
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        assertEquals(1, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        assertEquals(activity.getPackageName(), intent.getStringExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE));
        assertEquals("fr-FR", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        platform().triggerOnReadyForSpeech(new Bundle());
        platform().triggerOnPartialResults(AndroidHost.results("bonjour", "le monde"));
        platform().triggerOnEndOfSpeech();
        platform().triggerOnResults(AndroidHost.results("bonjour le monde", "bonjour le mode"));
        assertFalse(speech.isRecording());
        // The partial candidates "bonjour" and "le monde" arrive joined as "bonjour le monde". Of
        // the final candidates only the first is passed on, and recording ends with the results.
        assertEquals(List.of("11", "2", "5bonjour le monde", "3", "6bonjour le monde"), received());
    }

    @Test
    public void theLanguageIsAskedForOnlyWhenGiven() {
        record("");
        // An empty language string counts as not given.
        assertFalse(platform().getLastRecognizerIntent().hasExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }

    @Test
    public void stoppingStopsThePlatformRecognizerOnce() {
        record("fr-FR");
        // Lets pending main-thread work finish before the service field is replaced, so the later
        // stop goes to the proxy.
        shadowOf(Looper.getMainLooper()).idle();
        // Stands for the device's speech service behind the platform recognizer that SDK 35 wraps.
        List<String> serviceCalls = new ArrayList<>();
        Object platformRecognizer = ReflectionHelpers.getField(ShadowSpeechRecognizer.getLatestSpeechRecognizer(), "mDelegate");
        ReflectionHelpers.setField(platformRecognizer, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IRecognitionService.class}, (proxy, method, arguments) -> {
                    // asBinder answers with a fresh Binder and is left out of the list, so only
                    // calls made to the speech service itself are recorded.
                    if (method.getName().equals("asBinder")) return new Binder();
                    serviceCalls.add(method.getName());
                    return null;
                }));
        speech.stopRecording();
        speech.stopRecording();
        // Runs the queued stop so it reaches the proxy; the second stopRecording must add no
        // further call.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(speech.isRecording());
        assertEquals(List.of("stopListening"), serviceCalls);
    }

    @Test
    public void anErrorWhileRecordingEndsTheSpeechFirst() {
        record("fr-FR");
        platform().triggerOnError(android.speech.SpeechRecognizer.ERROR_NO_MATCH);
        assertFalse(speech.isRecording());
        platform().triggerOnError(android.speech.SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        // The first error is preceded by an end-of-speech message because recording was still
        // running. The second comes after recording has ended and is reported alone, with the
        // platform's own text.
        assertEquals(List.of("11", "3", "4SpeechRecognizer error code 7",
                "4[9] Insufficient permissions, check your manifest file!"), received());
    }

    @Test
    public void closingResetsTheSessionAndIgnoresALateAnswer() {
        speech.openSession("fr-FR");
        speech.closeSession();
        AndroidHost.answerPermission(activity, PERMISSION_GRANTED);
        assertFalse(speech.isValid());
        // Closing before the dialog is answered makes the late grant change nothing.
        assertEquals(List.of(), received());

        record("fr-FR");
        speech.closeSession();
        assertFalse(speech.isRecording());
        speech.startRecording();
        assertFalse(speech.isRecording());
        // Closing while recording stops without reporting an end of speech, and startRecording
        // after close does nothing, so only the reopened session's "11" appears.
        assertEquals(List.of("11"), received());
    }
}
