/*
 * Combines two predicates fixed at construction: test passes both, with the tested object, to a
 * static helper in Predicate$_CC, and and, negate and or each hand this instance to default
 * helpers there.
 */
package j$.util.function;

import java.util.function.Predicate;

/** Desugared implementation of java.util.function.Predicate.or(). */
public final class Predicate$$ExternalSyntheticLambda4 implements Predicate {
    public final Predicate first;
    public final Predicate second;

    public Predicate$$ExternalSyntheticLambda4(Predicate first, Predicate second) {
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
        // Arguments keep constructor order: first, then second, then the object.
        return Predicate$_CC.$private$lambda$or$2(first, second, obj);
    }
}
