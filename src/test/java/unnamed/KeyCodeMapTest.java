package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyCodeMapTest {
	@Test
	public void deviceKeysBecomeTheBitCodesTheHandlersTest() {
		KeyCodeMap.reset(0);
		int[] device = { -1, -2, -3, -4, -6, -7, -5, -8, 42, 35 };
		for (int n = 0; n < device.length; n++) {
			assertEquals(1 << n, KeyCodeMap.mapKey(device[n]));
		}
		// Digit keys are not in the table and reach the handlers as their own codes.
		assertEquals(53, KeyCodeMap.mapKey(53));
		assertEquals(50, KeyCodeMap.mapKey(50));
	}
}
