/*
 * Hosts the InAppUpdates plugin as a Cordova app would: a web view whose sendPluginResult records
 * each message in answer, and a PluginManager built from plugin.xml. exec sends an action, drains
 * the main looper, then returns answer; updateScreenShown reports an activity the plugin started.
 */
package com.veldetra.plugin.inappupdates;

import static org.robolectric.Shadows.shadowOf;
import static playstub.ShadowAppUpdateManagerFactory.store;

import android.app.Activity;
import android.os.Looper;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

import java.io.FileReader;

// The start: Cordova's part, then a page's calls; the tests reuse this host
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    CordovaInterfaceImpl cordovaInterface = new CordovaInterfaceImpl(activity);
    PluginManager pluginManager;
    String answer;

    public HostExample() throws Exception {
        CordovaWebViewImpl webView = new CordovaWebViewImpl(
                CordovaWebViewImpl.createEngine(activity, new CordovaPreferences())) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                // Each result overwrites answer, so when several arrive exec returns only the
                // last.
                answer = result.getStrMessage();
                System.out.println(callbackId + ": " + answer);
            }
        };
        var xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(xml);
        pluginManager = new PluginManager(webView, cordovaInterface, parser.getPluginEntries());
    }

    String exec(String action, String args) {
        // Cleared first so that an action which sends no result returns null instead of the
        // previous call's answer.
        answer = null;
        pluginManager.exec("InAppUpdates", action, action, args);
        // Runs tasks posted to the main looper, so results delivered through it arrive before
        // answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    boolean updateScreenShown() {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so a second call reports false
        // unless another activity was started in between.
        boolean shown = shadowOf(activity).getNextStartedActivity() != null;
        System.out.println("update screen shown: " + shown);
        return shown;
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        exec("checkForUpdates", "[1]");
        exec("updateApp", "[1]");
        updateScreenShown();
        if (store != null) {
            store.userAcceptsUpdate();
            store.downloadStarts();
        }
        cordovaInterface.onActivityResult(0, Activity.RESULT_CANCELED, null);
        pluginManager.onResume(false);
        updateScreenShown();
        exec("updateApp", "[]");
    }
}
