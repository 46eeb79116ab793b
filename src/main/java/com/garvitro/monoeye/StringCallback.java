/*
 * Single-method callback that receives one String result.
 */
package com.garvitro.monoeye;

public interface StringCallback {
    void onResult(String result);
}
