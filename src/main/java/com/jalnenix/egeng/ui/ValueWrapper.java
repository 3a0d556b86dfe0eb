/*
 * Expression that returns the same wrapped object on every evaluation.
 */
package com.jalnenix.egeng.ui;

/**
 * Expression wrapper around a plain value.
 */
final class ValueWrapper extends Expression {
  private Object value;

  public ValueWrapper(Object value) {
    this.value = value;
  }

  public final Object evaluate() {
    return value;
  }

  public final String toString() {
    // A null value makes toString throw NullPointerException.
    return value.toString();
  }
}
