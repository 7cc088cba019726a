/*
 * Loads the tinymejni native library at most once, preferring a copy bundled on the class path and
 * falling back to the system library path. A bundled library reached by a file URL is loaded in
 * place; one behind any other protocol is first copied to a temporary file.
 */
package it.garlevia.sisinflab.tinyme;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class NativeLibraryLoader {
  private static final String JNI_LIB_NAME = "tinymejni";
  private static boolean libraryLoaded = false;

  static void load() {
    if (libraryLoaded) {
      return;
    }
    // The flag is set before loading, so a failed attempt is not repeated on later calls.
    libraryLoaded = true;
    if (NativeLibraryLoader.class.getProtectionDomain() == null) {
      System.loadLibrary(JNI_LIB_NAME);
    } else {
      String libName = System.mapLibraryName(JNI_LIB_NAME);
      URL libUrl = NativeLibraryLoader.class.getProtectionDomain().getClassLoader().getResource(libName);
      if (libUrl == null) {
        System.loadLibrary(JNI_LIB_NAME);
      } else {
        File jniLib;
        try {
          if ("file".equals(libUrl.getProtocol())) {
            jniLib = new File(libUrl.toURI());
          } else {
            // A library inside a jar archive is no file of its own, so it is copied out to one.
            jniLib = File.createTempFile(JNI_LIB_NAME, libName);
            jniLib.deleteOnExit();
            try (InputStream in = libUrl.openStream()) {
              Files.copy(in, jniLib.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
          }
        } catch (URISyntaxException | IOException e) {
          // I/O and URI failures become an unchecked Error.
          throw new Error(e);
        }
        System.load(jniLib.getAbsolutePath());
      }
    }
  }

  private NativeLibraryLoader() {
  }
}
