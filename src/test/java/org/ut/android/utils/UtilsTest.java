/*
 * Checks ArgValidator's refusals: a newline, "||" in a page name, and the keys dep and idx. These
 * are the keys that show up in uploaded records. "depth=1" passes, so only the exact key is
 * refused.
 */
package org.ut.android.utils;

import static org.junit.Assert.*;

import org.junit.Test;

import com.ut.module.validation.ArgValidator;

public class UtilsTest {

	@Test
	public void argValidatorRefusals() {
		assertTrue(ArgValidator.isValidTrace("Page_A", 2001, null, "a", "b", "k=v", "depth=1"));
		assertFalse(ArgValidator.isValid("a\nb"));
		assertFalse(ArgValidator.isValidTrace("Page||A", 2001, null, null, null));
		assertFalse(ArgValidator.isValidTrace("Page_A", 2001, null, null, null, "k=v", "dep=1"));
		assertFalse(ArgValidator.isValidTrace("Page_A", 2001, null, null, null, "idx=2"));
	}

}
