package cn.m4399.operate.component;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * Hosts the SDK's pages outside recharge.
 */
public class OperateActivity extends AbsActivity {
}
