/*
 * Stand-in for the native reasoner core (library tinymejni), which cannot be had.
 * Descriptions: atomic concepts, negated concepts, at-least, at-most and universal parts, and the
 * natives of SemanticDescription.
 */
#include <stdlib.h>

#include "tinyme.h"
#include "it_garlevia_sisinflab_tinyme_SemanticDescription.h"

#define GROW(arr, n) ((arr) = realloc((arr), ((n) + 1) * sizeof *(arr)))

desc *desc_new(void) {
    return calloc(1, sizeof(desc));
}

void desc_free(desc *d) {
    if (!d) return;
    for (int i = 0; i < d->nuv; i++) desc_free(d->uv[i].f);
    free(d->at);
    free(d->neg);
    free(d->gt);
    free(d->lt);
    free(d->uv);
    free(d);
}

int desc_empty(const desc *d) {
    return !d || d->nat + d->nneg + d->ngt + d->nlt + d->nuv == 0;
}

static int contains(const jlong *v, int n, jlong a) {
    for (int i = 0; i < n; i++)
        if (v[i] == a) return 1;
    return 0;
}

int has_atom(const desc *d, jlong a) {
    return d && contains(d->at, d->nat, a);
}

int has_neg(const desc *d, jlong a) {
    return d && contains(d->neg, d->nneg, a);
}

void add_atom(desc *d, jlong a) {
    if (has_atom(d, a)) return;
    GROW(d->at, d->nat);
    d->at[d->nat++] = a;
}

void add_neg(desc *d, jlong a) {
    if (has_neg(d, a)) return;
    GROW(d->neg, d->nneg);
    d->neg[d->nneg++] = a;
}

void add_gt(desc *d, jlong p, jlong n) {
    GROW(d->gt, d->ngt);
    d->gt[d->ngt++] = (card) {p, n};
}

void add_lt(desc *d, jlong p, jlong n) {
    GROW(d->lt, d->nlt);
    d->lt[d->nlt++] = (card) {p, n};
}

void add_uv(desc *d, jlong p, desc *owned_filler) {
    GROW(d->uv, d->nuv);
    d->uv[d->nuv++] = (uv) {p, owned_filler};
}

/* Adds copies of all the parts of other to d. */
void desc_and(desc *d, const desc *other) {
    if (!other) return;
    for (int i = 0; i < other->nat; i++) add_atom(d, other->at[i]);
    for (int i = 0; i < other->nneg; i++) add_neg(d, other->neg[i]);
    for (int i = 0; i < other->ngt; i++) add_gt(d, other->gt[i].p, other->gt[i].n);
    for (int i = 0; i < other->nlt; i++) add_lt(d, other->lt[i].p, other->lt[i].n);
    for (int i = 0; i < other->nuv; i++) add_uv(d, other->uv[i].p, desc_copy(other->uv[i].f));
}

desc *desc_copy(const desc *d) {
    desc *c = desc_new();
    desc_and(c, d);
    return c;
}

jlongArray long_array(JNIEnv *env, const jlong *v, int n) {
    jlongArray a = (*env)->NewLongArray(env, n);
    if (a && n) (*env)->SetLongArrayRegion(env, a, 0, n, v);
    return a;
}

/* Flat (property, value) pairs of a role group, or null when the group is empty. */
static jlongArray pairs(JNIEnv *env, const card *v, int n) {
    if (n == 0) return NULL;
    jlong *flat = malloc(2 * n * sizeof(jlong));
    for (int i = 0; i < n; i++) {
        flat[2 * i] = v[i].p;
        flat[2 * i + 1] = v[i].n;
    }
    jlongArray a = long_array(env, flat, 2 * n);
    free(flat);
    return a;
}

JNIEXPORT jlong JNICALL Java_it_garlevia_sisinflab_tinyme_SemanticDescription_nAlloc(JNIEnv *env, jclass cls) {
    return HANDLE(desc_new());
}

JNIEXPORT void JNICALL Java_it_garlevia_sisinflab_tinyme_SemanticDescription_nFree(JNIEnv *env, jclass cls, jlong ptr) {
    desc_free(PTR(ptr));
}

JNIEXPORT jlong JNICALL Java_it_garlevia_sisinflab_tinyme_SemanticDescription_nCopy(JNIEnv *env, jclass cls, jlong ptr) {
    return HANDLE(desc_copy(PTR(ptr)));
}

JNIEXPORT jlongArray JNICALL Java_it_garlevia_sisinflab_tinyme_SemanticDescription_nGetAtomics(JNIEnv *env, jclass cls, jlong ptr) {
    desc *d = PTR(ptr);
    return d && d->nat ? long_array(env, d->at, d->nat) : NULL;
}

JNIEXPORT jlongArray JNICALL Java_it_garlevia_sisinflab_tinyme_SemanticDescription_nGetNegated(JNIEnv *env, jclass cls, jlong ptr) {
    desc *d = PTR(ptr);
    return d && d->nneg ? long_array(env, d->neg, d->nneg) : NULL;
}

JNIEXPORT jlongArray JNICALL Java_it_garlevia_sisinflab_tinyme_SemanticDescription_nGetGtRoles(JNIEnv *env, jclass cls, jlong ptr) {
    desc *d = PTR(ptr);
    return d ? pairs(env, d->gt, d->ngt) : NULL;
}

JNIEXPORT jlongArray JNICALL Java_it_garlevia_sisinflab_tinyme_SemanticDescription_nGetLtRoles(JNIEnv *env, jclass cls, jlong ptr) {
    desc *d = PTR(ptr);
    return d ? pairs(env, d->lt, d->nlt) : NULL;
}

JNIEXPORT jlongArray JNICALL Java_it_garlevia_sisinflab_tinyme_SemanticDescription_nGetUvRoles(JNIEnv *env, jclass cls, jlong ptr) {
    desc *d = PTR(ptr);
    if (!d || !d->nuv) return NULL;
    card *v = malloc(d->nuv * sizeof(card));
    for (int i = 0; i < d->nuv; i++) v[i] = (card) {d->uv[i].p, HANDLE(d->uv[i].f)};
    jlongArray a = pairs(env, v, d->nuv);
    free(v);
    return a;
}

JNIEXPORT void JNICALL Java_it_garlevia_sisinflab_tinyme_SemanticDescription_nAddAtomic(JNIEnv *env, jclass cls, jlong ptr, jlong entity) {
    if (ptr) add_atom(PTR(ptr), entity);
}

JNIEXPORT void JNICALL Java_it_garlevia_sisinflab_tinyme_SemanticDescription_nAddNegated(JNIEnv *env, jclass cls, jlong ptr, jlong entity) {
    if (ptr) add_neg(PTR(ptr), entity);
}

JNIEXPORT void JNICALL Java_it_garlevia_sisinflab_tinyme_SemanticDescription_nAddGtRole(JNIEnv *env, jclass cls, jlong ptr, jlong property, jlong n) {
    if (ptr) add_gt(PTR(ptr), property, n);
}

JNIEXPORT void JNICALL Java_it_garlevia_sisinflab_tinyme_SemanticDescription_nAddLtRole(JNIEnv *env, jclass cls, jlong ptr, jlong property, jlong n) {
    if (ptr) add_lt(PTR(ptr), property, n);
}

JNIEXPORT void JNICALL Java_it_garlevia_sisinflab_tinyme_SemanticDescription_nAddUvRole(JNIEnv *env, jclass cls, jlong ptr, jlong property, jlong filler) {
    if (ptr) add_uv(PTR(ptr), property, desc_copy(PTR(filler)));
}

JNIEXPORT void JNICALL Java_it_garlevia_sisinflab_tinyme_SemanticDescription_nIntersect(JNIEnv *env, jclass cls, jlong ptr, jlong other) {
    if (ptr) desc_and(PTR(ptr), PTR(other));
}
