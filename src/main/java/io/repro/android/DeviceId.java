/*
 * Produces the device identifier sent with config requests and crash reports. A mode is resolved
 * once from manifest meta-data and cached. getDeviceId then returns the raw ANDROID_ID, an MD5 hex
 * hash of it, or a generated UUID, falling back to a UUID whenever the ID or hash comes out empty.
 * The hashed mode salts the ANDROID_ID with the MD5 hex of a fixed prefix plus a configured salt
 * or the package name.
 */
package io.repro.android;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The mode is cached, but the ID itself is recomputed on every call.
 */
final class DeviceId {
  static String getDeviceId() {
    DeviceIdModeResolver.Mode mode = DeviceIdModeResolver.getMode();
    Logger.verbose("Device ID mode: " + mode);

    switch (mode) {
      case ANDROID_ID:
        return getAndroidIdDeviceId();
      case ANDROID_ID_MD5:
        return getHashedAndroidId();
      case UUID:
        return UuidProvider.generate();
      default:
        ErrorReporter.report("Invalid Device ID mode: fallback to UUID");
        return UuidProvider.generate();
    }
  }

  private static String getAndroidIdDeviceId() {
    String id = AndroidIds.getAndroidId();
    if (id.isEmpty()) {
      ErrorReporter.report("Failed to get valid ANDROID_ID: fallback to UUID");
      id = UuidProvider.generate();
    }
    return id;
  }

  private static String getHashedAndroidId() {
    String id = AndroidIds.getAndroidId();
    if (id.isEmpty()) {
      ErrorReporter.report("Failed to get valid ANDROID_ID: fallback to UUID");
      return UuidProvider.generate();
    }

    // The salt is itself a 32-character MD5 hex string and is prepended to the ID before the
    // second MD5.
    String salt = SaltProvider.getHashedSalt();
    String hash = Hasher.hash(id, salt, "MD5");

    if (hash.isEmpty()) {
      ErrorReporter.report("Failed to compute hashed ANDROID_ID: fallback to UUID");
      return UuidProvider.generate();
    }

    return hash;
  }

  static class DeviceIdModeResolver {
    enum Mode {
      ANDROID_ID, ANDROID_ID_MD5, UUID
    }

    /**
     * Resolved on the first call only. An unknown mode name makes valueOf throw
     * IllegalArgumentException, and a null value throws NullPointerException; both leave the
     * default ANDROID_ID mode cached.
     */
    static synchronized Mode getMode() {
      if (mode == null) {
        mode = defaultMode;

        try {
          Bundle meta = AppUtils.getMetaData();
          if (meta != null) {
            if (meta.containsKey("io.repro.android.DeviceID.Mode")) {
              mode = Mode.valueOf(meta.getString("io.repro.android.DeviceID.Mode"));

            } else if (meta.containsKey("io.repro.android.CollectAndroidId")) {
              Logger.warn("Found deprecated metadata 'io.repro.android.CollectAndroidId' in AndroidManifest.xml: use 'io.repro.android.DeviceID.Mode' instead.");
              boolean useAndroidId = meta.getBoolean("io.repro.android.CollectAndroidId", true); // true by default
              // The deprecated boolean maps true to ANDROID_ID and false to UUID.
              mode = useAndroidId ? DeviceIdModeResolver.Mode.ANDROID_ID : DeviceIdModeResolver.Mode.UUID;
            }
          }
        } catch (IllegalArgumentException | NullPointerException e) {
          Logger.errorWithThrowable("Failed to get DeviceID mode: fallback to " + defaultMode, e);
        }
      }

      return mode;
    }

    private static final Mode defaultMode = DeviceIdModeResolver.Mode.ANDROID_ID;
    private static Mode mode = null;
  }

  static class SaltProvider {
    static String getHashedSalt() {
      String salt = getSalt();

      String prefix = "repro:";
      String base = prefix + salt;

      return Hasher.hash(base, "", "MD5");
    }

    /**
     * Falls back in order: meta-data salt, then package name, then "". With "", the hashed input
     * is just the prefix.
     */
    private static String getSalt() {
      Bundle meta = AppUtils.getMetaData();
      if (meta != null && meta.containsKey("io.repro.android.DeviceID.Salt")) {
        String salt = meta.getString("io.repro.android.DeviceID.Salt");
        if (salt != null) {
          return salt;
        } else {
          Logger.warn("Failed to get raw salt for hash: invalid meta-data 'io.repro.android.DeviceID.Salt'");
        }
      }

      ApplicationInfo appInfo = AppUtils.getAppInfo();
      if (appInfo != null && appInfo.packageName != null) {
        return appInfo.packageName;
      }

      ErrorReporter.report("Failed to get raw salt for hash.");
      return "";
    }
  }

  static class Hasher {
    /**
     * Returns "" for null or empty input or an unknown algorithm. A null salt hashes the message
     * alone. getBytes uses the platform default charset.
     */
    static String hash(String message, String salt, String type) {
      if (message != null && !message.isEmpty()) {
        String base = salt != null ? salt + message : message;
        try {
          MessageDigest md = MessageDigest.getInstance(type);
          md.update(base.getBytes());
          return toHex(md.digest());

        } catch (NoSuchAlgorithmException e) {
          ErrorReporter.reportWithThrowable("Failed to compute hash:", e);
          return "";
        }

      } else {
        ErrorReporter.report("Invalid input to hash computation");
        return "";
      }
    }

    /**
     * Pads each byte to two lowercase digits. For example, byte 10 gives "0a" and byte -1 gives
     * "ff", so an MD5 digest becomes 32 characters.
     */
    private static String toHex(byte[] array) {
      StringBuilder sb = new StringBuilder();

      for (byte element : array) {
        String hex = Integer.toHexString(element & 0xFF);
        while (hex.length() < 2) {
          hex = '0' + hex;
        }
        sb.append(hex);
      }

      return sb.toString();
    }
  }
}
