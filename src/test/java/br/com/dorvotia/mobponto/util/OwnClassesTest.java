/*
 * Checks three helpers: the project's StringTokenizer with empty tokens and at its end, the
 * encrypt/decrypt pair applied to the master password, and the DbAdapter workplace lookups for an
 * id with no row.
 */
package br.com.dorvotia.mobponto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.dorvotia.mobponto.dao.DbAdapter;

@RunWith(RobolectricTestRunner.class)
public class OwnClassesTest {

	/**
	 * Drains the tokenizer into a list in order, so a whole tokenization can be compared at once.
	 */
	private static List<String> tokens(StringTokenizer st) {
		List<String> out = new ArrayList<>();
		while (st.hasMoreTokens()) out.add(st.nextToken());
		return out;
	}

	@Test
	public void tokenizerSkipsEmptyTokensUnlessAskedAndEndsWithNoSuchElement() {
		// For input 7||A| with delimiter |, the default drops both the empty token between the two
		// bars and the one after the trailing bar.
		assertEquals(List.of("7", "A"), tokens(new StringTokenizer("7||A|", "|")));
		StringTokenizer st = new StringTokenizer("7||A|", "|");
		st.setReturnEmptyTokens(true);
		// With empty tokens on, both appear as "" in their places, giving four tokens.
		assertEquals(List.of("7", "", "A", ""), tokens(st));
		try {
			// Once drained, a further nextToken must throw NoSuchElementException.
			st.nextToken();
			fail();
		} catch (NoSuchElementException expected) {
		}
	}

	@Test
	public void seededMasterPasswordRoundTripsThroughBase64() {
		// Encrypting the master password gives the fixed string, and decrypting that string gives
		// the password back exactly.
		assertEquals("MTkyODM3NDY=", Functions.encrypt("19283746"));
		assertEquals("19283746", Functions.decrypt("MTkyODM3NDY="));
	}

	@Test
	public void aWorkplaceLookupOfAnIdWithNoRowGivesZero() throws Exception {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		try {
			// Id 999 has no workplace row, and both lookups return 0 rather than throwing.
			assertEquals(0, db.getLocalByID(999));
			assertEquals(0, db.getLocalByID2(999));
		} finally {
			db.close();
		}
	}
}
