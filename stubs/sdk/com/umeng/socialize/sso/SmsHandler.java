// Stand-in for the Umeng share SDK's SmsHandler: the SMS target; the system chooser already lists SMS apps.
package com.umeng.socialize.sso;

public class SmsHandler {

    public void addToSocialSDK() {
    }
}
