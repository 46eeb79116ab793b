/*
 * Empty interface with no members, used only as a parameter type.
 */
package com.garvitro.monoeye;

public interface HudHost {
}
