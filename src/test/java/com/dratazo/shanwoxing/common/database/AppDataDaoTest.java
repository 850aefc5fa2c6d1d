/*
 * Checks that the key-value store opens with its seed rows (code and data versions, help content)
 * and supports insert, read, update and delete by key. getValue() gives an empty string, not null,
 * for a missing key, and updating a key with no row changes none.
 */
package com.dratazo.shanwoxing.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dratazo.shanwoxing.common.model.KeyValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDataDaoTest {

	@Test
	public void storeOpensWithSeedRowsAndChangesThem() {
		AppDataDao dao = new AppDataDao(RuntimeEnvironment.getApplication());
		assertEquals("1", dao.getValue("CodeVersion"));
		assertEquals("1", dao.getValue("DataVersion"));
		assertTrue(dao.getValue("HelpContent").startsWith("[{\"QaA\""));

		assertTrue(dao.insert(new KeyValue("clientId", "abc")) > 0);
		assertEquals("abc", dao.getValue("clientId"));
		assertEquals(1, dao.updateValue("clientId", new KeyValue("clientId", "xyz")));
		assertEquals("xyz", dao.getValue("clientId"));
		assertEquals(1, dao.deleteByKey("clientId"));
		assertEquals("", dao.getValue("clientId"));
		assertEquals(0, dao.updateValue("", new KeyValue("", "x")));
	}
}
