/*
 * Pairs a phantom reference with the cleanup action for its referent; destroy runs that action on
 * the calling thread, after the referent has been collected.
 */
package it.garlevia.sisinflab.tinyme;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

final class NativeReference extends PhantomReference<Object> {
  private final Runnable destructor;

  NativeReference(Object referent, ReferenceQueue<Object> q, Runnable destructor) {
    super(referent, q);
    this.destructor = destructor;
  }

  void destroy() {
    destructor.run();
  }
}
