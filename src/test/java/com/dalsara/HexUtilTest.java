package com.dalsara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexUtilTest {
    @Test
    public void hexTextRoundTripsInEitherCase() {
        byte[] bytes = {0x00, 0x0A, 0x7F, (byte) 0x80, (byte) 0xFF};
        assertEquals("000a7f80ff", HexUtil.formatHexString(bytes));
        assertArrayEquals(bytes, HexUtil.hexStringToBytes("000a7f80ff"));
        assertArrayEquals(bytes, HexUtil.hexStringToBytes("000A7F80FF"));
    }
}
