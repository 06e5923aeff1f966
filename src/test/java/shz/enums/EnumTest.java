/*
 * Checks Cmp's comparisons and codes, and the defaults SimpleEnum gives an enum that adds nothing:
 * a code taken from the constant's name and a null value.
 */
package shz.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EnumTest {
    enum Color implements SimpleEnum {
        RED
    }

    @Test
    void codesValuesAndComparisons() {
        assertTrue(Cmp.LT.cmp(1, 2));
        assertTrue(Cmp.LE.cmp(2, 2));
        assertFalse(Cmp.GT.cmp("a", "b"));
        assertTrue(Cmp.GE.cmp("b", "a"));
        assertTrue(Cmp.EQ.cmp(7, 7));
        // Any null operand makes cmp false, even EQ on two nulls.
        assertFalse(Cmp.EQ.cmp(null, null));
        assertFalse(Cmp.LT.cmp(null, 1));
        assertEquals("GE", Cmp.GE.getCode());
        // getCode returns the constant's name, while getValue returns its label text.
        assertEquals("大于等于", Cmp.GE.getValue());
        assertEquals("RED", Color.RED.getCode());
        assertNull(Color.RED.getValue());
    }
}
