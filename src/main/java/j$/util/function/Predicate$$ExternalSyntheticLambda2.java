/*
 * Combines two predicates fixed at construction: test passes both, together with the tested
 * object, to a static helper in Predicate$_CC, and the three composition methods hand this
 * instance to further helpers there.
 */
package j$.util.function;

import java.util.function.Predicate;

/** Desugared implementation of java.util.function.Predicate.and(). */
public final class Predicate$$ExternalSyntheticLambda2 implements Predicate {
    public final Predicate first;
    public final Predicate second;

    public Predicate$$ExternalSyntheticLambda2(Predicate first, Predicate second) {
        this.first = first;
        this.second = second;
    }

    public Predicate and(Predicate other) {
        return Predicate$_CC.$default$and(this, other);
    }

    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    @Override
    public Predicate or(Predicate other) {
        return Predicate$_CC.$default$or(this, other);
    }

    @Override
    public final boolean test(Object obj) {
        // Argument order mirrors the constructor: first, then second.
        return Predicate$_CC.$private$lambda$and$0(first, second, obj);
    }
}
