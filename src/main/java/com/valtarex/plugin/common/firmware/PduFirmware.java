/*
 * Turns a firmware package stream into an in-memory stream holding one firmware image.
 * convertPkgToBin skips a fixed-length leading header, reads the rest as gzip-compressed tar, logs
 * every entry through printEntry, and copies only the first entry whose name ends in .bin into a
 * byte array. I/O failures are logged and rethrown wrapped in DSViewException.
 */
package com.valtarex.plugin.common.firmware;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.plugin.common.utils.LoggerUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

public class PduFirmware {

  private static Logger logger = LoggerUtil.getLogger();

  /**
   * Bytes before the gzip data; the skip must consume exactly this many or decompression starts at
   * the wrong offset.
   */
  private static final int VALTAREX_HEADER_LENGTH = 160;

  /**
   * Logs name, a trailing slash for directories, size and modification time, then recurses into
   * directory entries prefixed by the directory name.
   */
  private static void printEntry(String dirname, TarEntry e) {
    String txt = "";
    if (dirname != null && !"".equals(dirname)) {
      txt += dirname + "/";
    }

    txt += e.getName() + "  ";

    txt += (e.isDirectory() ? "/" : "");
    txt += e.getSize() + "  ";
    txt += e.getModTime() + "  ";

    logger.info(txt);

    if (e.isDirectory()) {
      TarEntry[] entries = e.getDirectoryEntries();

      for (int i = 0; i < entries.length; i++) {
        printEntry(e.getName(), entries[i]);
      }
    }
  }

  public static InputStream convertPkgToBin(InputStream pkg) throws DSViewException {

    InputStream binInputStream = null;
    try {
      // step 1, skipping the Valtarex Pkg header.
      long n = pkg.skip(VALTAREX_HEADER_LENGTH);
      for (long s; n < VALTAREX_HEADER_LENGTH && (s = pkg.skip(VALTAREX_HEADER_LENGTH - n)) > 0; ) {
        n += s; // a stream may skip fewer bytes at a time
      }
      // Skip returns 0 once the stream ends, so a 100-byte package stops the loop at n = 100 and
      // is rejected here.
      if (n != VALTAREX_HEADER_LENGTH) {
        throw new DSViewException("entire pkg (size:" + n + ") is smaller than Valtarex header"
            + " length!");
      }
      logger.info("skipped header (" + n + ") bytes.");

      // step 2, unzip.
      GZIPInputStream zin = new GZIPInputStream(pkg);

      // step 3, untar.
      TarInputStream tin = new TarInputStream(zin);
      TarEntry entry;

      while ((entry = tin.getNextEntry()) != null) {
        printEntry("", entry);

        // only the first .bin entry is used.
        String name = entry.getName();
        if (name != null) {
          logger.info("name = " + name);

          if (name.endsWith(".bin")) {
            ByteArrayOutputStream binOutputStream = new ByteArrayOutputStream((int) entry.getSize());
            tin.copyEntryContents(binOutputStream);

            // copy the entry contents into memory.
            binInputStream = new ByteArrayInputStream(binOutputStream.toByteArray());

            break;
          }
        }
      }

    }
    catch (IOException e) {
      logger.warning("IO Exception: " + e.getMessage());
      throw new DSViewException(e);
    }

    // Null when no entry name ends in .bin.
    return binInputStream;
  }

}
