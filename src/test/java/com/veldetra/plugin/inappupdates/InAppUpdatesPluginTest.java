/*
 * Checks the plugin's answers and flows, using a fresh HostExample for each case. call sets
 * store.versionCode so the shadow factory fakes a Play store offering that version code, makes the
 * host's first call, and then clears the property so later hosts use the library's factory again.
 */
package com.veldetra.plugin.inappupdates;

import static org.junit.Assert.*;
import static playstub.ShadowAppUpdateManagerFactory.store;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppUpdatesPluginTest {

    private static final String NONE = "Couldn't find an available update!";

    // A page's first call, with Play offering this version code
    private HostExample call(String versionCode, String action) throws Exception {
        System.setProperty("store.versionCode", versionCode);
        HostExample host = new HostExample();
        host.exec(action, "[1]");
        System.clearProperty("store.versionCode");
        return host;
    }

    @Test
    public void cordovaAnswersUnknownActionsAndMissingArguments() throws Exception {
        HostExample host = new HostExample();
        // These are Cordova's status messages for an action the plugin rejects and for a
        // JSONException, which the empty argument array triggers.
        assertEquals("Invalid action", host.exec("cancelUpdate", "[1]"));
        assertEquals("JSON error", host.exec("updateApp", "[]"));
    }

    @Test
    public void checkForUpdatesAnswersOnItsFirstCall() throws Exception {
        // Without the property the library's own factory is used, and this test expects it to
        // report no update.
        assertEquals(NONE, new HostExample().exec("checkForUpdates", "[1]"));
        assertEquals("OK", call("5", "checkForUpdates").answer);
        assertEquals(NONE, call("0", "checkForUpdates").answer);
    }

    @Test
    public void updateAppStartsPlaysFlowOnItsFirstCall() throws Exception {
        HostExample host = call("5", "updateApp");
        assertEquals("OK", host.answer);
        assertTrue(host.updateScreenShown());
        assertEquals(NONE, call("0", "checkForUpdates").exec("updateApp", "[1]"));
    }

    @Test
    public void logsOnlyAFailedUpdateFlow() throws Exception {
        call("5", "updateApp").cordovaInterface.onActivityResult(0, Activity.RESULT_OK, null);
        assertTrue(ShadowLog.getLogsForTag("AppUpdate").isEmpty());
        // RESULT_CANCELED is 0, which gives the logged code; the empty check runs first because
        // ShadowLog keeps every entry for the whole test.
        call("5", "updateApp").cordovaInterface.onActivityResult(0, Activity.RESULT_CANCELED, null);
        assertEquals("Update flow failed! Result code: 0", ShadowLog.getLogsForTag("AppUpdate").get(0).msg);
    }

    @Test
    public void onResumeRelaunchesOnlyAnImmediateUpdateInProgress() throws Exception {
        HostExample host = call("5", "updateApp");
        // Consumes the first flow's intent, so the next check sees only a relaunch.
        host.updateScreenShown();
        host.pluginManager.onResume(false);
        assertFalse(host.updateScreenShown());
        // Once the download has started, the stub relaunches the in-progress update on resume.
        store.userAcceptsUpdate();
        store.downloadStarts();
        host.pluginManager.onResume(false);
        assertTrue(host.updateScreenShown());
    }
}
