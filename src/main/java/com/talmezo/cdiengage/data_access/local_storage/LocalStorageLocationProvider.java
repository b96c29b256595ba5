/*
 * Resolves paths under the app's internal files directory, creating the logs and data
 * subdirectories when they are first requested.
 */
package com.talmezo.cdiengage.data_access.local_storage;

import com.talmezo.cdiengage.CDIEngageApplication;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalStorageLocationProvider {

  private static final Logger logger = LoggerFactory.getLogger("LocalStorageLocationProvider");

  /**
   * Asks the application context on every call, so the context must already exist.
   */
  public static String getLocalStoragePath() {
    return CDIEngageApplication.getAppContext().getFilesDir().getAbsolutePath();
  }

  /**
   * @return path for log files
   */
  public static String getLocalStoragePathForLogs() {
    String localStoragePath = getLocalStoragePath() + "/logs";
    File localDir = new File(localStoragePath);
    // mkdir creates only one level. That is enough because getFilesDir has already created the
    // parent directory.
    if (!localDir.isDirectory()) {
      logger.info("Local dir DOESN'T exist. Will create " + localStoragePath);
      localDir.mkdir();
    }
    return localStoragePath;
  }

  public static String getLocalStoragePathForData() {
    String localStoragePath = getLocalStoragePath() + "/data";
    File localDir = new File(localStoragePath);
    if (!localDir.isDirectory()) {
      logger.info("Local dir DOESN'T exist. Will create " + localStoragePath);
      localDir.mkdir();
    }
    return localStoragePath;
  }
}
