/*
 * Parses a task name and one or three file paths, builds a Reasoner from the ontology, loads the
 * other two files as resources and requests, and prints one task's results. run holds all the
 * logic: it writes to the stream it is given and returns an exit code, which main only hands to
 * System.exit. print reads and sorts the resources and requests once, then prints one line per
 * class, per individual or per request, or sends every request and resource pair through match.
 * Listed entities are ordered by their printed names through StringUtils.naturalComparator.
 */
package it.garlevia.sisinflab.tinyme.cli;

import it.garlevia.sisinflab.tinyme.Contraction;
import it.garlevia.sisinflab.tinyme.EntityDescription;
import it.garlevia.sisinflab.tinyme.IndividualType;
import it.garlevia.sisinflab.tinyme.Reasoner;
import it.garlevia.sisinflab.tinyme.ReasonerFactory;
import it.garlevia.sisinflab.tinyme.ReasonerMetadata;
import it.garlevia.sisinflab.tinyme.SemanticDescription;
import it.garlevia.sisinflab.tinyme.util.StringUtils;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLRuntimeException;

/**
 * Command-line program: runs one reasoning task on an ontology and, for the matchmaking tasks, on
 * the resources and requests of two more ontology files, and prints the results.
 */
public final class Main {
    private static final String USAGE = "Usage: java -Djava.library.path=<native dir> -jar tinyme-cli.jar"
            + " <task> <ontology> [<resources> <requests>]";

    public static void main(String[] args) {
        System.exit(run(args, System.out));
    }

    /**
     * Runs the task named by args[0] and returns the exit code: 0 on success, 1 on a usage error or
     * a file that cannot be loaded.
     */
    static int run(String[] args, PrintStream out) {
        // Only 2 or 4 arguments reach fromString; any other count, such as 3, yields NONE, which
        // leads to the usage text and exit code 1.
        ReasoningTask task = args.length == 2 || args.length == 4
                ? ReasoningTask.fromString(args[0]) : ReasoningTask.NONE;
        // The tasks from SUBSUMPTION on work on resources and requests.
        if (task == ReasoningTask.NONE
                || (task.compareTo(ReasoningTask.SUBSUMPTION) >= 0 && args.length < 4)) {
            out.println(ReasonerMetadata.getInfo());
            out.println(USAGE);
            out.println("Tasks: " + String.join(", ", ReasoningTask.allStrings()));
            return 1;
        }

        Reasoner reasoner;
        // path is reassigned before each load so that the error message names the file that
        // failed, not always the ontology.
        String path = args[1];
        try {
            reasoner = ReasonerFactory.newReasoner(path);
            if (args.length == 4) {
                path = args[2];
                reasoner.loadIndividuals(path, IndividualType.RESOURCE);
                path = args[3];
                reasoner.loadIndividuals(path, IndividualType.REQUEST);
            }
        } catch (OWLOntologyCreationException | OWLRuntimeException e) {
            // String.valueOf turns a null message into the text null; \R matches any line break,
            // so only the first line of a multi-line message is printed.
            String message = String.valueOf(e.getMessage()).trim().split("\\R")[0];
            out.println("Error: cannot load " + path + ": " + message);
            return 1;
        }

        // Reached only after every file has loaded; any other exception propagates out of run.
        print(reasoner, task, out);
        return 0;
    }

    private static void print(Reasoner reasoner, ReasoningTask task, PrintStream out) {
        // Both lists are fetched and sorted before the switch, even for tasks that never read
        // them.
        List<EntityDescription<OWLNamedIndividual>> resources =
                sorted(reasoner.getIndividuals(IndividualType.RESOURCE));
        List<EntityDescription<OWLNamedIndividual>> requests =
                sorted(reasoner.getIndividuals(IndividualType.REQUEST));

        switch (task) {
            case TBOX:
                for (EntityDescription<OWLClass> desc : sorted(reasoner.getTBox()))
                    out.println(name(desc.getEntity()) + ": " + desc);
                break;
            case ABOX:
                for (EntityDescription<OWLNamedIndividual> desc : sorted(reasoner.getABox()))
                    out.println(name(desc.getEntity()) + ": " + desc);
                break;
            case CLASSIFICATION:
                // classify runs first so that the class hierarchy is precomputed before the direct
                // superclasses of each class are asked for.
                reasoner.classify();
                for (EntityDescription<OWLClass> desc : sorted(reasoner.getTBox()))
                    out.println(name(desc.getEntity()) + ": "
                            + names(reasoner.getDirectSuperClasses(desc.getEntity())));
                break;
            case COHERENCE:
                out.println("Coherent: " + reasoner.isCoherent());
                // getEntitiesMinusBottom drops owl:Nothing from the unsatisfiable node, so only
                // the other unsatisfiable classes are listed.
                out.println("Unsatisfiable classes: "
                        + names(reasoner.getUnsatisfiableClasses().getEntitiesMinusBottom()));
                break;
            case NORMALIZATION:
                // normalize works in place, so it gets a copy of the core's description.
                for (EntityDescription<OWLClass> desc : sorted(reasoner.getTBox()))
                    out.println(name(desc.getEntity()) + ": "
                            + reasoner.normalize(reasoner.getDataFactory().copy(desc)));
                break;
            case SATISFIABILITY:
                for (EntityDescription<OWLClass> desc : sorted(reasoner.getTBox()))
                    out.println(name(desc.getEntity()) + ": " + reasoner.isSatisfiable(desc.getEntity()));
                break;
            case MAX_PENALTY:
                for (EntityDescription<OWLNamedIndividual> request : requests)
                    out.println(name(request.getEntity()) + ": " + reasoner.maxPenalty(request.getEntity()));
                break;
            case COVERING:
                for (EntityDescription<OWLNamedIndividual> request : requests)
                    out.println(name(request.getEntity()) + ": " + reasoner.covering(request.getEntity()));
                break;
            default:
                // The remaining tasks take one resource and one request: requests form the outer
                // loop and resources the inner, both in name order, so 2 requests and 3 resources
                // print 6 lines.
                for (EntityDescription<OWLNamedIndividual> request : requests)
                    for (EntityDescription<OWLNamedIndividual> resource : resources)
                        out.println(name(request.getEntity()) + ", " + name(resource.getEntity()) + ": "
                                + match(reasoner, task, resource.getEntity(), request.getEntity()));
                break;
        }
    }

    /**
     * The result of a task that works on one resource and one request; its toString is printed.
     */
    private static Object match(Reasoner reasoner, ReasoningTask task,
        OWLNamedIndividual resource, OWLNamedIndividual request) {
        switch (task) {
            case SUBSUMPTION:
                return reasoner.isSubsumed(resource, request);
            case COMPATIBILITY:
                return reasoner.isCompatible(resource, request);
            case ABDUCTION:
                return reasoner.abduction(resource, request);
            case CONTRACTION:
                return reasoner.contraction(resource, request);
            case BONUS:
                return reasoner.bonus(resource, request);
            case DIFFERENCE:
                // Unlike the other cases, the request is passed first, so the result is what the
                // request holds that the resource does not meet.
                return reasoner.difference(request, resource);
            default:
                // A compatible pair needs nothing given up, so abduction alone gives the answer;
                // only an incompatible pair goes through contraction first.
                if (reasoner.isCompatible(resource, request))
                    return reasoner.abduction(resource, request);
                // What the request keeps after the contraction is abduced against the resource;
                // the description variant of abduction does not unfold, so the resource is
                // normalized first.
                Contraction contraction = reasoner.contraction(resource, request);
                // The copy is needed because getDescription lends out a description owned by the
                // core, which cannot be changed, while normalize changes its argument.
                SemanticDescription normalized = reasoner.normalize(
                        reasoner.getDataFactory().copy(reasoner.getDescription(resource)));
                // The two results are joined as text: the contraction's string followed directly
                // by the abduction's.
                return contraction.toString() + reasoner.abduction(normalized, contraction.getKeep());
        }
    }

    private static <T extends OWLEntity> List<EntityDescription<T>> sorted(
        Stream<EntityDescription<T>> box) {
        // Entities are compared by their printed names, so the order depends only on
        // StringUtils.stringForEntity and the natural comparator, not on the order of the stream.
        Comparator<OWLEntity> byName =
                Comparator.comparing(StringUtils::stringForEntity, StringUtils.naturalComparator());
        return box.sorted(Comparator.comparing(EntityDescription::getEntity, byName))
                .collect(Collectors.toList());
    }

    private static String names(Collection<? extends OWLEntity> entities) {
        // Names are sorted as strings and joined with a comma and a space; an empty collection
        // gives an empty string.
        return entities.stream().map(Main::name)
                .sorted(StringUtils.naturalComparator())
                .collect(Collectors.joining(", "));
    }

    private static String name(OWLEntity entity) {
        return StringUtils.stringForEntity(entity);
    }

    /**
     * No instances: every member is static.
     */
    private Main() {
    }
}
