// Stand-in for the Umeng share SDK's EmailHandler: the e-mail target; the system chooser already lists mail apps.
package com.umeng.socialize.sso;

public class EmailHandler {

    public void addToSocialSDK() {
    }
}
