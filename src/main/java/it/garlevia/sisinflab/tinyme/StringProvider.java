package it.garlevia.sisinflab.tinyme;

/**
 * An auxiliary class used internally by the native code,
 * allowing the access to Java strings provided by the Java code.
 * <p>
 * The class holds a reference to the provided {@link EntityMap},
 * used to resolve entity pointers into their IRI strings.
 */
final class StringProvider {

    /**
     * Pointers given to getString and getShortString must be known to this map.
     */
    private final EntityMap entityMap;

    StringProvider(EntityMap entityMap) {
        this.entityMap = entityMap;
    }

    String getString(long entityPtr) {
        return entityMap.getEntity(entityPtr).getIRI().toString();
    }

    String getShortString(long entityPtr) {
        // Returns only the IRI fragment, whereas getString returns the full IRI.
        return entityMap.getEntity(entityPtr).getIRI().getFragment();
    }
}
