package com.veldetra.plugin.inappupdates;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppUpdatesPluginTest {

    @Test
    public void cordovaAnswersUnknownActionsAndMissingArguments() throws Exception {
        HostExample host = new HostExample();
        assertEquals("Invalid action", host.exec("cancelUpdate", "[1]"));
        assertEquals("JSON error", host.exec("updateApp", "[]"));
    }
}
