/*
 * Snapshots every non-final static of GameState, App and AndroidLauncher before each test and
 * writes them back after it. A MaskedValues holder keeps only its inner value, arrays are copied
 * unless they hold Slot, and other object types are skipped. Each entry stores the field, the
 * saved value and the live object, so holders and arrays are restored in place.
 */
package com.vellelia.game11;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;

/** Base of the rule tests: the started game, and the save and App statics a test changes put back after it. */
public abstract class RuleRun extends JobRun {
	private final List<Object[]> saved = new ArrayList<>();

	@Before
	public void keepStatics() throws Exception {
		for (Class<?> c : new Class<?>[] {GameState.class, App.class, AndroidLauncher.class}) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
				f.setAccessible(true);
				Object v = f.get(null);
				if (v != null && v.getClass().getEnclosingClass() == MaskedValues.class) v = get(v.getClass(), v, "value");
				else if (v != null && v.getClass().isArray() && v.getClass().getComponentType() != Slot.class) v = cloneArray(v);
				else if (v != null && !(v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character)) continue;
				saved.add(new Object[] {f, v, f.get(null)});
			}
		}
	}

	@After
	public void putStaticsBack() throws Exception {
		for (Object[] s : saved) {
			Field f = (Field) s[0];
			Object now = s[2];
			// Holders and arrays are written back into the same live objects, so any references
			// held elsewhere see the old values again.
			if (now != null && now.getClass().getEnclosingClass() == MaskedValues.class) set(now.getClass(), now, "value", s[1]);
			else if (now != null && now.getClass().isArray()) System.arraycopy(s[1], 0, now, 0, Array.getLength(now));
			else f.set(null, s[1]);
		}
	}

	private static Object cloneArray(Object a) {
		// A shallow copy: object elements keep their references, and primitives are copied.
		Object c = Array.newInstance(a.getClass().getComponentType(), Array.getLength(a));
		System.arraycopy(a, 0, c, 0, Array.getLength(a));
		return c;
	}
}
