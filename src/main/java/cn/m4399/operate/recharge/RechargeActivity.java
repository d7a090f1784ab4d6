/*
 * The host page for recharges. AbsActivity adds the fragment named in the intent, then the manager
 * checks its recharge state against this activity, and Back cancels the recharge before the
 * activity closes.
 */
package cn.m4399.operate.recharge;

import android.os.Bundle;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * Hosts the recharge pages; leaving it cancels the recharge.
 */
public class RechargeActivity extends AbsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RechargeManager.getInstance().rejectIfStateBroken(this);
    }

    @Override
    public void onBackPressed() {
        // The cancel comes first, so the manager sees the recharge end before super finishes the
        // activity.
        RechargeManager.getInstance().cancelRecharge();
        super.onBackPressed();
    }
}
