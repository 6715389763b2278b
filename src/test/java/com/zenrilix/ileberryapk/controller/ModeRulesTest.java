/*
 * Checks SlideCutListView.isRemove's threshold for removing a row, and that ModeManager's dump,
 * reset, loadData and resetMode keep modes, the selection and saved commands. The second test
 * writes a status file with uid 7 and creates that user's folder before using ModeManager.
 */
package com.zenrilix.ileberryapk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenrilix.ileberryapk.utils.io.ILBFileUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the mode screens rest on: the swipe that removes a row, and the mode DB round trip. */
@RunWith(RobolectricTestRunner.class)
public class ModeRulesTest {

    @Test
    public void swipeRemovesPastAThirdOrOnAFlingItsOwnWay() {
        // With 300 as the third argument, a third is 100: a move of 100 is kept and 101 either way
        // removes; a velocity above 600 removes even a move of 20, but only when it points the
        // same way as the move.
        assertFalse(SlideCutListView.isRemove(100, 0, 300));
        assertTrue(SlideCutListView.isRemove(101, 0, 300));
        assertTrue(SlideCutListView.isRemove(-101, 0, 300));
        assertTrue(SlideCutListView.isRemove(20, 601, 300));
        assertTrue(SlideCutListView.isRemove(-20, -601, 300));
        assertFalse(SlideCutListView.isRemove(20, 600, 300));
        assertFalse(SlideCutListView.isRemove(20, -601, 300));
    }

    @Test
    public void dumpResetLoadKeepsModesAndResetModeRestoresTheSavedCommand() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ILBFileUtils.writeToFile(ILBFileUtils.getStatusFilePath(app), "{\"uid\":\"7\"}");
        assertTrue(new File(ILBFileUtils.getUserDir("7")).mkdirs());
        ModeManager modes = ModeManager.getInstance();
        modes.reset();
        modes.addMode(new ModeItem(3, "Ripple", "taps", 6, "2015-06-15", "/img/mode_3.png", "FE0C53430303182028090601", false, 0));
        modes.addMode(new ModeItem(5, "Whirl", "circles", 12, "2015-07-20", "/img/mode_5.png", "FE0C53430505302038070C01", false, 0));
        modes.addMode(new ModeItem("More modes", false));
        // Sets bytes 6 to 8 to 16, 32 and 48 and the last byte to "00", so
        // FE0C53430303182028090601 becomes FE0C53430303102030090600, the value expected after
        // reload.
        modes.getModeItemAt(0).updateCommand(16, 32, 48, "00");
        // Index 1 saved as current comes back as Whirl selected and Ripple not.
        modes.setCurrentModeIdx(1);
        modes.dump();

        modes.reset();
        assertTrue(modes.getModes().isEmpty());
        assertEquals(0, modes.getCurrentModeIdx());
        modes.loadData();
        // Loading twice must still give three modes, so a second loadData does not append
        // duplicates.
        modes.loadData();
        assertEquals(3, modes.getModes().size());
        ModeItem ripple = modes.getModeItemAt(0);
        ModeItem whirl = modes.getModeItemAt(1);
        assertEquals(3, ripple.getID());
        assertEquals("FE0C53430303102030090600", ripple.getCommand());
        assertFalse(ripple.isSelected());
        assertEquals("Whirl", whirl.getName());
        assertEquals(12, whirl.getPrice());
        assertEquals("/img/mode_5.png", whirl.getPicFileName());
        assertTrue(whirl.isSelected());
        assertEquals(-1, modes.getModeItemAt(2).getID());

        whirl.updateCommand(1, 2, 3, "00");
        // resetMode goes back to the command saved by dump, undoing updateCommand(1, 2, 3, "00")
        // while keeping the selection.
        modes.resetMode(1);
        assertEquals("FE0C53430505302038070C01", modes.getModeItemAt(1).getCommand());
        assertTrue(modes.getModeItemAt(1).isSelected());
    }
}
