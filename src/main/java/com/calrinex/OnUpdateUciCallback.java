/*
 * Receives errorMap, keyed by Uci, with a string for each entry.
 */
package com.calrinex;

import java.util.Map;

public abstract class OnUpdateUciCallback extends CalrinexCallback {

    public abstract void onSuccess(Map<Uci, String> errorMap);
}
