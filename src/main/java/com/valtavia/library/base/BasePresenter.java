/*
 * Empty base for presenters: no fields, no methods, nothing to override.
 */
package com.valtavia.library.base;

public abstract class BasePresenter {
}
