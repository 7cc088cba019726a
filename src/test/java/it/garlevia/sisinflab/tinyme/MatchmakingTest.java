package it.garlevia.sisinflab.tinyme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLObjectProperty;

/**
 * Matchmaking inferences of Reasoner on the resources and requests of the shop ontology. Expected
 * values are worked out by hand from native-core.md; for example norm(wantOpenWorkstation) is
 * Computer, PC, Device, at-least 2 hasGPU, all hasOS.(Linux, OS, not Windows).
 */
class MatchmakingTest {
    private static Reasoner reasoner;
    private static DataFactory df;
    private static OWLDataFactory owl;

    @BeforeAll
    static void load() throws Exception {
        reasoner = ReasonerFactory.newReasoner(path("shop.owl"))
                .loadIndividuals(path("resources.owl"), IndividualType.RESOURCE)
                .loadIndividuals(path("requests.owl"), IndividualType.REQUEST);
        df = reasoner.getDataFactory();
        owl = reasoner.getOWLDataFactory();
    }

    private static String path(String name) throws Exception {
        return new File(MatchmakingTest.class.getResource("/" + name).toURI()).getPath();
    }

    private static IRI iri(String name) {
        return IRI.create("http://example.org/shop#" + name);
    }

    private static OWLClass cls(String name) {
        return owl.getOWLClass(iri(name));
    }

    private static OWLObjectProperty prop(String name) {
        return owl.getOWLObjectProperty(iri(name));
    }

    private static OWLClassExpression min(int n, String property) {
        return owl.getOWLObjectMinCardinality(n, prop(property));
    }

    private static OWLClassExpression max(int n, String property) {
        return owl.getOWLObjectMaxCardinality(n, prop(property));
    }

    private static OWLClassExpression all(String property, OWLClassExpression... filler) {
        return owl.getOWLObjectAllValuesFrom(prop(property), and(filler));
    }

    private static OWLClassExpression and(OWLClassExpression... parts) {
        return parts.length == 1 ? parts[0] : owl.getOWLObjectIntersectionOf(parts);
    }

    private static SemanticDescription desc(OWLClassExpression... parts) {
        return df.newDescription(and(parts));
    }

    private static List<String> names(Composition composition) {
        return composition.getCoverResources()
                .map(e -> e.getEntity().getIRI().getShortForm())
                .collect(Collectors.toList());
    }

    @Test
    void compatibilityOfIndividuals() {
        assertTrue(reasoner.isCompatible(iri("laptopA"), iri("wantOpenWorkstation")));
        // at-least 1 hasOS with all hasOS.(Windows, Linux, ...), Linux and Windows disjoint
        assertFalse(reasoner.isCompatible(iri("desktopB"), iri("wantOpenWorkstation")));
    }

    @Test
    void compatibilityOfDescriptionsUnfoldsAndFollowsEachClash() {
        SemanticDescription laptop = desc(cls("Laptop"));
        assertTrue(reasoner.isCompatible(laptop, desc(cls("Workstation"))));
        // Laptop's told not Desktop
        assertFalse(reasoner.isCompatible(laptop, desc(cls("Desktop"))));
        // Tablet's told at-most 1 hasScreen
        assertFalse(reasoner.isCompatible(desc(cls("Tablet")), desc(min(2, "hasScreen"))));
        assertFalse(reasoner.isCompatible(laptop, desc(owl.getOWLNothing())));
        // an unsatisfiable filler clashes only with an at-least on its property
        SemanticDescription linuxOnly = desc(all("hasOS", cls("Linux")));
        assertTrue(reasoner.isCompatible(linuxOnly, desc(all("hasOS", cls("Windows")))));
        assertFalse(reasoner.isCompatible(linuxOnly,
                desc(min(1, "hasOS"), all("hasOS", cls("Windows")))));
    }

    @Test
    void abductionOfIndividuals() {
        Abduction partial = reasoner.abduction(iri("laptopA"), iri("wantOpenWorkstation"));
        assertEquals("Hypothesis: ≥2hasGPU\nPenalty: 1.00\n", partial.toString());

        // no universal on hasOS in gpuBox: the whole universal goes, its filler counts
        Abduction withFiller = reasoner.abduction(iri("gpuBox"), iri("wantOpenWorkstation"));
        assertEquals("(Computer ∧ Device ∧ PC ∧ ∀hasOS.(Linux ∧ OS ∧ ¬Windows))",
                withFiller.getHypothesis().toString());
        assertEquals(6, withFiller.getPenalty(), 0.0);

        Abduction full = reasoner.abduction(iri("laptopA"), iri("wantAnyComputer"));
        assertEquals("Hypothesis: Thing\nPenalty: 0.00\n", full.toString());
    }

    @Test
    void abductionOfDescriptionsDoesNotUnfold() {
        SemanticDescription request = desc(cls("Computer"), all("hasOS", cls("Linux"), cls("OS")));

        // Laptop is not unfolded, so Computer is missing; the filler loses only OS
        Abduction partial = reasoner.abduction(
                desc(cls("Laptop"), all("hasOS", cls("OS"))), request);
        assertEquals("(Computer ∧ ∀hasOS.Linux)", partial.getHypothesis().toString());
        assertEquals(2, partial.getPenalty(), 0.0);

        // at-most 0 hasOS meets any universal on hasOS
        Abduction full = reasoner.abduction(desc(cls("Computer"), max(0, "hasOS")), request);
        assertEquals("Thing", full.getHypothesis().toString());
        assertEquals(0, full.getPenalty(), 0.0);
    }

    @Test
    void contractionOfIndividuals() {
        Contraction c = reasoner.contraction(iri("laptopA"), iri("wantDesktop"));
        // Desktop against not Desktop, not Laptop against Laptop, at-most 0 against at-least 1
        assertEquals("(Desktop ∧ ¬Laptop ∧ ≤0hasGPU)", c.getGiveUp().toString());
        assertEquals("(Computer ∧ Device ∧ PC ∧ ∀hasOS.(Linux ∧ OS ∧ ¬Windows))",
                c.getKeep().toString());
        assertTrue(reasoner.isCompatible(
                reasoner.getIndividualDescription(iri("laptopA")), c.getKeep()));
        assertEquals(3, c.getPenalty(), 0.0);
    }

    @Test
    void contractionOfDescriptionsSplitsUniversals() {
        SemanticDescription resource = desc(max(1, "hasGPU"),
                all("hasScreen", cls("Linux"), cls("Windows")), all("hasOS", cls("Linux")));
        SemanticDescription request = desc(owl.getOWLNothing(), min(2, "hasGPU"),
                min(1, "hasScreen"), all("hasOS", cls("Windows")));

        Contraction c = reasoner.contraction(resource, request);
        // owl:Nothing; at-least 2 against at-most 1; at-least 1 against an unsatisfiable filler;
        // the filler (Windows, OS, not Linux) against (Linux, OS, not Windows) splits
        assertEquals("(Nothing ∧ ≥1hasScreen ∧ ≥2hasGPU ∧ ∀hasOS.(Windows ∧ ¬Linux))",
                c.getGiveUp().toString());
        assertEquals("∀hasOS.OS", c.getKeep().toString());
        assertTrue(reasoner.isCompatible(resource, c.getKeep()));
        assertEquals(5, c.getPenalty(), 0.0);
    }

    @Test
    void bonusOfResourceOfferingMore() {
        Bonus b = reasoner.bonus(iri("laptopA"), iri("wantAnyComputer"));
        assertEquals("(Laptop ∧ ¬Desktop ∧ ≥1hasOS ∧ ≤1hasScreen ∧ ∀hasOS.(Linux ∧ OS ∧ ¬Windows))",
                b.getSurplus().toString());
        assertEquals(7, b.getIncentive(), 0.0);
    }

    @Test
    void differenceKeepsPartsOfLhsThatRhsDoesNotMeet() {
        assertEquals("(Laptop ∧ ¬Desktop ∧ ≥1hasOS ∧ ≤1hasScreen)",
                reasoner.difference(iri("laptopA"), iri("wantOpenWorkstation")).toString());
        // unfolded; Workstation is defined and never part of the difference
        assertEquals("≥2hasGPU",
                reasoner.difference(desc(cls("Workstation")), desc(cls("Laptop"))).toString());
    }

    @Test
    void maxPenalty() {
        assertEquals(7, reasoner.maxPenalty(iri("wantOpenWorkstation")), 0.0);
        // the told description, not unfolded: Computer, at-least 2 hasGPU, all hasOS.Linux
        assertEquals(3, reasoner.maxPenalty(
                reasoner.getIndividualDescription(iri("wantOpenWorkstation"))), 0.0);
        // merged: Computer, at-least 2 hasGPU, all hasOS.(Linux, OS)
        assertEquals(4, reasoner.maxPenalty(desc(cls("Computer"),
                min(2, "hasGPU"), min(1, "hasGPU"),
                all("hasOS", cls("Linux")), all("hasOS", cls("OS")))), 0.0);
    }

    @Test
    void coveringOfIndividuals() {
        Composition whole = reasoner.covering(iri("wantOpenWorkstation"));
        assertEquals(List.of("laptopA", "gpuBox"), names(whole));
        assertEquals("Cover resources: gpuBox, laptopA\nUncovered request: Thing\n",
                whole.toString());

        // gpuBox would leave (Tablet, at-least 1 hasScreen) as uncovered: not below, not taken
        Composition part = reasoner.covering(iri("wantOpenTablet"));
        assertEquals(List.of("laptopA"), names(part));
        assertEquals("(Tablet ∧ ≥1hasScreen)", part.getUncoveredRequest().toString());
    }

    @Test
    void coveringOfDescriptionSkipsIncompatibleResources() {
        // desktopB would leave the least uncovered, but clashes on hasOS; laptopA on Desktop
        Composition c = reasoner.covering(
                desc(cls("Desktop"), min(2, "hasGPU"), all("hasOS", cls("Linux"))));
        assertEquals(List.of("gpuBox"), names(c));
        assertEquals("(Computer ∧ Desktop ∧ Device ∧ PC ∧ ¬Laptop ∧ ∀hasOS.(Linux ∧ OS ∧ ¬Windows))",
                c.getUncoveredRequest().toString());
    }
}
