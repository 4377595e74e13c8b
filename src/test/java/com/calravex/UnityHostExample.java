/*
 * Plays the Unity engine's part, under Robolectric as the Android host: the engine launches
 * CalravexPlayer, a game script opens a speech session and records, and the device hears words.
 * Every message that the GameObject receives is printed. Run it with
 * mvn -q test -Dtest=UnityHostExample [-Dlanguage=fr-FR] [-Dheard="bonjour le monde"]
 */
package com.calravex;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        String language = System.getProperty("language");
        String heard = System.getProperty("heard", "hello world");
        ShadowLog.stream = System.out;

        AndroidHost.addSpeechService();
        CalravexPlayer activity = Robolectric.buildActivity(CalravexPlayer.class).setup().get();

        SpeechRecognizer speech = new SpeechRecognizer("SpeechListener");
        speech.openSession(language);
        AndroidHost.answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        speech.startRecording();

        ShadowSpeechRecognizer device = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        String asked = device.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
        System.out.println("The recognizer was asked for the language: " + (asked == null ? "the device's own" : asked));
        Bundle words = AndroidHost.results(heard);
        device.triggerOnReadyForSpeech(new Bundle());
        device.triggerOnPartialResults(words);
        device.triggerOnEndOfSpeech();
        device.triggerOnResults(words);

        speech.stopRecording();
        speech.closeSession();
    }
}
