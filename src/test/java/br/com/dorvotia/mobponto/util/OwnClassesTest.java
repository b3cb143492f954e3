package br.com.dorvotia.mobponto.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.dorvotia.mobponto.Main;

@RunWith(RobolectricTestRunner.class)
public class OwnClassesTest {

	private static List<String> tokens(StringTokenizer st) {
		List<String> out = new ArrayList<>();
		while (st.hasMoreTokens()) out.add(st.nextToken());
		return out;
	}

	@Test
	public void tokenizerSkipsEmptyTokensUnlessAskedAndEndsWithNoSuchElement() {
		assertEquals(List.of("7", "A"), tokens(new StringTokenizer("7||A|", "|")));
		StringTokenizer st = new StringTokenizer("7||A|", "|");
		st.setReturnEmptyTokens(true);
		assertEquals(List.of("7", "", "A", ""), tokens(st));
		try {
			st.nextToken();
			fail();
		} catch (NoSuchElementException expected) {
		}
	}

	@Test
	public void seededMasterPasswordRoundTripsThroughBase64() {
		assertEquals("MTkyODM3NDY=", Functions.encrypt("19283746"));
		assertEquals("19283746", Functions.decrypt(MIGBase64.encodeToString("19283746".getBytes(), true)));
	}

	@Test
	public void myIntentCarriesExtrasOnlyOnceFinalized() {
		MyIntent plain = new MyIntent(RuntimeEnvironment.getApplication(), Main.class);
		plain.addBundle("code", "ATV1001");
		assertNull(plain.getIntent().getExtras());

		MyIntent my = new MyIntent(RuntimeEnvironment.getApplication(), Main.class);
		my.addBundle("code", "ATV1001");
		my.addBundle("modeMarking", 2);
		my.finalize();
		Intent intent = my.getIntent();
		Bundle extras = intent.getExtras();
		assertEquals("ATV1001", extras.getString("code"));
		assertEquals(2, extras.getInt("modeMarking"));
		assertEquals(Main.class.getName(), intent.getComponent().getClassName());
		assertFalse(extras.isEmpty());
	}
}
