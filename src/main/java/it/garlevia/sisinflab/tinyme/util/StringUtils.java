/*
 * Renders the reasoner's semantic descriptions and result objects as readable text, built bottom
 * up. Entity names come from IRI fragments, concept and role strings are combined into a
 * description string, and the result formatters wrap descriptions in labelled fields. Operator
 * symbols switch to ASCII when the os.name property contains "windows"; this is decided once, when
 * the class loads. Helpers cover timing output, Unicode decomposition, list joining, and a
 * comparator that orders values by their non-digit text and then by the number formed from their
 * digits.
 */
package it.garlevia.sisinflab.tinyme.util;

import it.garlevia.sisinflab.tinyme.Abduction;
import it.garlevia.sisinflab.tinyme.AtomicConcept;
import it.garlevia.sisinflab.tinyme.Bonus;
import it.garlevia.sisinflab.tinyme.CardinalityRole;
import it.garlevia.sisinflab.tinyme.Composition;
import it.garlevia.sisinflab.tinyme.Contraction;
import it.garlevia.sisinflab.tinyme.SemanticDescription;
import it.garlevia.sisinflab.tinyme.UniversalRole;

import java.math.BigInteger;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLEntity;

/**
 * Auxiliary class providing methods to apply transformations
 * to strings, specifically for semantic descriptions and entities.
 */
public final class StringUtils {

    /**
     * The fixed locale keeps the %.2f output using a dot as the decimal separator whatever the JVM
     * default locale is, so a penalty of 0.5 always prints "0.50".
     */
    private static final Locale defaultLocale = new Locale("en", "us", "posix");

    private static final Comparator<Object> naturalComparator = newNaturalComparator();

    /**
     * This is read once at class load, so a changed os.name property later has no effect on the
     * symbols chosen.
     */
    private static final boolean isWindows =
            System.getProperty("os.name").toLowerCase().contains("windows");

    public static String stringForIRI(IRI iri) {
        // A null fragment becomes the empty string, so every string built from an entity name can
        // be formatted without a null check.
        String str = iri.getFragment();
        return str != null ? str : "";
    }

    public static String stringForEntity(OWLEntity entity) {
        return stringForIRI(entity.getIRI());
    }

    public static String stringForAtomicConcept(AtomicConcept concept) {
        return stringForEntity(concept.getOWLClass());
    }

    public static String stringForNegatedConcept(AtomicConcept concept) {
        String not = isWindows ? "!" : "\u00ac";
        return String.format("%s%s", not, stringForAtomicConcept(concept));
    }

    public static String stringForCardinalityRole(CardinalityRole role) {
        // The cardinality comes directly before the property name with no separator, so
        // cardinality 2 with property hasPart prints "2hasPart".
        return String.format("%d%s", role.getCardinality(), stringForEntity(role.getObjectProperty()));
    }

    public static String stringForGreaterThanRole(CardinalityRole role) {
        String gt = isWindows ? ">=" : "\u2265";
        return String.format("%s%d%s", gt, role.getCardinality(), stringForEntity(role.getObjectProperty()));
    }

    public static String stringForLessThanRole(CardinalityRole role) {
        String lt = isWindows ? "<=" : "\u2264";
        return String.format("%s%d%s", lt, role.getCardinality(), stringForEntity(role.getObjectProperty()));
    }

    public static String stringForUniversalRole(UniversalRole role) {
        String format = isWindows ? "%s only %s" : "\u2200%s.%s";
        // The filler is rendered through stringForSemanticDescription, which recurses, and it is
        // parenthesised when it has two or more parts, as in "∀hasPart.(A ∧ B)".
        return String.format(format, stringForEntity(role.getProperty()), stringForSemanticDescription(role.getFiller()));
    }

    /**
     * Parts are grouped in a fixed order: atomic, negated, at-least, at-most, universal. Each
     * group is sorted by plain String order on its own, so the output does not depend on the order
     * of the source streams.
     */
    public static String stringForSemanticDescription(SemanticDescription desc) {
        ArrayList<String> components = new ArrayList<>();

        desc.getAtomicConcepts()
                .map(StringUtils::stringForAtomicConcept)
                .sorted().forEach(components::add);
        desc.getNegatedConcepts()
                .map(StringUtils::stringForNegatedConcept)
                .sorted().forEach(components::add);
        desc.getGreaterThanRoles()
                .map(StringUtils::stringForGreaterThanRole)
                .sorted().forEach(components::add);
        desc.getLessThanRoles()
                .map(StringUtils::stringForLessThanRole)
                .sorted().forEach(components::add);
        desc.getUniversalRoles()
                .map(StringUtils::stringForUniversalRole)
                .sorted().forEach(components::add);

        // A description with no parts prints as the top concept, "Thing".
        if (components.isEmpty()) {
            return "Thing";
        }

        String and = isWindows ? " & " : " \u2227 ";
        String joined = join(and, components);

        // Only two or more parts get parentheses, which keeps nested universal fillers
        // unambiguous, while a single part prints bare.
        return components.size() > 1 ? String.format("(%s)", joined) : joined;
    }

    public static String stringForAbduction(Abduction abduction) {
        String hypothesisStr = stringForSemanticDescription(abduction.getHypothesis());
        return String.format(defaultLocale, "Hypothesis: %s\nPenalty: %.2f\n",
                hypothesisStr, abduction.getPenalty());
    }

    public static String stringForBonus(Bonus bonus) {
        String surplusString = stringForSemanticDescription(bonus.getSurplus());
        return String.format(defaultLocale, "Surplus: %s\nIncentive: %.2f\n",
                surplusString, bonus.getIncentive());
    }

    public static String stringForContraction(Contraction contraction) {
        String keepString = stringForSemanticDescription(contraction.getKeep());
        String giveUpString = stringForSemanticDescription(contraction.getGiveUp());
        double penalty = contraction.getPenalty();

        return String.format(defaultLocale, "Keep: %s\nGive up: %s\nPenalty: %.2f\n",
                keepString, giveUpString, penalty);
    }

    public static String stringForComposition(Composition composition) {
        // Cover resource names are sorted alphabetically; an empty cover gives an empty string
        // through join.
        List<String> cover = composition.getCoverResources()
                .map(e -> StringUtils.stringForEntity(e.getEntity()))
                .sorted().collect(Collectors.toList());

        String coverString = join(", ", cover);

        String uncoveredString = stringForSemanticDescription(composition.getUncoveredRequest());

        return String.format("Cover resources: %s\nUncovered request: %s\n", coverString, uncoveredString);
    }

    /**
     * Returns a string representation of nanoseconds in milliseconds.
     *
     * @param elapsedNanos the nanoseconds to be converted and formatted.
     * @return a human-readable string representation of {@code elapsedNanos} milliseconds.
     */
    public static String millisFromNanos(long elapsedNanos) {
        // Dividing by a double keeps the fraction: 1,234,567 ns becomes 1.234567 and prints as
        // "1.23 ms".
        double nanosPerMillisecond = 1_000_000;

        double millis = elapsedNanos / nanosPerMillisecond;

        return String.format(Locale.US, "%.2f ms", millis);
    }

    public static String normalize(String string) {
        // NFD splits each precomposed character into a base letter and combining marks, so "é"
        // becomes "e" followed by U+0301.
        return Normalizer.normalize(string, Normalizer.Form.NFD);
    }

    public static String join(String delimiter, List<String> strings) {
        Iterator<String> iterator = strings.iterator();

        // An empty list gives the empty string, and a single element is returned without any
        // delimiter.
        if (!iterator.hasNext()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();

        builder.append(iterator.next());

        while (iterator.hasNext()) {
            builder.append(delimiter);
            builder.append(iterator.next());
        }
        return builder.toString();
    }

    public static Comparator<Object> naturalComparator() {
        return naturalComparator;
    }

    private static Comparator<Object> newNaturalComparator() {
        // Strings are compared first with their digits removed, and ties are broken numerically.
        // "item2" and "item10" both reduce to "item", then 2 < 10 puts item2 first, where plain
        // String order would not. BigInteger avoids overflow on long digit runs.
        return Comparator.comparing((Object o) -> o.toString().replaceAll("\\d", ""))
                .thenComparing(o -> {
                    // Joins all digits into one number, so "a1b2" compares as 12, however many
                    // digits there are.
                    String str = o.toString().replaceAll("\\D", "");
                    // Values without digits have no numeric part to compare
                    return str.isEmpty() ? BigInteger.ZERO : new BigInteger(str);
                });
    }

    private StringUtils() { }
}
