/*
 * moveInside keeps a rect's size while shifting it into bounds: left 80 width 40 becomes 60..100,
 * and top -10 becomes 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RectTest {

    @Test
    public void moveInsideShiftsARectThatFitsBackInside() {
        Rect bounds = new Rect();
        bounds.set(0, 0, 100, 50);
        Rect rect = new Rect();
        rect.set(80, -10, 40, 20);
        rect.moveInside(bounds);
        assertEquals("60,0,100,20", rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom);
    }
}
