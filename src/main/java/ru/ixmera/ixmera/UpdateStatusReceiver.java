/*
 * Forwards every broadcast, with its context and intent unchanged, to SelfUpdater.handleStatus
 * without checking the action.
 */
package ru.ixmera.ixmera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.SelfUpdater;

public final class UpdateStatusReceiver extends BroadcastReceiver {
  @Override
  public final void onReceive(Context context, Intent intent) {
    SelfUpdater.handleStatus(context, intent);
  }
}
