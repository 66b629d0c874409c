package j$.util.function;

import java.util.function.Predicate;

/** Desugared default methods of java.util.function.Predicate and the bodies of their lambdas. */
public final class Predicate$_CC {
    private Predicate$_CC() {}

    public static Predicate $default$and(Predicate predicate, Predicate other) {
        return new Predicate$$ExternalSyntheticLambda2(predicate, other);
    }

    public static Predicate $default$negate(Predicate predicate) {
        return new Predicate$$ExternalSyntheticLambda3(predicate);
    }

    public static Predicate $default$or(Predicate predicate, Predicate other) {
        return new Predicate$$ExternalSyntheticLambda4(predicate, other);
    }

    /** first, then second only when first holds. */
    public static boolean $private$lambda$and$0(Predicate first, Predicate second, Object obj) {
        return first.test(obj) && second.test(obj);
    }

    public static boolean $private$lambda$negate$1(Predicate predicate, Object obj) {
        return !predicate.test(obj);
    }

    /** first, then second only when first fails. */
    public static boolean $private$lambda$or$2(Predicate first, Predicate second, Object obj) {
        return first.test(obj) || second.test(obj);
    }
}
