package it.garlevia.sisinflab.tinyme;

import org.semanticweb.owlapi.util.Version;

/**
 * Provides metadata about the reasoner itself
 */
public final class ReasonerMetadata {
  static {
    // Every native method of this class needs the library, so it is loaded when the class is
    // initialized.
    NativeLibraryLoader.load();
  }

  /**
   * Returns the name of the reasoner
   *
   * @return the name of the reasoner
   */
  public static String getName() {
    return nGetName();
  }

  /**
   * Gets the description of the reasoner
   *
   * @return the description of the reasoner
   */
  public static String getDescription() {
    return nGetDescription();
  }

  /**
   * Gets the version number of the reasoner
   *
   * @return the version number of the reasoner
   */
  public static String getVersion() {
    return nGetVersion();
  }

  /**
   * Gets the name of the vendor
   *
   * @return the name of the vendor
   */
  public static String getVendorName() {
    return nGetVendorName();
  }

  /**
   * Gets the name of the vendoring organization
   *
   * @return the name of the vendor's organization
   */
  public static String getVendorOrganization() {
    return nGetVendorOrganization();
  }

  /**
   * Gets the address of the vendor group's webpage
   *
   * @return the address of the vendor's webpage
   */
  public static String getVendorURL() {
    return nGetVendorURL();
  }

  /**
   * Gets a concise description of the vendor in one line (ready for printing)
   *
   * @return a concise description of the vendor
   */
  public static String getVendorDescription() {
    return String.format("%s - %s (%s)", getVendorName(), nGetVendorOrganization(), getVendorURL());
  }

  /**
   * Gets a paragraph of text describing the reasoner and who made it (ready for printing)
   *
   * @return a paragraph describing the reasoner
   */
  public static String getInfo() {
    return String.format("%s\nVersion: %s\nDeveloped by: %s - %s\n%s",
      getDescription(),
      getVersion(),
      getVendorName(),
      getVendorOrganization(),
      getVendorURL());
  }

  /**
   * Gets the reasoner version number as an OWL API version; missing or non-numeric
   * components are set to zero
   *
   * @return the reasoner version as an OWL API version
   */
  public static Version getOWLReasonerVersion() {
    final int MAX_COMPONENTS = 4;
    String[] split = getVersion().split("\\.");
    int[] version = new int[MAX_COMPONENTS];
    for (int i = 0; i < MAX_COMPONENTS; i++) {
      try {
        version[i] = Integer.parseInt(split[i]);
      } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
        version[i] = 0;
      }
    }
    return new Version(version[0], version[1], version[2], version[3]);
  }

  /**
   * Returns the maximum resident set size of the reasoner process so far.
   *
   * @return the maximum resident set size achieved by the process so far
   */
  public static long getMaxRSS() {
    return nGetMaxRSS();
  }

  private ReasonerMetadata() {
  }

  static native String nGetName();

  static native String nGetDescription();

  static native String nGetVersion();

  static native String nGetVendorName();

  static native String nGetVendorOrganization();

  static native String nGetVendorURL();

  static native long nGetMaxRSS();
}
