package com.ut.engine.storage;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyValueStoreTest {

	@Test
	public void committedValuesReachANewStore() {
		Context ctx = RuntimeEnvironment.getApplication();
		KeyValueStore store = new KeyValueStore(ctx, "dev1", "UTCommon", false, false);
		store.putInt("RPSeq", 7);
		store.putLong("R_IDX", 1L << 40);
		store.putString("TSBuffer", "x");
		assertEquals(0, store.getInt("RPSeq"));
		store.commit();
		store.remove("TSBuffer");
		store.commit();

		KeyValueStore again = new KeyValueStore(ctx, "dev1", "UTCommon", false, true);
		assertEquals(7, again.getInt("RPSeq"));
		assertEquals(1L << 40, again.getLong("R_IDX"));
		assertNull(again.getString("TSBuffer"));
		assertEquals(7, ctx.getSharedPreferences("UTCommon_dev1", Context.MODE_PRIVATE).getInt("RPSeq", 0));
		assertEquals(0, new KeyValueStore(ctx, "dev2", "UTCommon", false, false).getInt("RPSeq"));
	}

}
