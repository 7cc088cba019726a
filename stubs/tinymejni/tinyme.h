/*
 * Stand-in for the native reasoner core (library tinymejni), which cannot be had. It does real
 * structural reasoning over the descriptions it is given, as ../shared/native-core.md describes.
 * Shared declarations of the stand-in's files.
 */
#ifndef TINYME_H
#define TINYME_H

#include <jni.h>
#include <stdint.h>

#define PTR(x) ((desc *) (intptr_t) (x))
#define HANDLE(p) ((jlong) (intptr_t) (p))
#define CORE(x) ((core *) (intptr_t) (x))

typedef struct desc desc;

/* A (property, n) pair of an at-least or at-most part. */
typedef struct {
    jlong p, n;
} card;

/* A universal part: its property and the filler it owns. */
typedef struct {
    jlong p;
    desc *f;
} uv;

struct desc {
    jlong *at, *neg;
    card *gt, *lt;
    uv *uv;
    int nat, nneg, ngt, nlt, nuv;
};

/* One class of the TBox: its told description and whether an expression defines it. */
typedef struct {
    desc *told;
    int defined;
} cls;

typedef struct {
    jlong ptr, type;
    desc *d;
} ind;

typedef struct {
    cls *c;
    int ncls;
    jlong thing, nothing;
    ind *inds;
    int nind;
    unsigned char *sub; /* classified: sub[x * ncls + y] when x is subsumed by y */
} core;

/* desc.c */
desc *desc_new(void);
void desc_free(desc *d);
desc *desc_copy(const desc *d);
int desc_empty(const desc *d);
int has_atom(const desc *d, jlong a);
int has_neg(const desc *d, jlong a);
void add_atom(desc *d, jlong a);
void add_neg(desc *d, jlong a);
void add_gt(desc *d, jlong p, jlong n);
void add_lt(desc *d, jlong p, jlong n);
void add_uv(desc *d, jlong p, desc *owned_filler);
void desc_and(desc *d, const desc *other);
jlongArray long_array(JNIEnv *env, const jlong *v, int n);

/* core.c */
desc *norm(core *c, const desc *d);
int sat(core *c, const desc *n);
int satisfiable(core *c, const desc *d);
int sub(core *c, const desc *sub, const desc *super);
int is_defined(core *c, jlong a);
ind *find_ind(core *c, jlong ptr);
const desc *ind_desc(core *c, jlong ptr);
card *find_card(card *v, int n, jlong p);
uv *find_uv(const desc *d, jlong p);
int is_of_type(jlong type, jlong filter);

#endif
