/*
 * Unchecked exception type with no message or fields, named for record store failures.
 */
package com.jalnenix.egeng.ui;


final class RecordStoreFailure extends RuntimeException {
  public RecordStoreFailure() { }
}
