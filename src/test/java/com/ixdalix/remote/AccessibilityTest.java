package com.ixdalix.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The accessibility service launches activities from the background and shows the hover cursor. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityTest {
    @Before public void setUp() throws Exception { Agent.reset(); }

    @Test public void theConnectedServiceLaunchesActivitiesAndCarriesTheCursor() throws Exception {
        assertFalse(RemoteAccessibilityService.available());
        assertThrows(IllegalStateException.class, () -> RemoteAccessibilityService.call(service -> null));
        RemoteAccessibilityService service = Robolectric.setupService(RemoteAccessibilityService.class);
        service.onServiceConnected();
        assertTrue(RemoteAccessibilityService.available());

        RemoteAccess.launch(Agent.context(), new Intent(Agent.context(), UpdatesEntryActivity.class));
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(UpdatesEntryActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(MainActivity.administrativeUi && MainActivity.administrativeRequestPending);

        HoverIndicator hover = new HoverIndicator();
        hover.show(service, 40, 60);
        hover.show(service, 50, 70);
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        assertEquals(1, windows.getViews().size());
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                ((WindowManager.LayoutParams) windows.getViews().get(0).getLayoutParams()).type);
        hover.hide();
        assertEquals(0, windows.getViews().size());

        service.onUnbind(new Intent());
        assertFalse(RemoteAccessibilityService.available());
        RemoteAccess.launch(Agent.context(), new Intent(Agent.context(), UpdatesEntryActivity.class));
        assertEquals(UpdatesEntryActivity.class.getName(),
                shadowOf(Agent.context()).getNextStartedActivity().getComponent().getClassName());
    }
}
