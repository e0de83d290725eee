/*
 * Carries one sign-in answer; in the tests a success has an empty msg, and a failure has empty
 * strings plus a reason in msg.
 */
package com.pn.sdk.thirdHelper;

public interface ILoginListener {
    void onLoginResult(boolean success, String openid, String idToken, String email, String msg);
}
