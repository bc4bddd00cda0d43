package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.UP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

// The rules the menus rest on: scenes built from the tables, focus moves, action and condition codes.
public class MenuRulesTest {

    @AfterClass
    public static void clearStatics() throws Exception {
        // These tests write into the static resource cache with setPixel, and this keeps those
        // changes from the next test class.
        Phone.resetStatics();
    }

    @Test
    public void aSceneIsBuiltFromItsTreeItsWidgetRowsAndItsSoftKeys() throws Exception {
        Phone phone = Phone.atMainMenu(true);
        phone.select("Options");
        Widget root = phone.game.root;
        // scene 10: tree node 0 = screen with header (view 5), soft-key bar (view 10), list (view 22)
        assertEquals(0, root.getRootId());
        assertArrayEquals(new int[] {5, 10, 22}, viewIds(root));
        // the title row goes into the header, the item rows into the list, in table order
        assertEquals(Arrays.asList("Options"), Phone.texts(root.getChild(0)));
        Widget list = root.getChild(2);
        assertEquals(Arrays.asList("Sound: on", "Ghost: on", "Language", "Screen: portrait", "Reset progress"),
                Phone.texts(list));
        // The code sits in bits 0-9 and the argument from bit 10, and << binds before |, so 24 | 4
        // << 10 is 4120. Language (18, 3) and Reset progress (18, 21) open scenes 3 and 21.
        int[] activate = {24 | 4 << 10, 24 | 2 << 10, 18 | 3 << 10, 24 | 7 << 10, 18 | 21 << 10};
        for (int i = 0; i < activate.length; i++) {
            Widget item = list.getChild(i);
            // tree node 20: item (view 24) with label (view 25, which takes the row's text) and spacer
            assertArrayEquals(new int[] {25, 26}, viewIds(item));
            // -1 means the item has no text of its own, so texts(list) yields only the labels, one
            // per item.
            assertEquals(-1, item.getTextId());
            // The tag is the row's index in the table, and findByTag goes by it.
            assertEquals(i, item.getTag());
            assertEquals(activate[i], item.getActivateAction());
            assertTrue(item.isEnabled());
        }
        // soft keys 0 (Select, action 10) and 1 (Back, action 19) in the soft-key bar
        Widget bar = root.getChild(1);
        assertEquals(Arrays.asList("Select", "Back"), Phone.texts(bar));
        assertEquals(10, bar.getChild(0).getActivateAction());
        assertEquals(19, bar.getChild(1).getActivateAction());
    }

    private static int[] viewIds(Widget widget) {
        int[] ids = new int[widget.childCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = widget.getChild(i).getViewId();
        }
        return ids;
    }

    @Test(timeout = 20000)
    public void focusWalksTheEnabledItemsInOrderAndWrapsAround() throws Exception {
        Phone phone = Phone.atMainMenu(true);
        phone.select("Options");
        List<String> walk = new ArrayList<>(Arrays.asList(phone.focusedText()));
        for (int i = 0; i < 5; i++) {
            // Two frames are enough to move the focus; the 12 of press(int) are for scene changes.
            phone.press(DOWN, 2);
            walk.add(phone.focusedText());
        }
        assertEquals(Arrays.asList("Sound: on", "Ghost: on", "Language", "Screen: portrait", "Reset progress", "Sound: on"),
                walk);
        // Up from the first item wraps to the last.
        phone.press(UP, 2);
        assertEquals("Reset progress", phone.focusedText());

        // an item whose enable condition fails (4: hold bit 7 set) is passed over, until it holds
        phone.game.root.findByTag(3).setEnableCondition(4 | 7 << 10);
        phone.frames(1);
        // Tag 3 is Screen: portrait. 4 | 7 << 10 holds only once action 3 sets hold bit 7, so Up
        // from Reset progress passes it and lands on Language.
        phone.press(UP, 2);
        assertEquals("Language", phone.focusedText());
        phone.game.applyAction(3 | 7 << 10);
        phone.frames(1);
        phone.press(DOWN, 2);
        assertEquals("Screen: portrait", phone.focusedText());

        // with no item able to take it, the focus stays on the last item (Up) and on the first (Down)
        phone.press(DOWN, 2);
        for (int tag = 0; tag < 5; tag++) {
            phone.game.root.findByTag(tag).setEnableCondition(4 | 8 << 10);
        }
        phone.frames(1);
        phone.press(UP, 2);
        assertEquals("Reset progress", phone.focusedText());
        // Hold bit 8 is set for one Down only. From Reset progress that Down wraps to Sound: on,
        // and the next Down, with bit 8 cleared and every item off again, leaves it there.
        phone.game.applyAction(3 | 8 << 10);
        phone.frames(1);
        phone.press(DOWN, 2);
        phone.game.applyAction(4 | 8 << 10);
        phone.frames(1);
        phone.press(DOWN, 2);
        assertEquals("Sound: on", phone.focusedText());
    }

    @Test
    public void aFlag2SceneLeavesTheFocusedItemOnlyForALargestItemThatTakesTheFocus() throws Exception {
        Phone phone = Phone.atMainMenu(true);
        phone.select("Options");
        GameScreen2 game = phone.game;
        // the largest item (the widest) can't take the focus, so the focused one is not left: its unfocus (hold bit 9) never runs
        game.root.findByTag(3).setEnableCondition(4 | 8 << 10);
        game.root.findByTag(0).setBlurAction(3 | 9 << 10);
        phone.frames(1);
        // Column 6 of the current scene's row, in the table that entry 0 of the scene points to,
        // gets bits 1 | 2; the 2 is the flag this test is named for.
        ResourceCache.setPixel(ResourceCache.getPixelValue(game.sceneId, 0), game.currentId, 6, 1 | 2);
        phone.frames(2);
        assertEquals("Sound: on", phone.focusedText());
        // The blur action set on Sound: on would have set hold bit 9, had the focus left it.
        assertFalse(game.checkCondition(4 | 9 << 10));
    }

    @Test
    public void actionsAndConditionsGoByTheirCodeToTheLayerThatHandlesThem() throws Exception {
        Phone phone = Phone.atMainMenu(true);
        GameScreen2 game = phone.game;
        // code in bits 0-9, argument above
        // GameEngine: 2 always holds, unknown codes never; GameScreen: 3 and 4 set and clear hold bits
        assertTrue(game.checkCondition(2));
        assertFalse(game.checkCondition(999));
        game.applyAction(3 | 9 << 10);
        assertTrue(game.checkCondition(4 | 9 << 10));
        game.applyAction(4 | 9 << 10);
        assertFalse(game.checkCondition(4 | 9 << 10));

        // GameScreen: 7 presses key bits (0x4 Down), read on the next frame
        String second = Phone.texts(game.root.findByTag(1)).get(0);
        game.applyAction(7 | 0x4 << 10);
        phone.frames(1);
        assertEquals(second, phone.focusedText());

        // Scene: 18 opens a scene with the way back, 19 goes back; GameScreen2: 11 asks for the previous scene
        game.applyAction(18 | 19 << 10);
        phone.frames(12);
        assertEquals(19, phone.scene());
        // Condition 11 with argument 6 holds in scene 19, since it was opened from 6. Action 19
        // then brings back 6 with the same item focused.
        assertTrue(game.checkCondition(11 | 6 << 10));
        game.applyAction(19);
        phone.frames(12);
        assertEquals(6, phone.scene());
        assertEquals(second, phone.focusedText());

        // Scene: 5 once all is loaded; GameScreen2: 8 after the start-up screens, 30 only with a link
        assertTrue(game.checkCondition(5));
        assertTrue(game.checkCondition(8));
        // 30 fails here because atMainMenu(true) was given no JAD link.
        assertFalse(game.checkCondition(30));
    }
}
