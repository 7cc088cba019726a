/*
 * Checks the reasoner's standard inferences over shop.owl, from building reasoners and reading
 * back the knowledge base to freeing native memory, loading individuals, classification,
 * coherence, normalization, clashes and subsumption. setUp gives each test a fresh reasoner with
 * only shop.owl loaded, so loads and unloads in one test cannot affect another. Helpers build OWL
 * API expressions in the shop namespace, and sat and sub wrap them in new descriptions for the
 * description-level checks. describe and names reduce results to printed short names, so expected
 * values are compared as text rather than as objects.
 */
package it.garlevia.sisinflab.tinyme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.garlevia.sisinflab.tinyme.util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectAllValuesFrom;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.reasoner.ClassExpressionNotInProfileException;
import org.semanticweb.owlapi.reasoner.InferenceType;
import org.semanticweb.owlapi.reasoner.UnsupportedEntailmentTypeException;
import org.semanticweb.owlapi.util.Version;

/**
 * Tests of the standard inferences of Reasoner over shop.owl (and incoherent.owl); every expected
 * value is worked out by hand from native-core.md and the ontology files.
 */
class ReasonerTest {
    /**
     * Every IRI built by iri, and so by cls, prop and ind, falls in this namespace.
     */
    private static final String SHOP = "http://example.org/shop#";

    private Reasoner r;
    private DataFactory df;
    private OWLDataFactory o;

    /**
     * Runs before each test rather than once, so every test starts from a reasoner holding only
     * shop.owl and its one individual, myLaptop.
     */
    @BeforeEach
    void setUp() throws Exception {
        r = ReasonerFactory.newReasoner(path("shop.owl"));
        df = r.getDataFactory();
        o = r.getOWLDataFactory();
    }

    @Test
    void createsReasonersFromEverySource() throws Exception {
        // Loaded separately through the OWL API so the same ontology object can go both to
        // newReasoner and to the OWLReasonerFactory route.
        OWLOntology ontology = OWLManager.createOWLOntologyManager()
                .loadOntologyFromOntologyDocument(new File(path("shop.owl")));
        Reasoner fromStream;
        try (InputStream in = ReasonerTest.class.getResourceAsStream("/shop.owl")) {
            fromStream = ReasonerFactory.newReasoner(in);
        }
        // createReasoner is declared to return an OWL API reasoner; the cast relies on it being
        // this library's Reasoner.
        Reasoner fromFactory = (Reasoner) new ReasonerFactory().createReasoner(ontology);
        // The four reasoners, built from a path, a stream, an ontology object and the factory,
        // must give the same subsumption answer and the same ABox, holding myLaptop alone.
        for (Reasoner each : List.of(r, fromStream, ReasonerFactory.newReasoner(ontology), fromFactory)) {
            assertTrue(each.isSubClass(iri("Laptop"), iri("Computer")));
            assertEquals(Set.of("myLaptop"), describe(each.getABox()).keySet());
        }
        // The factory route keeps the very ontology object it was given as its root.
        assertSame(ontology, fromFactory.getRootOntology());

        String version = ReasonerMetadata.getVersion();
        // The version must be three numbers joined by dots, and the OWL API Version reported by
        // the reasoner must give back the same three parts.
        assertTrue(version.matches("\\d+\\.\\d+\\.\\d+"), version);
        Version v = r.getReasonerVersion();
        assertEquals(version, v.getMajor() + "." + v.getMinor() + "." + v.getPatch());
        assertFalse(r.getReasonerName().isBlank());
        assertEquals(ReasonerMetadata.getName(), r.getReasonerName());
        assertEquals(r.getReasonerName(), new ReasonerFactory().getReasonerName());
        assertFalse(ReasonerMetadata.getDescription().isBlank());
        assertTrue(r.getReasonerInfo().contains(ReasonerMetadata.getDescription()));
        assertTrue(r.getReasonerInfo().contains(version));
    }

    @Test
    void loadsTheLibraryPackedInAJarNextToTheClasses(@TempDir Path dir) throws Exception {
        // mapLibraryName adds the platform's prefix and suffix to tinymejni, for example
        // libtinymejni.so on Linux.
        String libName = System.mapLibraryName("tinymejni");
        Path jar = dir.resolve("native.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry(libName));
            // The built library is copied from the directory named by java.library.path to the
            // root of the jar.
            Files.copy(Paths.get(System.getProperty("java.library.path"), libName), out);
        }
        URL classes = Reasoner.class.getProtectionDomain().getCodeSource().getLocation();
        URL owlapi = Version.class.getProtectionDomain().getCodeSource().getLocation();
        // With a null parent the loader delegates only to the bootstrap loader, so this project's
        // classes and the OWL API are loaded anew from these URLs, with native.jar listed first.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL(), classes, owlapi}, null)) {
            // Passing true runs ReasonerMetadata's static initialization under the new loader; its
            // name, read through reflection, must equal the one seen through the normal loader.
            Class<?> metadata = Class.forName(ReasonerMetadata.class.getName(), true, loader);
            assertEquals(ReasonerMetadata.getName(), metadata.getMethod("getName").invoke(null));
        }
    }

    @Test
    void readsBackTheKnowledgeBase() {
        Map<String, String> tbox = describe(r.getTBox());
        assertEquals(Set.of("Thing", "Nothing", "Device", "Computer", "PC", "Laptop", "Desktop",
                "Tablet", "Workstation", "OpenComputer", "OS", "Linux", "Windows"), tbox.keySet());
        // TBox entries are the told descriptions, not unfolded: Laptop names Computer but not
        // Device or PC.
        assertEquals("(Computer ∧ ¬Desktop ∧ ≤1hasScreen)", tbox.get("Laptop"));
        assertEquals("(Device ∧ PC)", tbox.get("Computer"));
        assertEquals("(Device ∧ ≥1hasScreen ∧ ≤1hasScreen)", tbox.get("Tablet"));
        assertEquals("(Computer ∧ ∀hasOS.Linux)", tbox.get("OpenComputer"));
        // A class with nothing told about it, such as Device, prints as Thing.
        assertEquals("Thing", tbox.get("Device"));
        assertEquals(tbox.get("Laptop"), r.getDescription(cls("Laptop")).toString());

        // The root ontology's individuals are loaded with type NONE
        assertEquals(Map.of("myLaptop", "(Laptop ∧ ≥2hasGPU)"), describe(r.getABox()));
        // With only the root ontology loaded, the NONE filter selects the same individuals as
        // getABox.
        assertEquals(describe(r.getABox()), describe(r.getIndividuals(IndividualType.NONE)));
        assertEquals(Map.of(), describe(r.getIndividuals(IndividualType.RESOURCE)));
        assertEquals("(Laptop ∧ ≥2hasGPU)", r.getIndividualDescription(iri("myLaptop")).toString());
    }

    @Test
    void buildsDescriptionsWithTheDataFactory() {
        OWLClassExpression linuxOnly = and(cls("Linux"), not(cls("Windows")));
        // someValuesFrom hasOS.Linux is kept only as at-least 1 hasOS, losing its filler, and the
        // exact cardinality 1 on hasScreen becomes both at-least 1 and at-most 1, as the expected
        // text shows.
        SemanticDescription d = df.newDescription(and(
                cls("Laptop"),
                not(cls("Desktop")),
                o.getOWLObjectSomeValuesFrom(prop("hasOS"), cls("Linux")),
                min(2, "hasGPU"),
                max(3, "hasGPU"),
                o.getOWLObjectExactCardinality(1, prop("hasScreen")),
                only("hasOS", linuxOnly),
                // Neither a union nor the complement of an expression can be held: both are dropped
                o.getOWLObjectUnionOf(cls("Tablet"), cls("Desktop")),
                not(linuxOnly)));
        // Parts print in groups: atomic concepts, negated concepts, at-least roles, at-most roles,
        // then universals.
        String text = "(Laptop ∧ ¬Desktop ∧ ≥1hasOS ∧ ≥1hasScreen ∧ ≥2hasGPU ∧ ≤1hasScreen"
                + " ∧ ≤3hasGPU ∧ ∀hasOS.(Linux ∧ ¬Windows))";
        assertEquals(text, d.toString());
        // OWL API intersections compare their operands as a set, so the argument order here need
        // not follow the printed order.
        assertEquals(and(cls("Laptop"), not(cls("Desktop")),
                min(1, "hasOS"),
                min(1, "hasScreen"),
                min(2, "hasGPU"),
                max(1, "hasScreen"),
                max(3, "hasGPU"),
                only("hasOS", linuxOnly)), d.asOWLObjectIntersectionOf());
        // Converting to an OWL expression and back again gives the same text.
        assertEquals(text, df.newDescription(d.asOWLObjectIntersectionOf()).toString());

        // A copy of a borrowed description is owned and changes apart from the original
        SemanticDescription copy = df.copy(r.getDescription(cls("OpenComputer")));
        SemanticDescription tablet = df.newDescription(cls("Tablet"));
        // intersect adds Tablet to the copy only; tablet itself stays as it was, as the checks
        // below show.
        copy.intersect(tablet);
        copy.addUniversalRole(df.newUniversalRole(only("hasScreen", cls("OS"))));
        assertEquals("(Computer ∧ Tablet ∧ ∀hasOS.Linux ∧ ∀hasScreen.OS)", copy.toString());
        assertEquals("Tablet", tablet.toString());
        assertEquals("(Computer ∧ ∀hasOS.Linux)", r.getDescription(cls("OpenComputer")).toString());
        // The description lent out by getDescription is read-only, so changing it throws.
        assertThrows(IllegalStateException.class,
                () -> r.getDescription(cls("OpenComputer")).addAtomicConcept(cls("Tablet")));
    }

    @Test
    void freesNativeMemoryOnceNothingReadsIt() throws Exception {
        // Only a weak reference holds this description, so it can be collected.
        WeakReference<SemanticDescription> dropped = new WeakReference<>(df.newDescription(cls("Laptop")));
        // Native data handed on, or read through a view, outlives the object it came from
        UniversalRole role = df.newUniversalRole(prop("hasOS"), df.newDescription(cls("Linux")));
        SemanticDescription filler = df.newDescription(only("hasScreen", cls("Tablet")))
                .getUniversalRoles().findFirst().get().getFiller();
        SemanticDescription hypothesis = r.abduction(df.newDescription(cls("Laptop")),
                df.newDescription(and(cls("Laptop"), cls("OS")))).getHypothesis();
        EntityDescription<OWLNamedIndividual> loaded = df.newIndividualDescription(iri("myDesktop"));
        loaded.addAtomicConcept(iri("Desktop"));
        r.loadIndividual(loaded, IndividualType.RESOURCE);
        // Drops the test's last reference to the loaded description; the core must still hold its
        // data, as checked below.
        loaded = null;
        // Up to 200 rounds of System.gc with a 10 ms pause, so about two seconds at most, stopping
        // as soon as the weak reference clears.
        for (int i = 0; i < 200 && dropped.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(dropped.get());
        // A further pause lets any native frees that follow collection run before the values are
        // read.
        Thread.sleep(100);
        // New descriptions would take the place of any freed too soon
        List<SemanticDescription> fresh = Stream.generate(() -> df.newDescription(cls("Windows")))
                .limit(20).collect(Collectors.toList());
        // Each object built above must still print its own content; had its native data been freed
        // and reused, it would show the Windows descriptions just made.
        assertEquals("∀hasOS.Linux", role.toString());
        assertEquals("Tablet", filler.toString());
        assertEquals("OS", hypothesis.toString());
        assertEquals("Desktop", r.getIndividualDescription(iri("myDesktop")).toString());
        assertEquals("Windows", fresh.get(0).toString());
    }

    @Test
    void loadsAndUnloadsIndividuals() throws Exception {
        // A hand-built resource: told Desktop and at-most 0 hasGPU.
        EntityDescription<OWLNamedIndividual> d = df.newIndividualDescription(iri("myDesktop"));
        d.addAtomicConcept(iri("Desktop"));
        d.addLessThanRole(iri("hasGPU"), 0);
        // Each load call returns the reasoner, so the calls chain; gpuBox, loaded from
        // resources.owl, is then retyped ANY.
        r.loadIndividual(d, IndividualType.RESOURCE)
                .loadIndividuals(path("resources.owl"), IndividualType.RESOURCE)
                .loadIndividuals(path("requests.owl"), IndividualType.REQUEST)
                .tellIndividualType(iri("gpuBox"), IndividualType.ANY);
        // Loading hands d's native data to the core, so d no longer owns it.
        assertFalse(d.isOwned());
        String desktopB = "(Desktop ∧ ≥1hasOS ∧ ≥2hasGPU ∧ ∀hasOS.Windows)";
        assertEquals(Map.of("myDesktop", "(Desktop ∧ ≤0hasGPU)",
                "laptopA", "(Laptop ∧ ≥1hasGPU ∧ ≥1hasOS ∧ ∀hasOS.Linux)",
                "desktopB", desktopB,
                "gpuBox", "≥2hasGPU"), describe(r.getIndividuals(IndividualType.RESOURCE)));
        // After retyping to ANY, gpuBox is listed under the RESOURCE, REQUEST and ANY filters
        // alike.
        assertEquals(Set.of("wantOpenWorkstation", "wantDesktop", "wantOpenTablet", "wantAnyComputer", "gpuBox"),
                describe(r.getIndividuals(IndividualType.REQUEST)).keySet());
        assertEquals(Set.of("gpuBox"), describe(r.getIndividuals(IndividualType.ANY)).keySet());
        // NONE selects every loaded individual once: myLaptop, myDesktop, laptopA, desktopB,
        // gpuBox and the four want individuals make 9.
        assertEquals(9, describe(r.getIndividuals(IndividualType.NONE)).size());

        // gpuBox is RESOURCE and REQUEST, so the REQUEST filter unloads it too
        r.unloadIndividual(iri("laptopA")).unloadIndividuals(IndividualType.REQUEST);
        // The 9 individuals minus laptopA and the five of type REQUEST, the four wants and gpuBox,
        // leave these 3.
        assertEquals(Set.of("myLaptop", "myDesktop", "desktopB"), describe(r.getABox()).keySet());

        // A borrowed description is copied into the core; loading again replaces the individual
        r.loadIndividual(r.getIndividualDescription(iri("desktopB")), IndividualType.REQUEST);
        // Loading desktopB again as REQUEST replaces its RESOURCE entry rather than adding one, so
        // RESOURCE keeps only myDesktop and the ABox still counts 3.
        assertEquals(Map.of("desktopB", desktopB), describe(r.getIndividuals(IndividualType.REQUEST)));
        assertEquals(Set.of("myDesktop"), describe(r.getIndividuals(IndividualType.RESOURCE)).keySet());
        assertEquals(3, describe(r.getABox()).size());
    }

    @Test
    void classifiesTheOntology() {
        // The hierarchy counts as precomputed only after classify, and classify does not
        // precompute class assertions.
        assertFalse(r.isPrecomputed(InferenceType.CLASS_HIERARCHY));
        r.classify();
        assertTrue(r.isPrecomputed(InferenceType.CLASS_HIERARCHY));
        assertFalse(r.isPrecomputed(InferenceType.CLASS_ASSERTIONS));

        // Computer and PC are equivalent, so they share one node.
        assertEquals(Set.of("Computer", "PC"), names(r.getEquivalentClasses(cls("PC")).getEntities()));
        assertEquals(Set.of("Thing"), names(r.getTopClassNode().getEntities()));
        assertEquals(Set.of("Nothing"), names(r.getBottomClassNode().getEntities()));
        assertEquals(Set.of("Nothing"), names(r.getUnsatisfiableClasses().getEntities()));
        // getFlattened merges the node set into one set of classes; Thing's direct subclasses here
        // are Device and OS.
        assertEquals(Set.of("Device", "OS"), names(r.getSubClasses(o.getOWLThing(), true).getFlattened()));
        assertEquals(Set.of("Laptop", "Desktop", "Workstation", "OpenComputer"),
                names(r.getSubClasses(cls("Computer"), true).getFlattened()));
        // The indirect query adds Nothing, which the direct one leaves out; a leaf such as Laptop
        // has Nothing as its only direct subclass.
        assertEquals(Set.of("Laptop", "Desktop", "Workstation", "OpenComputer", "Nothing"),
                names(r.getSubClasses(cls("Computer"), false).getFlattened()));
        assertEquals(Set.of("Nothing"), names(r.getSubClasses(cls("Laptop"), true).getFlattened()));
        // Laptop's direct superclass node holds both Computer and PC.
        assertEquals(Set.of("Computer", "PC"), names(r.getSuperClasses(cls("Laptop"), true).getFlattened()));
        assertEquals(Set.of("Computer", "PC", "Device", "Thing"),
                names(r.getSuperClasses(cls("Laptop"), false).getFlattened()));
        assertTrue(r.getSuperClasses(o.getOWLThing(), true).isEmpty());
        // The direct superclasses of Nothing are the classes with no named subclass.
        assertEquals(Set.of("Laptop", "Desktop", "Workstation", "OpenComputer", "Tablet", "Linux", "Windows"),
                names(r.getDirectSuperClasses(o.getOWLNothing())));
        assertEquals(Set.of("Desktop"), names(r.getDisjointClasses(cls("Laptop")).getFlattened()));

        assertTrue(r.isEntailed(o.getOWLSubClassOfAxiom(cls("Laptop"), cls("Device"))));
        assertFalse(r.isEntailed(o.getOWLSubClassOfAxiom(cls("Device"), cls("Laptop"))));
        assertTrue(r.isEntailed(o.getOWLEquivalentClassesAxiom(cls("Computer"), cls("PC"))));
        assertFalse(r.isEntailed(o.getOWLEquivalentClassesAxiom(cls("Computer"), cls("Device"))));
        // Class assertions and a subsumer built from a cardinality restriction are not supported
        // as entailments, and a query class other than a named class is rejected.
        assertThrows(UnsupportedEntailmentTypeException.class,
                () -> r.isEntailed(o.getOWLClassAssertionAxiom(cls("Laptop"), ind("myLaptop"))));
        assertThrows(UnsupportedEntailmentTypeException.class,
                () -> r.isEntailed(o.getOWLSubClassOfAxiom(cls("Laptop"), max(1, "hasScreen"))));
        assertThrows(ClassExpressionNotInProfileException.class,
                () -> r.getSubClasses(and(cls("Laptop"), cls("Tablet")), true));
    }

    @Test
    void checksCoherence() throws Exception {
        assertTrue(r.isCoherent());
        assertTrue(r.isConsistent());

        // In incoherent.owl the class CatDog is unsatisfiable; both coherence and consistency are
        // reported false, while Cat stays satisfiable.
        Reasoner broken = ReasonerFactory.newReasoner(path("incoherent.owl"));
        assertFalse(broken.isCoherent());
        assertFalse(broken.isConsistent());
        assertEquals(Set.of("Nothing", "CatDog"), names(broken.getUnsatisfiableClasses().getEntities()));
        assertFalse(broken.isSatisfiable(broken.getDataFactory()
                .getOWLClass(IRI.create("http://example.org/broken#CatDog"))));
        assertTrue(broken.isSatisfiable(broken.getDataFactory()
                .getOWLClass(IRI.create("http://example.org/broken#Cat"))));
    }

    @Test
    void normalizesAndFolds() {
        SemanticDescription d = df.newDescription(and(o.getOWLThing(), cls("Workstation"), cls("Laptop"),
                only("hasOS", cls("Linux")), only("hasOS", max(0, "hasGPU"))));
        // Bounds in the order 1, 3, then 2 from Workstation, and 2, 0, then 1 from Laptop: neither
        // the first nor the last one wins
        d.addGreaterThanRole(iri("hasGPU"), 1);
        d.addGreaterThanRole(iri("hasGPU"), 3);
        d.addLessThanRole(iri("hasScreen"), 2);
        d.addLessThanRole(iri("hasScreen"), 0);
        // Unfolded through Computer ≡ PC (a cycle); the two universals merge and their filler is
        // unfolded; owl:Thing goes
        assertSame(d, r.normalize(d));
        assertEquals("(Computer ∧ Device ∧ Laptop ∧ PC ∧ Workstation ∧ ¬Desktop ∧ ≥3hasGPU ∧ ≤0hasScreen"
                + " ∧ ∀hasOS.(Linux ∧ OS ∧ ¬Windows ∧ ≤0hasGPU))", d.toString());

        // Folding a normalized Laptop or Workstation gives back the single class name.
        assertEquals("Laptop", r.fold(r.normalize(df.newDescription(cls("Laptop")))).toString());
        assertEquals("Workstation", r.fold(r.normalize(df.newDescription(cls("Workstation")))).toString());
    }

    @Test
    void findsEveryKindOfClash() {
        assertTrue(r.isSatisfiable(cls("Tablet")));
        assertFalse(r.isSatisfiable(o.getOWLNothing()));
        // isSatisfiable on a class expression accepts a named class but rejects a complement.
        assertThrows(ClassExpressionNotInProfileException.class, () -> r.isSatisfiable(not(cls("Laptop"))));

        assertTrue(sat(cls("Laptop"), min(2, "hasGPU")));
        // One clash each: owl:Nothing, a concept with its own negation, Laptop's told negation of
        // Desktop, and an at-least above an at-most.
        assertFalse(sat(o.getOWLNothing()));
        assertFalse(sat(cls("Linux"), not(cls("Linux"))));
        assertFalse(sat(cls("Laptop"), cls("Desktop")));
        assertFalse(sat(min(2, "hasGPU"), max(1, "hasGPU")));
        // Equal bounds do not clash; only an at-least greater than the at-most does.
        assertTrue(sat(min(1, "hasGPU"), max(1, "hasGPU")));
        OWLClassExpression noOS = only("hasOS", and(cls("Linux"), cls("Windows")));
        // A universal whose filler clashes, Linux with Windows, clashes only when an at-least on
        // the same property asks for a value.
        assertFalse(sat(noOS, min(1, "hasOS")));
        assertTrue(sat(noOS));

        assertTrue(r.isConsistent(iri("myLaptop")));
        EntityDescription<OWLNamedIndividual> bad = df.newIndividualDescription(iri("badBox"));
        // Workstation brings at-least 2 hasGPU, which clashes with at-most 1.
        bad.add(and(cls("Workstation"), max(1, "hasGPU")));
        r.loadIndividual(bad, IndividualType.RESOURCE);
        assertFalse(r.isConsistent(iri("badBox")));
    }

    @Test
    void decidesSubsumption() throws Exception {
        assertTrue(r.isSubClass(iri("Laptop"), iri("PC")));
        assertFalse(r.isSubClass(iri("Laptop"), iri("Desktop")));
        assertTrue(r.isSubClass(iri("Workstation"), iri("Computer")));
        assertFalse(r.isSubClass(iri("Computer"), iri("Workstation")));
        assertTrue(r.isSubClass(o.getOWLNothing(), cls("Laptop")));

        r.loadIndividuals(path("resources.owl"), IndividualType.RESOURCE)
                .loadIndividuals(path("requests.owl"), IndividualType.REQUEST);
        assertTrue(r.isInstance(ind("myLaptop"), cls("Laptop")));
        // myLaptop is not told Workstation, yet counts as an instance of it.
        assertTrue(r.isInstance(ind("myLaptop"), cls("Workstation")));
        assertFalse(r.isInstance(ind("myLaptop"), cls("OpenComputer")));
        assertTrue(r.isInstance(ind("laptopA"), cls("OpenComputer")));
        assertFalse(r.isInstance(ind("desktopB"), cls("OpenComputer")));
        // isSubsumed(a, b) holds when a's description is below b's: myLaptop's at-least 2 hasGPU
        // meets gpuBox's, while laptopA's at-least 1 does not.
        assertTrue(r.isSubsumed(iri("myLaptop"), iri("gpuBox")));
        assertFalse(r.isSubsumed(iri("gpuBox"), iri("myLaptop")));
        assertFalse(r.isSubsumed(iri("laptopA"), iri("gpuBox")));
        assertTrue(r.isSubsumed(iri("desktopB"), iri("wantAnyComputer")));
        assertFalse(r.isSubsumed(iri("desktopB"), iri("wantOpenWorkstation")));

        OWLClassExpression onlyLinux = only("hasOS", cls("Linux"));
        assertTrue(sub(onlyLinux, only("hasOS", cls("OS"))));
        assertFalse(sub(only("hasOS", cls("OS")), onlyLinux));
        // At-most 0 on hasOS is below any universal on hasOS, and a smaller at-most is below a
        // larger one.
        assertTrue(sub(max(0, "hasOS"), onlyLinux));
        assertTrue(sub(cls("Laptop"), only("hasOS", o.getOWLThing())));
        assertTrue(sub(max(1, "hasScreen"), max(2, "hasScreen")));
        assertFalse(sub(max(2, "hasScreen"), max(1, "hasScreen")));
        assertTrue(sub(cls("Laptop"), not(cls("Desktop"))));
        assertFalse(sub(cls("Computer"), not(cls("Desktop"))));
        // Linux with Windows is unsatisfiable, so it is below any description, even an unrelated
        // one such as Desktop.
        assertTrue(sub(and(cls("Linux"), cls("Windows")), cls("Desktop")));
    }

    // Helpers

    private static String path(String name) throws Exception {
        // Resolves a test resource on the class path to a file system path.
        return Paths.get(ReasonerTest.class.getResource("/" + name).toURI()).toString();
    }

    private static IRI iri(String name) {
        return IRI.create(SHOP + name);
    }

    private OWLClass cls(String name) {
        return o.getOWLClass(iri(name));
    }

    private OWLObjectProperty prop(String name) {
        return o.getOWLObjectProperty(iri(name));
    }

    private OWLNamedIndividual ind(String name) {
        return o.getOWLNamedIndividual(iri(name));
    }

    private OWLClassExpression and(OWLClassExpression... operands) {
        return o.getOWLObjectIntersectionOf(operands);
    }

    private OWLClassExpression not(OWLClassExpression operand) {
        return o.getOWLObjectComplementOf(operand);
    }

    private OWLClassExpression min(int n, String property) {
        return o.getOWLObjectMinCardinality(n, prop(property));
    }

    private OWLClassExpression max(int n, String property) {
        return o.getOWLObjectMaxCardinality(n, prop(property));
    }

    private OWLObjectAllValuesFrom only(String property, OWLClassExpression filler) {
        return o.getOWLObjectAllValuesFrom(prop(property), filler);
    }

    /**
     * Wraps the parts in an intersection, even a single part, and checks that description.
     */
    private boolean sat(OWLClassExpression... parts) {
        return r.isSatisfiable(df.newDescription(and(parts)));
    }

    /**
     * True when the first description is below the second, both built as new descriptions.
     */
    private boolean sub(OWLClassExpression subsumed, OWLClassExpression subsumer) {
        return r.isSubsumed(df.newDescription(subsumed), df.newDescription(subsumer));
    }

    /**
     * Collected into a set, so order is lost and equal names collapse.
     */
    private static Set<String> names(Collection<? extends OWLEntity> entities) {
        return entities.stream().map(StringUtils::stringForEntity).collect(Collectors.toSet());
    }

    private static Map<String, String> describe(Stream<? extends EntityDescription<?>> box) {
        // toMap throws IllegalStateException on a repeated key, so two entities printing the same
        // name in one box fail the test.
        return box.collect(Collectors.toMap(d -> StringUtils.stringForEntity(d.getEntity()), Object::toString));
    }
}
