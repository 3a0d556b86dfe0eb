package com.jalnenix.egeng.ui;

import javax.microedition.rms.RecordStoreException;

final class RecordStoreFailure extends RecordStoreException {
  public RecordStoreFailure() { }
}
