package com.oblelix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class StartTest extends HostTestSupport {

    @Test
    public void showPutsTheIconOnScreenWithItsBarOpen() {
        module.show(config("t1"), callback);
        idle();
        View icon = icon();
        assertNotNull(icon);
        assertTrue(icon.isAttachedToWindow());
        assertTrue(shown(icon, R.id.change_bar));
        assertEquals("AI", text(icon, R.id.float_icon));
    }
}
