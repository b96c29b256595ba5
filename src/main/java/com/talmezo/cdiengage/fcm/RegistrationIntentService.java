/*
 * Background job for push registration. Each intent passed to enqueueWork runs onHandleWork on a
 * worker thread, where the registration step only writes a log line.
 */
package com.talmezo.cdiengage.fcm;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistrationIntentService extends JobIntentService {

  private static final Logger logger = LoggerFactory.getLogger("RegistrationIntentService");

  static final int JOB_ID = 4000;

  public static void enqueueWork(Context context, Intent work) {
    // JobIntentService needs the same job ID for every enqueue of this class, so the constant is
    // always used.
    enqueueWork(context, RegistrationIntentService.class, JOB_ID, work);
  }

  @Override
  protected void onHandleWork(Intent intent) {
    logger.info("Will try to register this device for push notifications.");
    try {
      registerTokenWithFFT();
    } catch (Exception e) {
      // A failure is logged, and the job still completes normally.
      logger.error("Unable to register for Google Cloud Messaging", e);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    logger.info("All work completed. GCM service destroyed.");
  }

  private void registerTokenWithFFT() {
    logger.info("Got the Cloud Messaging Token, will now register it with SNS.");
  }
}
