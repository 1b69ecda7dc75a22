/*
 * Checks that ConnectionGuard reports a change only when the public-announcement state actually
 * flips. The state can come from the interrupt flag or from the list of announcing zones. The
 * instance is a shared singleton, so it is reset before each test.
 */
package com.zenritec.rave.ife.managers;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConnectionGuardTest {

    private final ConnectionGuard guard = ConnectionGuard.getInstance();

    @Before
    public void reset() {
        guard.reset();
    }

    @Test
    public void paUpdatesReportOnlyChanges() {
        assertFalse(guard.updatePaInterrupt(false));
        assertTrue(guard.updatePaInterrupt(true));
        assertFalse(guard.updatePaInterrupt(true));
        assertTrue(guard.isPublicAnnouncementActive());
        assertTrue(guard.updatePaInterrupt(false));
        assertFalse(guard.isPublicAnnouncementActive());
    }

    @Test
    public void anAnnouncingZoneIsAnAnnouncementToo() {
        assertFalse(guard.updatePaZones(new String[0]));
        assertTrue(guard.updatePaZones(new String[] {"Z1"}));
        // Going from one zone to two keeps the announcement on, so no change is reported. Only
        // empty to non-empty, and back, counts.
        assertFalse(guard.updatePaZones(new String[] {"Z1", "Z2"}));
        assertTrue(guard.isPublicAnnouncementActive());
        // The announcement is active from zones alone while the interrupt flag stays off.
        assertFalse(guard.isPaInterruptOn());
        assertTrue(guard.updatePaZones(new String[0]));
        assertFalse(guard.isPublicAnnouncementActive());
    }
}
