/*
 * Three layout styles whose declaration order ROOT, STACKS, BARS fixes their ordinal values.
 */
package com.garvitro.monoeye;

public enum LayoutStyle {
    ROOT,
    STACKS,
    BARS;
}
