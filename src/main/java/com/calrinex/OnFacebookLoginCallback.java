/*
 * Receives the Facebook id and access token after a Facebook login.
 */
package com.calrinex;

public abstract class OnFacebookLoginCallback extends CalrinexCallback {

    public abstract void onSuccess(String facebookId, String accessToken);
}
