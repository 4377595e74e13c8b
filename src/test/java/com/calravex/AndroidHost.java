/*
 * The Android host's part in the tests and the example: the device's speech service, the system's
 * answer to the permission dialog, and what the Unity stand-in delivered to a GameObject.
 */
package com.calravex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

final class AndroidHost {
    /** Installs a speech recognition service, so that recognition is available. */
    static void addSpeechService() {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.example.speech";
        info.serviceInfo.name = "com.example.speech.Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), info);
    }

    /** Answers the oldest permission dialog that the activity opened, as the system does. */
    static void answerPermission(Activity activity, int result) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        shadow.receiveResult(request, Activity.RESULT_OK, answer);
    }

    /** What the recognizer hands to its listener: the candidates that it heard, best first. */
    static Bundle results(String... candidates) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(candidates)));
        return bundle;
    }

    /** The messages that the GameObject's onSBSpeechEvent received, in order; others in full. */
    static List<String> received(String gameObject) {
        String prefix = gameObject + ".onSBSpeechEvent: ";
        return ShadowLog.getLogsForTag("UnitySendMessage").stream()
                .map(item -> item.msg.startsWith(prefix) ? item.msg.substring(prefix.length()) : item.msg)
                .toList();
    }
}
