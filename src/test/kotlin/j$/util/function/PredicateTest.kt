package `j$`.util.function

import java.util.function.Predicate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PredicateTest {
    private val seen = mutableListOf<String>()
    private fun p(name: String, result: Boolean) = Predicate<Any?> { seen.add(name); result }

    @Test
    fun composesAndNegatesInTheirOrder() {
        val and = `Predicate$_CC`.`$default$and`(p("a", true), p("b", false))
        assertTrue(and is `Predicate$$ExternalSyntheticLambda2`)
        assertFalse(and.test(1))
        assertEquals(listOf("a", "b"), seen)

        seen.clear()
        val or = `Predicate$_CC`.`$default$or`(p("a", true), p("b", false))
        assertTrue(or is `Predicate$$ExternalSyntheticLambda4`)
        assertTrue(or.test(1))
        assertEquals("or stops at the first true", listOf("a"), seen)

        seen.clear()
        assertFalse(`Predicate$_CC`.`$default$and`(p("a", false), p("b", true)).test(1))
        assertEquals("and stops at the first false", listOf("a"), seen)

        val chained = and.negate().and(p("c", true)).or(p("d", false))
        assertTrue(chained.test(1))
        assertFalse(chained.negate().test(1))
    }
}
