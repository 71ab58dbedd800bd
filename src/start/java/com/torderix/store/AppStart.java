/*
 * Drives the whole app under Robolectric from its launcher entry and prints what a user would see.
 * The single test starts the order service on a copied data file and launches SplashActivity. It
 * then loops: each round sleeps briefly in real time so background replies can land, advances the
 * main looper by one second of app time, and prints any new toast, dialog, WebView page or
 * evaluated script. When the current activity starts another one by component, that one is built
 * and followed instead. The run ends after sixty rounds in a row without change, and then
 * MainActivity's static timer is cancelled.
 */
package com.torderix.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import example.storeservice.StoreService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, under Robolectric, against the stand-in order service with the
 * data of stubs/store-service/stores.properties: launches SplashActivity, starts each activity
 * that the app starts, lets the app's own delays run, prints what each screen shows, and ends
 * once nothing has changed for a minute of the app's time.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The service works on a copy in target, so changes it makes to its data never reach the
        // file under stubs, and each run starts from the same data.
        Path data = Paths.get("target/stores.properties");
        Files.copy(Paths.get("stubs/store-service/stores.properties"), data, StandardCopyOption.REPLACE_EXISTING);
        StoreService.start(data);
        // The device's media player knows the notification sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Activity activity = controller.get();
        System.out.println("== " + activity.getClass().getSimpleName());
        int toasts = 0;
        int dialogs = 0;
        String page = null;
        String script = null;
        // quiet counts rounds with nothing new, and every change resets it to 0, so the loop only
        // ends after 60 unchanged seconds of app time.
        for (int quiet = 0; quiet < 60; quiet++) {
            // This gives worker threads real time to deliver the service's answers before the
            // looper runs what they posted.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Only the newest toast text is printed, so when two toasts appear in one round the
            // first is not shown.
            if (toasts < ShadowToast.shownToastCount()) {
                toasts = ShadowToast.shownToastCount();
                print("toast", ShadowToast.getTextOfLatestToast());
                quiet = 0;
            }
            // dialogs is the index of the next unprinted dialog, so each dialog shown since the
            // last round is printed once, in order, and each one is taken as an AlertDialog.
            for (; dialogs < ShadowDialog.getShownDialogs().size(); dialogs++) {
                AlertDialog alert = (AlertDialog) ShadowDialog.getShownDialogs().get(dialogs);
                print("dialog", shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
                quiet = 0;
            }
            WebView web = find(activity.getWindow().getDecorView());
            if (web != null && !String.valueOf(shadowOf(web).getLastLoadedUrl()).equals(page)) {
                print("page", page = shadowOf(web).getLastLoadedUrl());
                quiet = 0;
            }
            if (web != null && shadowOf(web).getLastEvaluatedJavascript() != null && !shadowOf(web).getLastEvaluatedJavascript().equals(script)) {
                print("script", script = shadowOf(web).getLastEvaluatedJavascript());
                quiet = 0;
            }
            // Taking the intent consumes it. Intents with no component, such as links handed to
            // other apps, are not followed.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                ActivityController<? extends Activity> left = controller;
                controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                activity = controller.get();
                // As Android does, the screen left behind is destroyed once the next one runs.
                if (left.get().isFinishing()) {
                    left.pause().stop().destroy();
                }
                System.out.println("== " + activity.getClass().getSimpleName());
                // These are cleared so the new screen's first page and script are printed even if
                // they match the last screen's.
                page = null;
                script = null;
                quiet = 0;
            }
        }
        // The timer lives in a static field of MainActivity, and leaving the loop does not stop
        // it.
        if (MainActivity.timer != null) {
            MainActivity.timer.cancel();
        }
    }

    private static void print(String what, String text) {
        System.out.println("   " + what + ": " + text);
    }

    /**
     * Searches the view tree depth-first and returns the first WebView in child order, or null
     * when there is none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView web = find(((ViewGroup) view).getChildAt(i));
                if (web != null) {
                    return web;
                }
            }
        }
        return null;
    }
}
