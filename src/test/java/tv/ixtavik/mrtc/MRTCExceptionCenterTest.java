/*
 * Checks three things about the shared exception center. It keeps one observer per owner, with the
 * later registration replacing the earlier. A message reaches every registered observer as the
 * same exception object. A removed owner hears nothing more.
 */
package tv.ixtavik.mrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRTCExceptionCenterTest {

    @Test
    public void everyObserverGetsTheSameExceptionAndAnOwnerHasOneObserver() {
        MRTCExceptionCenter center = MRTCExceptionCenter.sharedInstance();
        Object owner = new Object();
        Object other = new Object();
        List<MRTCException> replaced = new ArrayList<>();
        List<MRTCException> ownerGot = new ArrayList<>();
        List<MRTCException> otherGot = new ArrayList<>();
        center.addObserver(owner, replaced::add);
        center.addObserver(owner, ownerGot::add);
        center.addObserver(other, otherGot::add);

        // Both owners are registered at this point, so each gets this message; only owner remains
        // for the second one.
        center.addExceptionMessage(MRTCException.MRTCExceptionType.kMRTCStreamException, "lost", 2005);
        center.removeObserver(other);
        center.addExceptionMessage(MRTCException.MRTCExceptionType.kMRTCStreamException, "again", 2005);
        // Removed at the end so the singleton carries no observer into other tests.
        center.removeObserver(owner);

        assertEquals(0, replaced.size());
        assertEquals(2, ownerGot.size());
        assertEquals(1, otherGot.size());
        // Both observers get the very same object, not equal copies.
        assertSame(ownerGot.get(0), otherGot.get(0));
        assertEquals("lost", otherGot.get(0).exceptionString);
        assertEquals(2005, (int) otherGot.get(0).code);
    }
}
