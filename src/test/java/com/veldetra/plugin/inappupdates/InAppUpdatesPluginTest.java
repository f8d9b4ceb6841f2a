package com.veldetra.plugin.inappupdates;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppUpdatesPluginTest {

    private static final String NONE = "Couldn't find an available update!";

    // A page's first call, with a Play Store offering this version code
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
        assertEquals("Invalid action", host.exec("cancelUpdate", "[1]"));
        assertEquals("JSON error", host.exec("updateApp", "[]"));
    }

    @Test
    public void checkForUpdatesAnswersOnItsFirstCall() throws Exception {
        assertEquals(NONE, new HostExample().exec("checkForUpdates", "[1]"));
        assertEquals("OK", call("5", "checkForUpdates").answer);
        assertEquals(NONE, call("0", "checkForUpdates").answer);
    }

    @Test
    public void updateAppStartsPlaysFlowOnItsFirstCall() throws Exception {
        HostExample host = call("5", "updateApp");
        assertEquals("OK", host.answer);
        assertTrue(host.updateScreenShown());
        assertEquals(NONE, call("0", "updateApp").answer);
    }
}
