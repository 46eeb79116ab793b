/*
 * MapPipTask passes whether the panel state equals EXPANDED to applyLayout.
 */
package com.garvitro.monoeye;

public enum SheetState {
    HIDDEN,
    COMPACT,
    EXPANDED
}
