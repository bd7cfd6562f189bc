package com.yandex.auth.reg;

/**
 * First step when an earlier registration created an account but never handed it back: that
 * account is returned.
 */
public class ExistingAccountFragment extends NextStepFragment {
}
