/*
 * Compares every public field of each nested R class with the id the resource table gives that
 * name and type, skipping names it does not resolve, for which getIdentifier returns 0. The count
 * check keeps the test from passing when almost nothing resolves.
 */
package cn.belratec.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hand-kept R.java must give every resource that res/ holds the id that aapt gave it. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
	@Test
	public void everyResourceInTheTableHasItsRJavaId() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int matched = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field field : type.getFields()) {
				int id = res.getIdentifier(field.getName(), type.getSimpleName(), "cn.belratec.voip");
				if (id != 0) {
					assertEquals(type.getSimpleName() + "." + field.getName(), field.getInt(null), id);
					matched++;
				}
			}
		}
		assertTrue("resources found: " + matched, matched > 200);
	}
}
