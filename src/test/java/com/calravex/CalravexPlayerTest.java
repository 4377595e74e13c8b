/*
 * Checks under Robolectric how CalravexPlayer is registered with Android and how it routes runtime
 * permission requests to delegates. Each test starts from a freshly launched activity. Delegates
 * made by delegate(name) append "name granted" to the shared answers list, so a test checks the
 * order and the outcome of every callback with one comparison. AndroidHost.answerPermission
 * answers the oldest open dialog with a single result.
 */
package com.calravex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalravexPlayerTest {
    CalravexPlayer activity;
    final List<String> answers = new ArrayList<>();

    @Before
    public void launch() {
        // setup() runs the lifecycle through resume, so onCreate has already run before any test
        // body uses the activity.
        activity = Robolectric.buildActivity(CalravexPlayer.class).setup().get();
    }

    /**
     * Each call returns a new lambda object, so two delegates made with the same name are still
     * different objects.
     */
    CalravexPlayer.PermissionRequestDelegate delegate(String name) {
        return granted -> answers.add(name + " " + granted);
    }

    @Test
    public void androidStartsItAsTheGamesActivity() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(activity.getPackageName());
        PackageManager packages = activity.getPackageManager();
        assertEquals(CalravexPlayer.class.getName(), packages.resolveActivity(launcher, 0).activityInfo.name);
        assertTrue(Arrays.asList(packages.getPackageInfo(activity.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        assertSame(activity, CalravexPlayer.Instance);
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void aHeldPermissionIsAnsweredAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.addPermissionRequest(1, Manifest.permission.CAMERA, delegate("camera"));
        // Drops the reported SDK to 22, below runtime permissions, where the ungranted
        // RECORD_AUDIO is still expected to be answered true at once.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        activity.addPermissionRequest(2, Manifest.permission.RECORD_AUDIO, delegate("audio"));
        assertEquals(List.of("camera true", "audio true"), answers);
        // Neither request opened a dialog.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void theSystemsAnswerReachesTheHandlersOfItsRequestIdOnce() {
        activity.addPermissionRequest(1, Manifest.permission.CAMERA, delegate("camera"));
        // Android answers a second request with empty results while a dialog is open.
        activity.addPermissionRequest(2, Manifest.permission.RECORD_AUDIO, delegate("audio"));
        // Only the second request has been answered, with false, and the camera dialog stays open.
        assertEquals(List.of("audio false"), answers);
        AndroidHost.answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        // Reuses request id 1 after it has been answered; the earlier "camera" handler must not be
        // called again.
        activity.addPermissionRequest(1, Manifest.permission.CAMERA, delegate("camera again"));
        AndroidHost.answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("audio false", "camera true", "camera again false"), answers);
    }

    @Test
    public void aWithdrawnRequestIsAnsweredNoMore() {
        CalravexPlayer.PermissionRequestDelegate camera = delegate("camera");
        activity.addPermissionRequest(1, Manifest.permission.CAMERA, camera);
        // A new lambda is not the registered object, so nothing is withdrawn and the grant below
        // still reaches camera.
        activity.removePermissionRequest(delegate("camera"));
        AndroidHost.answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        activity.addPermissionRequest(1, Manifest.permission.CAMERA, camera);
        // Removing the registered object itself withdraws it, so the second grant reaches no
        // delegate.
        activity.removePermissionRequest(camera);
        AndroidHost.answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("camera true"), answers);
    }
}
