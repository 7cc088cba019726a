/*
 * Stand-in for the native reasoner core (library tinymejni), which cannot be had.
 * The knowledge base and the standard inferences: loading through AxiomProvider, normal form,
 * satisfiability, subsumption, fold and classification, and the natives of Reasoner that use them.
 */
#include <stdlib.h>
#include <string.h>

#include "tinyme.h"
#include "it_garlevia_sisinflab_tinyme_Reasoner.h"

#define SEMDESC "Lit/garlevia/sisinflab/tinyme/SemDesc;"
/* Unfolding stops at this depth of universal fillers, so cyclic definitions end. */
#define MAX_DEPTH 32

/* ---- Reading SemDesc objects from the Java side ---- */

static int read_longs(JNIEnv *env, jobject o, const char *name, jlong **out) {
    jclass k = (*env)->GetObjectClass(env, o);
    jlongArray a = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, k, name, "[J"));
    int n = a ? (*env)->GetArrayLength(env, a) : 0;
    *out = malloc((n + 1) * sizeof(jlong));
    if (n) (*env)->GetLongArrayRegion(env, a, 0, n, *out);
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, k);
    return n;
}

static desc *read_desc(JNIEnv *env, jobject sd) {
    desc *d = desc_new();
    jlong *v;
    int n = read_longs(env, sd, "atomics", &v);
    for (int i = 0; i < n; i++) add_atom(d, v[i]);
    free(v);
    n = read_longs(env, sd, "negated", &v);
    for (int i = 0; i < n; i++) add_neg(d, v[i]);
    free(v);
    n = read_longs(env, sd, "gtRoles", &v);
    for (int i = 0; i + 1 < n; i += 2) add_gt(d, v[i], v[i + 1]);
    free(v);
    n = read_longs(env, sd, "ltRoles", &v);
    for (int i = 0; i + 1 < n; i += 2) add_lt(d, v[i], v[i + 1]);
    free(v);
    jclass k = (*env)->GetObjectClass(env, sd);
    jobjectArray uvs = (*env)->GetObjectField(env, sd, (*env)->GetFieldID(env, k, "uvRoles", "[" SEMDESC));
    jfieldID entity = (*env)->GetFieldID(env, k, "entityPtr", "J");
    n = uvs ? (*env)->GetArrayLength(env, uvs) : 0;
    for (int i = 0; i < n; i++) {
        jobject u = (*env)->GetObjectArrayElement(env, uvs, i);
        add_uv(d, (*env)->GetLongField(env, u, entity), read_desc(env, u));
        (*env)->DeleteLocalRef(env, u);
    }
    (*env)->DeleteLocalRef(env, uvs);
    (*env)->DeleteLocalRef(env, k);
    return d;
}

/* ---- Individuals ---- */

ind *find_ind(core *c, jlong ptr) {
    for (int i = 0; i < c->nind; i++)
        if (c->inds[i].ptr == ptr) return &c->inds[i];
    return NULL;
}

int is_of_type(jlong type, jlong filter) {
    return (type & filter) == filter;
}

static void load_ind(core *c, jlong ptr, desc *d, jlong type) {
    ind *i = find_ind(c, ptr);
    if (i) {
        desc_free(i->d);
    } else {
        c->inds = realloc(c->inds, (c->nind + 1) * sizeof(ind));
        i = &c->inds[c->nind++];
        i->ptr = ptr;
    }
    i->d = d;
    i->type = type;
}

static void unload_ind(core *c, ind *i) {
    desc_free(i->d);
    memmove(i, i + 1, (c->inds + --c->nind - i) * sizeof(ind));
}

static jobject call(JNIEnv *env, jobject provider, const char *name, const char *sig, jlong arg) {
    jclass k = (*env)->GetObjectClass(env, provider);
    jmethodID m = (*env)->GetMethodID(env, k, name, sig);
    (*env)->DeleteLocalRef(env, k);
    return (*env)->CallObjectMethod(env, provider, m, arg);
}

static jlong *call_ptrs(JNIEnv *env, jobject provider, const char *name, int *n) {
    jlongArray a = call(env, provider, name, "()[J", 0);
    *n = a ? (*env)->GetArrayLength(env, a) : 0;
    jlong *v = malloc((*n + 1) * sizeof(jlong));
    if (*n) (*env)->GetLongArrayRegion(env, a, 0, *n, v);
    (*env)->DeleteLocalRef(env, a);
    return v;
}

static void load_individuals(JNIEnv *env, core *c, jobject provider, jlong type) {
    int n;
    jlong *ptrs = call_ptrs(env, provider, "getIndividualPtrs", &n);
    for (int i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        jobject sd = call(env, provider, "getIndividualDescription", "(J)" SEMDESC, ptrs[i]);
        if (sd) load_ind(c, ptrs[i], read_desc(env, sd), type);
        (*env)->DeleteLocalRef(env, sd);
    }
    free(ptrs);
}

/* ---- Normal form, satisfiability, subsumption ---- */

card *find_card(card *v, int n, jlong p) {
    for (int i = 0; i < n; i++)
        if (v[i].p == p) return &v[i];
    return NULL;
}

uv *find_uv(const desc *d, jlong p) {
    for (int i = 0; i < d->nuv; i++)
        if (d->uv[i].p == p) return &d->uv[i];
    return NULL;
}

int is_defined(core *c, jlong a) {
    return c && a >= 0 && a < c->ncls && c->c[a].defined;
}

static desc *norm_at(core *c, const desc *d, int depth) {
    desc *u = desc_copy(d);
    /* Unfold: the atoms that unfolding adds are met again further on, each class once. */
    for (int i = 0; c && depth < MAX_DEPTH && i < u->nat; i++)
        if (u->at[i] >= 0 && u->at[i] < c->ncls) desc_and(u, c->c[u->at[i]].told);
    /* Merge */
    desc *r = desc_new();
    for (int i = 0; i < u->nat; i++)
        if (!c || u->at[i] != c->thing) add_atom(r, u->at[i]);
    for (int i = 0; i < u->nneg; i++) add_neg(r, u->neg[i]);
    for (int i = 0; i < u->ngt; i++) {
        card *m = find_card(r->gt, r->ngt, u->gt[i].p);
        if (!m) add_gt(r, u->gt[i].p, u->gt[i].n);
        else if (u->gt[i].n > m->n) m->n = u->gt[i].n;
    }
    for (int i = 0; i < u->nlt; i++) {
        card *m = find_card(r->lt, r->nlt, u->lt[i].p);
        if (!m) add_lt(r, u->lt[i].p, u->lt[i].n);
        else if (u->lt[i].n < m->n) m->n = u->lt[i].n;
    }
    for (int i = 0; i < u->nuv; i++) {
        uv *m = find_uv(r, u->uv[i].p);
        if (m) desc_and(m->f, u->uv[i].f);
        else add_uv(r, u->uv[i].p, desc_copy(u->uv[i].f));
    }
    for (int i = 0; i < r->nuv; i++) {
        desc *f = r->uv[i].f;
        r->uv[i].f = norm_at(c, f, depth + 1);
        desc_free(f);
    }
    desc_free(u);
    return r;
}

desc *norm(core *c, const desc *d) {
    return norm_at(c, d, 0);
}

static desc *norm_class(core *c, jlong a) {
    desc *t = desc_new();
    add_atom(t, a);
    desc *n = norm(c, t);
    desc_free(t);
    return n;
}

int sat(core *c, const desc *n) {
    if (has_atom(n, c->nothing)) return 0;
    for (int i = 0; i < n->nneg; i++)
        if (has_atom(n, n->neg[i])) return 0;
    for (int i = 0; i < n->ngt; i++) {
        card *m = find_card(n->lt, n->nlt, n->gt[i].p);
        if (m && n->gt[i].n > m->n) return 0;
    }
    for (int i = 0; i < n->nuv; i++) {
        card *m = find_card(n->gt, n->ngt, n->uv[i].p);
        if (m && m->n >= 1 && !sat(c, n->uv[i].f)) return 0;
    }
    return 1;
}

/* sat(norm(d)) on a description as it is given. */
int satisfiable(core *c, const desc *d) {
    desc *n = norm(c, d);
    int r = sat(c, n);
    desc_free(n);
    return r;
}

static int class_satisfiable(core *c, jlong a) {
    desc *n = norm_class(c, a);
    int r = sat(c, n);
    desc_free(n);
    return r;
}

/* True when C is subsumed by D, both normalized. */
int sub(core *c, const desc *C, const desc *D) {
    if (!sat(c, C)) return 1;
    for (int i = 0; i < D->nat; i++)
        if (D->at[i] != c->thing && !is_defined(c, D->at[i]) && !has_atom(C, D->at[i])) return 0;
    for (int i = 0; i < D->nneg; i++)
        if (!has_neg(C, D->neg[i])) return 0;
    for (int i = 0; i < D->ngt; i++) {
        card *m = find_card(C->gt, C->ngt, D->gt[i].p);
        if (!m || m->n < D->gt[i].n) return 0;
    }
    for (int i = 0; i < D->nlt; i++) {
        card *m = find_card(C->lt, C->nlt, D->lt[i].p);
        if (!m || m->n > D->lt[i].n) return 0;
    }
    for (int i = 0; i < D->nuv; i++) {
        if (desc_empty(D->uv[i].f)) continue;
        card *none = find_card(C->lt, C->nlt, D->uv[i].p);
        uv *g = find_uv(C, D->uv[i].p);
        if (!(none && none->n == 0) && !(g && sub(c, g->f, D->uv[i].f))) return 0;
    }
    return 1;
}

/* sub(norm(C), norm(D)) on descriptions as they are given. */
static int is_subsumed(core *c, const desc *C, const desc *D) {
    desc *nc = norm(c, C), *nd = norm(c, D);
    int r = sub(c, nc, nd);
    desc_free(nc);
    desc_free(nd);
    return r;
}

/* ---- Fold ---- */

enum { ATOMS, NEGATED, AT_LEAST, AT_MOST, UNIVERSALS };

/* Moves part i of group g of d into a new description, which it returns. */
static desc *take(desc *d, int g, int i) {
    desc *one = desc_new();
    switch (g) {
    case ATOMS:
        add_atom(one, d->at[i]);
        memmove(d->at + i, d->at + i + 1, (--d->nat - i) * sizeof(jlong));
        break;
    case NEGATED:
        add_neg(one, d->neg[i]);
        memmove(d->neg + i, d->neg + i + 1, (--d->nneg - i) * sizeof(jlong));
        break;
    case AT_LEAST:
        add_gt(one, d->gt[i].p, d->gt[i].n);
        memmove(d->gt + i, d->gt + i + 1, (--d->ngt - i) * sizeof(card));
        break;
    case AT_MOST:
        add_lt(one, d->lt[i].p, d->lt[i].n);
        memmove(d->lt + i, d->lt + i + 1, (--d->nlt - i) * sizeof(card));
        break;
    default:
        add_uv(one, d->uv[i].p, d->uv[i].f);
        memmove(d->uv + i, d->uv + i + 1, (--d->nuv - i) * sizeof(uv));
    }
    return one;
}

static void fold(core *c, desc *d) {
    int *sizes[] = {&d->nat, &d->nneg, &d->ngt, &d->nlt, &d->nuv};
    for (int g = UNIVERSALS; g >= ATOMS; g--)
        for (int i = *sizes[g] - 1; i >= 0; i--) {
            desc *one = take(d, g, i);
            /* A part that the rest does not imply stays, after those still to be gone over.
             * owl:Thing goes: the rest always implies it. */
            if (!is_subsumed(c, d, one)) desc_and(d, one);
            desc_free(one);
        }
}

/* ---- Classification ---- */

static void classify(core *c) {
    if (c->sub) return;
    int n = c->ncls;
    desc **norms = malloc(n * sizeof(desc *));
    for (int i = 0; i < n; i++) norms[i] = norm_class(c, i);
    c->sub = malloc(n * n + 1);
    for (int i = 0; i < n; i++)
        for (int j = 0; j < n; j++) c->sub[i * n + j] = sub(c, norms[i], norms[j]);
    for (int i = 0; i < n; i++) desc_free(norms[i]);
    free(norms);
}

static int known(core *c, jlong a) {
    return a >= 0 && a < c->ncls;
}

/* x is subsumed by y */
static int sub_of(core *c, jlong x, jlong y) {
    classify(c);
    return c->sub[x * c->ncls + y];
}

static int strict(core *c, jlong x, jlong y) {
    return sub_of(c, x, y) && !sub_of(c, y, x);
}

/* The strict superclasses of x (up) or its strict subclasses, only the direct ones if asked. */
static jlongArray related(JNIEnv *env, core *c, jlong x, int up, int direct) {
    if (!known(c, x)) return NULL;
    jlong *out = malloc((c->ncls + 1) * sizeof(jlong));
    int n = 0;
    for (jlong y = 0; y < c->ncls; y++) {
        jlong lo = up ? x : y, hi = up ? y : x;
        if (!strict(c, lo, hi)) continue;
        int between = 0;
        for (jlong z = 0; direct && !between && z < c->ncls; z++)
            between = strict(c, lo, z) && strict(c, z, hi);
        if (!between) out[n++] = y;
    }
    jlongArray a = n ? long_array(env, out, n) : NULL;
    free(out);
    return a;
}

/* [entity, description, ...] of the individuals that match a type filter */
static jlongArray individuals(JNIEnv *env, core *c, jlong type) {
    jlong *out = malloc((2 * c->nind + 1) * sizeof(jlong));
    int n = 0;
    for (int i = 0; i < c->nind; i++)
        if (is_of_type(c->inds[i].type, type)) {
            out[n++] = c->inds[i].ptr;
            out[n++] = HANDLE(c->inds[i].d);
        }
    jlongArray a = n ? long_array(env, out, n) : NULL;
    free(out);
    return a;
}

const desc *ind_desc(core *c, jlong ptr) {
    ind *i = find_ind(c, ptr);
    return i ? i->d : NULL;
}

/* ---- Natives of Reasoner ---- */

JNIEXPORT jlong JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nAlloc(JNIEnv *env, jclass k, jobject provider) {
    core *c = calloc(1, sizeof(core));
    jclass pk = (*env)->GetObjectClass(env, provider);
    jlongArray voc = (*env)->GetObjectField(env, provider, (*env)->GetFieldID(env, pk, "vocabularyPtrs", "[J"));
    jlong v[2];
    (*env)->GetLongArrayRegion(env, voc, 0, 2, v);
    c->thing = v[0];
    c->nothing = v[1];
    int n;
    jlong *ptrs = call_ptrs(env, provider, "getAtomicConceptPtrs", &n);
    for (int i = 0; i < n; i++)
        if (ptrs[i] >= c->ncls) c->ncls = ptrs[i] + 1;
    c->c = calloc(c->ncls + 1, sizeof(cls));
    for (int i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        jobject sd = call(env, provider, "getConceptDescription", "(J)" SEMDESC, ptrs[i]);
        if (!sd) continue;
        jclass sk = (*env)->GetObjectClass(env, sd);
        c->c[ptrs[i]].told = read_desc(env, sd);
        c->c[ptrs[i]].defined = (*env)->GetBooleanField(env, sd, (*env)->GetFieldID(env, sk, "equivalentToExpression", "Z"));
        (*env)->DeleteLocalRef(env, sk);
        (*env)->DeleteLocalRef(env, sd);
    }
    free(ptrs);
    load_individuals(env, c, provider, 0);
    return HANDLE(c);
}

JNIEXPORT void JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nFree(JNIEnv *env, jclass k, jlong ptr) {
    core *c = CORE(ptr);
    if (!c) return;
    for (int i = 0; i < c->ncls; i++) desc_free(c->c[i].told);
    for (int i = 0; i < c->nind; i++) desc_free(c->inds[i].d);
    free(c->c);
    free(c->inds);
    free(c->sub);
    free(c);
}

JNIEXPORT void JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nLoadIndividual(JNIEnv *env, jclass k, jlong corePtr, jlong individual, jlong d, jlong type) {
    load_ind(CORE(corePtr), individual, d ? PTR(d) : desc_new(), type);
}

JNIEXPORT void JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nLoadIndividuals(JNIEnv *env, jclass k, jlong corePtr, jobject provider, jlong type) {
    load_individuals(env, CORE(corePtr), provider, type);
}

JNIEXPORT void JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nTellIndividualType(JNIEnv *env, jclass k, jlong corePtr, jlong individual, jlong type) {
    ind *i = find_ind(CORE(corePtr), individual);
    if (i) i->type = type;
}

JNIEXPORT void JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nUnloadIndividual(JNIEnv *env, jclass k, jlong corePtr, jlong individual) {
    ind *i = find_ind(CORE(corePtr), individual);
    if (i) unload_ind(CORE(corePtr), i);
}

JNIEXPORT jlongArray JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nUnloadIndividuals(JNIEnv *env, jclass k, jlong corePtr, jlong type) {
    core *c = CORE(corePtr);
    jlong *out = malloc((c->nind + 1) * sizeof(jlong));
    int n = 0;
    for (int i = c->nind - 1; i >= 0; i--)
        if (is_of_type(c->inds[i].type, type)) {
            out[n++] = c->inds[i].ptr;
            unload_ind(c, &c->inds[i]);
        }
    jlongArray a = long_array(env, out, n);
    free(out);
    return a;
}

JNIEXPORT jlongArray JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nGetTBox(JNIEnv *env, jclass k, jlong corePtr) {
    core *c = CORE(corePtr);
    jlong *out = malloc((2 * c->ncls + 1) * sizeof(jlong));
    int n = 0;
    for (int i = 0; i < c->ncls; i++)
        if (c->c[i].told) {
            out[n++] = i;
            out[n++] = HANDLE(c->c[i].told);
        }
    jlongArray a = n ? long_array(env, out, n) : NULL;
    free(out);
    return a;
}

JNIEXPORT jlongArray JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nGetABox(JNIEnv *env, jclass k, jlong corePtr) {
    return individuals(env, CORE(corePtr), 0);
}

JNIEXPORT jlongArray JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nGetIndividuals(JNIEnv *env, jclass k, jlong corePtr, jlong type) {
    return individuals(env, CORE(corePtr), type);
}

JNIEXPORT jlong JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nClassGetDesc(JNIEnv *env, jclass k, jlong corePtr, jlong cls) {
    return known(CORE(corePtr), cls) ? HANDLE(CORE(corePtr)->c[cls].told) : 0;
}

JNIEXPORT jlong JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nIndividualGetDesc(JNIEnv *env, jclass k, jlong corePtr, jlong individual) {
    return HANDLE(ind_desc(CORE(corePtr), individual));
}

JNIEXPORT void JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nClassify(JNIEnv *env, jclass k, jlong corePtr) {
    classify(CORE(corePtr));
}

JNIEXPORT jboolean JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nIsClassified(JNIEnv *env, jclass k, jlong corePtr) {
    return CORE(corePtr)->sub != NULL;
}

JNIEXPORT jboolean JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nIsCoherent(JNIEnv *env, jclass k, jlong corePtr) {
    core *c = CORE(corePtr);
    int coherent = 1;
    for (jlong i = 0; coherent && i < c->ncls; i++)
        coherent = i == c->nothing || class_satisfiable(c, i);
    return coherent;
}

/* Replaces the content of d by that of r, and frees r. */
static void replace(desc *d, desc *r) {
    desc old = *d;
    *d = *r;
    *r = old;
    desc_free(r);
}

JNIEXPORT void JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nDescNormalize(JNIEnv *env, jclass k, jlong corePtr, jlong d) {
    if (d) replace(PTR(d), norm(CORE(corePtr), PTR(d)));
}

JNIEXPORT void JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nDescFold(JNIEnv *env, jclass k, jlong corePtr, jlong d) {
    if (d) fold(CORE(corePtr), PTR(d));
}

JNIEXPORT jboolean JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nDescIsSatisfiable(JNIEnv *env, jclass k, jlong corePtr, jlong d) {
    return satisfiable(CORE(corePtr), PTR(d));
}

JNIEXPORT jboolean JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nDescSubsumes(JNIEnv *env, jclass k, jlong corePtr, jlong subsumer, jlong subsumed) {
    return is_subsumed(CORE(corePtr), PTR(subsumed), PTR(subsumer));
}

JNIEXPORT jboolean JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nClassIsSatisfiable(JNIEnv *env, jclass k, jlong corePtr, jlong cls) {
    return class_satisfiable(CORE(corePtr), cls);
}

JNIEXPORT jboolean JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nClassSubsumes(JNIEnv *env, jclass k, jlong corePtr, jlong super, jlong sub) {
    return known(CORE(corePtr), super) && known(CORE(corePtr), sub) && sub_of(CORE(corePtr), sub, super);
}

JNIEXPORT jlongArray JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nGetSubClasses(JNIEnv *env, jclass k, jlong corePtr, jlong cls, jboolean direct) {
    return related(env, CORE(corePtr), cls, 0, direct);
}

JNIEXPORT jlongArray JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nGetSuperClasses(JNIEnv *env, jclass k, jlong corePtr, jlong cls, jboolean direct) {
    return related(env, CORE(corePtr), cls, 1, direct);
}

JNIEXPORT jlongArray JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nEquivalentClasses(JNIEnv *env, jclass k, jlong corePtr, jlong cls) {
    core *c = CORE(corePtr);
    if (!known(c, cls)) return NULL;
    jlong *out = malloc((c->ncls + 1) * sizeof(jlong));
    int n = 0;
    for (jlong y = 0; y < c->ncls; y++)
        if (sub_of(c, cls, y) && sub_of(c, y, cls)) out[n++] = y;
    jlongArray a = long_array(env, out, n);
    free(out);
    return a;
}

JNIEXPORT jboolean JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nIndividualIsConsistent(JNIEnv *env, jclass k, jlong corePtr, jlong individual) {
    return satisfiable(CORE(corePtr), ind_desc(CORE(corePtr), individual));
}

JNIEXPORT jboolean JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nIndividualSubsumes(JNIEnv *env, jclass k, jlong corePtr, jlong subsumer, jlong subsumed) {
    return is_subsumed(CORE(corePtr), ind_desc(CORE(corePtr), subsumed), ind_desc(CORE(corePtr), subsumer));
}

JNIEXPORT jboolean JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nIndividualIsInstance(JNIEnv *env, jclass k, jlong corePtr, jlong individual, jlong cls) {
    desc *t = desc_new();
    add_atom(t, cls);
    int r = is_subsumed(CORE(corePtr), ind_desc(CORE(corePtr), individual), t);
    desc_free(t);
    return r;
}
