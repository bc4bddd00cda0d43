package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// Open addressing: a removed key leaves a marker that later puts may reuse.
public class IntMapTest {

    @Test
    public void putReplacesAKeyPastARemovedOne() {
        IntMap map = new IntMap(11);
        // 1 and 24 share a first slot (capacity 23), so 24 lies behind 1
        map.put(1, "a");
        map.put(24, "old");
        map.remove(1);
        // The put must find 24 behind the removal marker and replace it, not add a second entry in
        // the freed slot.
        map.put(24, "new");
        map.put(24, "newer");
        assertEquals(1, map.size);
        assertEquals("newer", map.get(24));
        map.remove(24);
        assertNull(map.get(24));
    }

    @Test(timeout = 2000)
    public void lookupsEndWhenRemovalsHaveUsedEverySlot() {
        IntMap map = new IntMap(11);
        // Every slot ends as a removal marker, so a lookup finds no empty slot to stop at; the
        // timeout catches a loop.
        for (int key = 0; key < map.capacity; key++) {
            map.put(key, "x");
            map.remove(key);
        }
        assertNull(map.get(99));
        map.put(99, "y");
        assertEquals("y", map.get(99));
    }
}
