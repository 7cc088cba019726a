/*
 * Builds reasoners over OWL API ontologies and registers each with one native memory manager
 * shared by every reasoner this class creates. Each reasoner gets its own entity map and data
 * factory built from its ontology; the stream and path overloads first load the ontology into a
 * new OWL API manager. The OWLReasonerFactory methods all delegate to the same construction,
 * ignoring any configuration and making no difference between buffering and non-buffering.
 */
package it.garlevia.sisinflab.tinyme;

import java.io.File;
import java.io.InputStream;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.reasoner.OWLReasoner;
import org.semanticweb.owlapi.reasoner.OWLReasonerConfiguration;
import org.semanticweb.owlapi.reasoner.OWLReasonerFactory;

/**
 * Factory for creating {@link Reasoner} instances
 */
public final class ReasonerFactory implements OWLReasonerFactory {
  /**
   * Created when the class is initialized, which also starts the manager's daemon thread.
   */
  private static final NativeMemoryManager memoryManager = new NativeMemoryManager();

  /**
   * Create a reasoner for a given {@code ontology}
   *
   * @param ontology an ontology for the reasoner
   * @return a new {@link Reasoner} instance for the ontology
   */
  public static Reasoner newReasoner(OWLOntology ontology) {
    OWLDataFactory owlDataFactory = ontology.getOWLOntologyManager().getOWLDataFactory();
    EntityMap entityMap = new EntityMap(ontology);
    DataFactory dataFactory = new DataFactory(owlDataFactory, memoryManager, entityMap);
    Reasoner reasoner = new Reasoner(ontology, dataFactory);
    // Registering hands the reasoner's destructor to the collection thread, which runs it once the
    // reasoner is unreachable.
    memoryManager.track(reasoner);
    return reasoner;
  }

  public static Reasoner newReasoner(InputStream stream) throws OWLOntologyCreationException {
    OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
    return newReasoner(manager.loadOntologyFromOntologyDocument(stream));
  }

  public static Reasoner newReasoner(String ontologyPath) throws OWLOntologyCreationException {
    OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
    return newReasoner(manager.loadOntologyFromOntologyDocument(new File(ontologyPath)));
  }

  /**
   * Returns the name of the reasoner that this factory produces
   *
   * @return the name of the reasoner
   */
  @Override
  public String getReasonerName() {
    // The first call initializes ReasonerMetadata, whose static block loads the native library.
    return ReasonerMetadata.getName();
  }

  @Override
  public OWLReasoner createNonBufferingReasoner(OWLOntology ontology) {
    return newReasoner(ontology);
  }

  @Override
  public OWLReasoner createReasoner(OWLOntology ontology) {
    return newReasoner(ontology);
  }

  @Override
  public OWLReasoner createNonBufferingReasoner(OWLOntology ontology, OWLReasonerConfiguration config) {
    return newReasoner(ontology);
  }

  @Override
  public OWLReasoner createReasoner(OWLOntology ontology, OWLReasonerConfiguration config) {
    return newReasoner(ontology);
  }
}
