/*
 * Tests SFIdProducer. Ids from next must rise strictly, be unique, and decode through analyze back
 * into the producer's datacenter, worker, timestamp and sequence. Out-of-range settings, and a
 * clock behind the last used timestamp, must throw.
 */
package shz.id;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import shz.PRException;

public class IdTest {

    @Test
    public void nextIdsAreUniqueAndAnalyzeBack() {
        long start = System.currentTimeMillis() - 60000;
        SFIdProducer producer = new SFIdProducer(new IdInfo(3, 7, 5, 5, 41, 12));
        // The test expects analyze to report a timestamp between before and after, even with this
        // custom start.
        producer.setStartTimestamp(start);
        long before = System.currentTimeMillis();
        Set<Long> ids = new HashSet<>();
        long last = -1;
        for (int i = 0; i < 10000; i++) {
            long id = producer.next();
            assertTrue(id > last);
            last = id;
            ids.add(id);
        }
        long after = System.currentTimeMillis();
        assertEquals(10000, ids.size());
        IdInfo info = producer.analyze(last);
        assertEquals(3, info.getDatacenterId());
        assertEquals(7, info.getWorkerId());
        assertTrue(info.getTimestamp() >= before && info.getTimestamp() <= after, "timestamp " + info.getTimestamp());
        // The mask 4095 keeps the low 12 bits of the id, where the sequence is expected.
        assertEquals(last & 4095, info.getSequence());
    }

    @Test
    public void invalidSettingsAndClockRollbackThrow() {
        // Datacenter 32 and worker -1 are rejected, as is 42 in the fifth argument position.
        assertThrows(PRException.class, () -> new SFIdProducer(new IdInfo(32, 0, 5, 5, 41, 12)));
        assertThrows(PRException.class, () -> new SFIdProducer(new IdInfo(0, -1, 5, 5, 41, 12)));
        assertThrows(PRException.class, () -> new SFIdProducer(new IdInfo(0, 0, 5, 5, 42, 12)));
        SFIdProducer producer = new SFIdProducer(new IdInfo(1, 1, 5, 5, 41, 12));
        // A last timestamp one minute ahead looks like a clock that moved backwards. next then
        // fails with a message starting with the shown prefix.
        producer.setLastTimestamp(System.currentTimeMillis() + 60000);
        assertTrue(assertThrows(RuntimeException.class, producer::next).getMessage().startsWith("时钟回拨"));
    }
}
