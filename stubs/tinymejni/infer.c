/*
 * Stand-in for the native reasoner core (library tinymejni), which cannot be had.
 * The non-standard inferences of Reasoner: compatibility, abduction, contraction, bonus,
 * difference, max penalty and covering, on the normal form of core.c.
 */
#include <stdlib.h>
#include <string.h>

#include "tinyme.h"
#include "it_garlevia_sisinflab_tinyme_Reasoner.h"

#define RESOURCE 1

static int rank(const desc *d) {
    int r = d->nat + d->nneg + d->ngt + d->nlt;
    for (int i = 0; i < d->nuv; i++) r += rank(d->uv[i].f);
    return r;
}

/* The parts of D that R does not meet, by the rules of sub(); both normalized. */
static desc *abduce(core *c, const desc *R, const desc *D) {
    desc *h = desc_new();
    for (int i = 0; i < D->nat; i++) {
        jlong a = D->at[i];
        if (!(c && a == c->thing) && !is_defined(c, a) && !has_atom(R, a)) add_atom(h, a);
    }
    for (int i = 0; i < D->nneg; i++)
        if (!has_neg(R, D->neg[i])) add_neg(h, D->neg[i]);
    for (int i = 0; i < D->ngt; i++) {
        card *m = find_card(R->gt, R->ngt, D->gt[i].p);
        if (!m || m->n < D->gt[i].n) add_gt(h, D->gt[i].p, D->gt[i].n);
    }
    for (int i = 0; i < D->nlt; i++) {
        card *m = find_card(R->lt, R->nlt, D->lt[i].p);
        if (!m || m->n > D->lt[i].n) add_lt(h, D->lt[i].p, D->lt[i].n);
    }
    for (int i = 0; i < D->nuv; i++) {
        jlong p = D->uv[i].p;
        card *none = find_card(R->lt, R->nlt, p);
        uv *g = find_uv(R, p);
        if (desc_empty(D->uv[i].f) || (none && none->n == 0)) continue;
        desc *f = g ? abduce(c, g->f, D->uv[i].f) : desc_copy(D->uv[i].f);
        if (desc_empty(f)) desc_free(f);
        else add_uv(h, p, f);
    }
    return h;
}

/* Splits the parts of D into those that clash with R (give up) and the others (keep). */
static void contract(core *c, const desc *R, const desc *D, desc *giveUp, desc *keep) {
    for (int i = 0; i < D->nat; i++) {
        jlong a = D->at[i];
        add_atom(a == c->nothing || has_neg(R, a) ? giveUp : keep, a);
    }
    for (int i = 0; i < D->nneg; i++)
        add_neg(has_atom(R, D->neg[i]) ? giveUp : keep, D->neg[i]);
    for (int i = 0; i < D->ngt; i++) {
        card *m = find_card(R->lt, R->nlt, D->gt[i].p);
        uv *u = find_uv(R, D->gt[i].p);
        int clash = (m && m->n < D->gt[i].n) || (D->gt[i].n >= 1 && u && !sat(c, u->f));
        add_gt(clash ? giveUp : keep, D->gt[i].p, D->gt[i].n);
    }
    for (int i = 0; i < D->nlt; i++) {
        card *m = find_card(R->gt, R->ngt, D->lt[i].p);
        add_lt(m && m->n > D->lt[i].n ? giveUp : keep, D->lt[i].p, D->lt[i].n);
    }
    for (int i = 0; i < D->nuv; i++) {
        uv *e = find_uv(R, D->uv[i].p);
        if (!e) {
            add_uv(keep, D->uv[i].p, desc_copy(D->uv[i].f));
            continue;
        }
        desc *g = desc_new(), *k = desc_new();
        contract(c, e->f, D->uv[i].f, g, k);
        desc *parts[] = {g, k}, *into[] = {giveUp, keep};
        for (int j = 0; j < 2; j++) {
            if (desc_empty(parts[j])) desc_free(parts[j]);
            else add_uv(into[j], D->uv[i].p, parts[j]);
        }
    }
}

static int compatible(core *c, const desc *resource, const desc *request) {
    desc *both = desc_copy(resource);
    desc_and(both, request);
    int r = satisfiable(c, both);
    desc_free(both);
    return r;
}

static jlong bits(double v) {
    jlong b;
    memcpy(&b, &v, sizeof b);
    return b;
}

/* [description, rank] */
static jlongArray ranked(JNIEnv *env, desc *d) {
    jlong v[] = {HANDLE(d), bits(rank(d))};
    return long_array(env, v, 2);
}

/* Applies f to norm(resource) and norm(request), freeing both afterwards. */
static desc *on_norms(core *c, const desc *resource, const desc *request,
                      desc *(*f)(core *, const desc *, const desc *)) {
    desc *r = norm(c, resource), *d = norm(c, request);
    desc *out = f(c, r, d);
    desc_free(r);
    desc_free(d);
    return out;
}

static desc *bonus(core *c, const desc *r, const desc *d) {
    return abduce(c, d, r);
}

static jlongArray contraction(JNIEnv *env, core *c, const desc *resource, const desc *request) {
    desc *r = norm(c, resource), *d = norm(c, request);
    desc *g = desc_new(), *k = desc_new();
    contract(c, r, d, g, k);
    jlong v[] = {HANDLE(g), HANDLE(k), bits(rank(g))};
    desc_free(r);
    desc_free(d);
    return long_array(env, v, 3);
}

static double max_penalty(core *c, const desc *d) {
    desc *none = desc_new();
    desc *h = on_norms(c, none, d, abduce);
    double r = rank(h);
    desc_free(none);
    desc_free(h);
    return r;
}

static jlongArray covering(JNIEnv *env, core *c, const desc *request) {
    desc *d = norm(c, request);
    desc *u = desc_copy(d);
    char *chosen = calloc(c->nind + 1, 1);
    jlong *out = malloc((2 * c->nind + 1) * sizeof(jlong));
    int n = 1;
    while (rank(u) > 0) {
        int best = -1, bestRank = rank(u);
        desc *bestH = NULL;
        for (int i = 0; i < c->nind; i++) {
            if (chosen[i] || !is_of_type(c->inds[i].type, RESOURCE) || !compatible(c, c->inds[i].d, d)) continue;
            desc *r = norm(c, c->inds[i].d);
            desc *h = abduce(c, r, u);
            desc_free(r);
            if (rank(h) < bestRank) {
                desc_free(bestH);
                best = i;
                bestRank = rank(h);
                bestH = h;
            } else {
                desc_free(h);
            }
        }
        if (best < 0) break;
        chosen[best] = 1;
        out[n++] = c->inds[best].ptr;
        out[n++] = HANDLE(c->inds[best].d);
        desc_free(u);
        u = bestH;
    }
    out[0] = HANDLE(u);
    jlongArray a = long_array(env, out, n);
    desc_free(d);
    free(chosen);
    free(out);
    return a;
}

JNIEXPORT jboolean JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nIndividualIsCompatible(JNIEnv *env, jclass k, jlong corePtr, jlong resource, jlong request) {
    core *c = CORE(corePtr);
    return compatible(c, ind_desc(c, resource), ind_desc(c, request));
}

JNIEXPORT jboolean JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nDescIsCompatible(JNIEnv *env, jclass k, jlong corePtr, jlong resource, jlong request) {
    return compatible(CORE(corePtr), PTR(resource), PTR(request));
}

JNIEXPORT jlongArray JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nIndividualAbduction(JNIEnv *env, jclass k, jlong corePtr, jlong resource, jlong request) {
    core *c = CORE(corePtr);
    return ranked(env, on_norms(c, ind_desc(c, resource), ind_desc(c, request), abduce));
}

JNIEXPORT jlongArray JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nDescAbduction(JNIEnv *env, jclass k, jlong resource, jlong request) {
    return ranked(env, on_norms(NULL, PTR(resource), PTR(request), abduce));
}

JNIEXPORT jlongArray JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nIndividualContraction(JNIEnv *env, jclass k, jlong corePtr, jlong resource, jlong request) {
    core *c = CORE(corePtr);
    return contraction(env, c, ind_desc(c, resource), ind_desc(c, request));
}

JNIEXPORT jlongArray JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nDescContraction(JNIEnv *env, jclass k, jlong corePtr, jlong resource, jlong request) {
    return contraction(env, CORE(corePtr), PTR(resource), PTR(request));
}

JNIEXPORT jlongArray JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nIndividualBonus(JNIEnv *env, jclass k, jlong corePtr, jlong resource, jlong request) {
    core *c = CORE(corePtr);
    return ranked(env, on_norms(c, ind_desc(c, resource), ind_desc(c, request), bonus));
}

JNIEXPORT jlongArray JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nDescBonus(JNIEnv *env, jclass k, jlong corePtr, jlong resource, jlong request) {
    return ranked(env, on_norms(CORE(corePtr), PTR(resource), PTR(request), bonus));
}

JNIEXPORT jlong JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nIndividualDifference(JNIEnv *env, jclass k, jlong corePtr, jlong lhs, jlong rhs) {
    core *c = CORE(corePtr);
    return HANDLE(on_norms(c, ind_desc(c, rhs), ind_desc(c, lhs), abduce));
}

JNIEXPORT jlong JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nDescDifference(JNIEnv *env, jclass k, jlong corePtr, jlong lhs, jlong rhs) {
    return HANDLE(on_norms(CORE(corePtr), PTR(rhs), PTR(lhs), abduce));
}

JNIEXPORT jdouble JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nIndividualMaxPenalty(JNIEnv *env, jclass k, jlong corePtr, jlong individual) {
    core *c = CORE(corePtr);
    return max_penalty(c, ind_desc(c, individual));
}

JNIEXPORT jdouble JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nDescMaxPenalty(JNIEnv *env, jclass k, jlong d) {
    return max_penalty(NULL, PTR(d));
}

JNIEXPORT jlongArray JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nIndividualCovering(JNIEnv *env, jclass k, jlong corePtr, jlong request) {
    core *c = CORE(corePtr);
    return covering(env, c, ind_desc(c, request));
}

JNIEXPORT jlongArray JNICALL Java_it_garlevia_sisinflab_tinyme_Reasoner_nDescCovering(JNIEnv *env, jclass k, jlong corePtr, jlong request) {
    return covering(env, CORE(corePtr), PTR(request));
}
