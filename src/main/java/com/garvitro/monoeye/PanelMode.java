/*
 * Lists three modes, CONTROLS, MAP and PANNING, compared by identity.
 */
package com.garvitro.monoeye;

public enum PanelMode {
    CONTROLS,
    MAP,
    PANNING
}
