/*
 * Callback type, made Serializable so implementations can be stored or passed serialized.
 */
package com.solvalio.android;

import android.content.Context;

import java.io.Serializable;

public interface eMMaOnBackInterface extends Serializable {
    void onBack(Context c);
}
