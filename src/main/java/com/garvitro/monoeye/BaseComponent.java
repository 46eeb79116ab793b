/*
 * Abstract base class with no members; it adds no state or behaviour.
 */
package com.garvitro.monoeye;

public abstract class BaseComponent {
}
