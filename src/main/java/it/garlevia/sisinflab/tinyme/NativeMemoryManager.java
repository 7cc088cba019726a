/*
 * Frees native memory held by Java wrapper objects once the garbage collector finds them
 * unreachable. Each track call registers a phantom reference carrying the object's destructor. A
 * daemon thread, started by the constructor, blocks on the reference queue, runs the destructor of
 * each enqueued reference and removes it from the set.
 */
package it.garlevia.sisinflab.tinyme;

import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class NativeMemoryManager {
  private final class NativeGCThread extends Thread {
    private NativeGCThread() {
      setName("Garbage collection thread for native memory");
      setDaemon(true);
    }

    @Override
    public void run() {
      while (true) {
        NativeReference ref = null;
        try {
          // An interrupt is swallowed and the loop waits again, so the thread runs until the JVM
          // exits.
          ref = (NativeReference) refQueue.remove();
        } catch (InterruptedException ignored) {
        }
        if (ref != null) {
          clear(ref);
        }
      }
    }

    private void clear(NativeReference ref) {
      ref.destroy();
      refSet.remove(ref);
    }
  }

  private final ReferenceQueue<Object> refQueue = new ReferenceQueue<>();
  // Accessed both by callers of track() and by the collection thread
  private final Set<NativeReference> refSet = Collections.synchronizedSet(new HashSet<>());

  NativeMemoryManager() {
    new NativeGCThread().start();
  }

  /**
   * The set keeps each reference reachable until it is enqueued; the destructor must not hold the
   * tracked object, or the object stays reachable through this set and is never freed.
   */
  void track(Reasoner reasoner) {
    refSet.add(new NativeReference(reasoner, refQueue, reasoner.getDestructor()));
  }

  void track(SemanticDescription desc) {
    refSet.add(new NativeReference(desc, refQueue, desc.getDestructor()));
  }

  void track(UniversalRole role) {
    refSet.add(new NativeReference(role, refQueue, role.getDestructor()));
  }

  void track(Abduction abduction) {
    refSet.add(new NativeReference(abduction, refQueue, abduction.getDestructor()));
  }

  void track(Bonus bonus) {
    refSet.add(new NativeReference(bonus, refQueue, bonus.getDestructor()));
  }

  void track(Contraction contraction) {
    refSet.add(new NativeReference(contraction, refQueue, contraction.getDestructor()));
  }

  void track(Composition composition) {
    refSet.add(new NativeReference(composition, refQueue, composition.getDestructor()));
  }
}
