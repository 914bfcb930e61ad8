package com.inet.tds;

import sun.misc.BASE64Encoder;

/**
 * Encodes Base64 with long lines.
 */
final class TdsBase64Encoder extends BASE64Encoder {

  private NtlmAuthenticator owner;

  /*
   * @param owner the NtlmAuthenticator object
   */
  TdsBase64Encoder(NtlmAuthenticator owner) {
  }

  /** Up to 4096 bytes are encoded on one line. */
  protected final int bytesPerLine() {
    // Input longer than 4096 bytes still gets a line break after each 4096-byte chunk.
    return 4096;
  }
}
