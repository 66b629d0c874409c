/*
 * Wraps one predicate fixed at construction; test forwards it and the tested object to a static
 * helper in Predicate$_CC, while and, negate and or pass this instance to the matching default
 * helpers there.
 */
package j$.util.function;

import java.util.function.Predicate;

/** Desugared implementation of java.util.function.Predicate.negate(). */
public final class Predicate$$ExternalSyntheticLambda3 implements Predicate {
    /**
     * Assigned only in the constructor; read by test.
     */
    public final Predicate predicate;

    public Predicate$$ExternalSyntheticLambda3(Predicate predicate) {
        this.predicate = predicate;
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
        return Predicate$_CC.$private$lambda$negate$1(predicate, obj);
    }
}
