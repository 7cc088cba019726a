package it.garlevia.sisinflab.tinyme;

public enum IndividualType {
  /**
   * Represents an individual which is neither a resource, nor a request
   */
  NONE(0L),

  /**
   * Bitmask for resource individuals
   */
  RESOURCE(1L),

  /**
   * Bitmask for request individuals
   */
  REQUEST(2L),

  /**
   * Bitmask for any individual
   */
  ANY(RESOURCE.value | REQUEST.value);

  public final long value;

  IndividualType(long value) {
    this.value = value;
  }

  /**
   * True when every bit of type is also set here. For example, RESOURCE.isOfType(NONE) is true and
   * RESOURCE.isOfType(ANY) is false.
   */
  public boolean isOfType(IndividualType type) {
    return (value & type.value) == type.value;
  }
}
