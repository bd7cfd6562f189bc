package com.yandex.auth.reg;

/**
 * First step when the config does not ask for a phone-only account. The full form (names, login,
 * password, security question) is not part of this build: the registration goes by phone.
 */
public class FullRegistrationFragment extends PhonishFragment {
}
