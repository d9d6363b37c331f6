/*
 * Requires Resources.Drawable to have exactly 284 public fields, each equal in value to the
 * R.drawable field of the same name.
 */
package app.altair;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class ResourcesTest {
	@Test
	public void drawableIdsMatchR() throws Exception {
		Field[] listed = Resources.Drawable.class.getFields();
		assertEquals(284, listed.length);
		for (Field f : listed)
			assertEquals(f.getName(), f.getInt(null), R.drawable.class.getField(f.getName()).getInt(null));
	}
}
