package cn.m4399.operate;

/**
 * The SDK's own name for the account data of {@link User}.
 */
public class UserInfo extends User {
}
