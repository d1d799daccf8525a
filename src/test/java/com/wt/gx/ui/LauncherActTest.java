package com.wt.gx.ui;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;

import com.valtavia.library.utils.SPUtils;
import com.wt.gx.AppTestBase;
import com.wt.gx.R;
import com.wt.gx.config.Configs;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LauncherActTest extends AppTestBase {

    @Test
    public void firstStartAgreeOpensHome() {
        LauncherAct launcher = start(LauncherAct.class, null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog agreement = ShadowDialog.getLatestDialog();
        agreement.findViewById(R.id.tv_agree).performClick();
        assertEquals(true, SPUtils.INSTANCE.get(Configs.BaseKey.isAgreement(), false));
        waitFor(() -> {
            Intent next = nextStarted(launcher);
            return next != null && HomeTabAct.class.getName().equals(next.getComponent().getClassName());
        });
    }
}
