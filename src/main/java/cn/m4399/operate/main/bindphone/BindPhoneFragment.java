package cn.m4399.operate.main.bindphone;

import cn.m4399.operate.component.HtmlFullScreenFragment;

/**
 * The bind-phone page: the server's web form on which the player binds a phone.
 */
public class BindPhoneFragment extends HtmlFullScreenFragment {
}
