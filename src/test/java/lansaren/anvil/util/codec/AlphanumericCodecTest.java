package lansaren.anvil.util.codec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AlphanumericCodecTest {

    @Test
    void roundTripsUpToTenCharacters() {
        for (String text : new String[]{"A", "TRADER-CLI", "@@@@@@@@", " 0_?Z"}) {
            assertEquals(text, AlphanumericCodec.decode(AlphanumericCodec.encode(text)));
        }
        assertNotEquals(AlphanumericCodec.encode("AB"), AlphanumericCodec.encode("AB "));
    }

    @Test
    void nullAndEmptyHaveTheirOwnValues() {
        assertEquals(Long.MIN_VALUE, AlphanumericCodec.encode(null));
        assertNull(AlphanumericCodec.decode(Long.MIN_VALUE));
        assertEquals(0, AlphanumericCodec.encode(""));
        assertEquals("", AlphanumericCodec.decode(0));
    }

    @Test
    void rejectsInvalidText() {
        assertFalse(AlphanumericCodec.isValidAndNotEmpty("ELEVENCHARS"));
        assertFalse(AlphanumericCodec.isValidAndNotEmpty("lower"));
        assertFalse(AlphanumericCodec.isValidAndNotEmpty(""));
        assertThrows(IllegalArgumentException.class, () -> AlphanumericCodec.encode("lower"));
        assertThrows(IllegalArgumentException.class, () -> AlphanumericCodec.verifyNotEmpty(""));
        assertThrows(IllegalArgumentException.class, () -> AlphanumericCodec.verifyNotEmpty(null));
    }
}
