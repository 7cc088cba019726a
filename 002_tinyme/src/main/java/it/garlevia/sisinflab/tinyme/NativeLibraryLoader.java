package it.garlevia.sisinflab.tinyme;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

final class NativeLibraryLoader {
  private static final String JNI_LIB_NAME = "tinymejni";
  private static boolean libraryLoaded = false;

  static void load() {
    if (libraryLoaded) {
      return;
    }
    // The flag is set before loading, so a load that throws is not attempted again.
    libraryLoaded = true;
    if (NativeLibraryLoader.class.getProtectionDomain() == null) {
      System.loadLibrary(JNI_LIB_NAME);
    } else {
      String libName = System.mapLibraryName(JNI_LIB_NAME);
      // A library found as a resource next to these classes is preferred. Otherwise the library is
      // looked up on java.library.path.
      URL libUrl = NativeLibraryLoader.class.getProtectionDomain().getClassLoader().getResource(libName);
      if (libUrl == null) {
        System.loadLibrary(JNI_LIB_NAME);
      } else {
        File jniLib;
        try {
          jniLib = new File(libUrl.toURI());
        } catch (URISyntaxException e) {
          throw new Error(e);
        }
        System.load(jniLib.getAbsolutePath());
      }
    }
  }

  private NativeLibraryLoader() {
  }
}
