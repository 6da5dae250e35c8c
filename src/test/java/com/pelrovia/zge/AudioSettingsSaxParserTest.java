/*
 * Parses a small audio settings XML held in memory and checks how sound names map to priorities
 * and types. LinkName ties a name to a numeric id; ids whose name has no sound element, or that
 * were never linked, get the default priority. A non-numeric priority attribute must make parse
 * throw NumberFormatException.
 */
package com.pelrovia.zge;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioSettingsSaxParserTest {

	@Test
	public void settingsParserReadsPrioritiesTypesAndLinks() throws Exception {
		String xml = "<audio_settings><default_sound_priority>3</default_sound_priority><sound_priority>"
				+ "<sound name=\"Coin\" priority=\"7\" type=\"1\"/><sound name=\"Boom\" priority=\"9\" type=\"2\"/>"
				+ "</sound_priority></audio_settings>";
		AudioSettings settings = new AudioSettingsSaxParser(new ByteArrayInputStream(xml.getBytes("UTF-8"))).parse();
		assertEquals(3, settings.getDefaultPriority());
		// Lower-case names are linked to the capitalized names in the XML, so the lookup must
		// ignore case: id 100 gets Coin's priority 7 and type 1.
		settings.LinkName("coin", 100);
		settings.LinkName("boom", 100);
		// "absent" has no sound element, so id 200 falls back to the default priority 3; id 300 is
		// never linked at all.
		settings.LinkName("absent", 200);
		assertEquals(Integer.valueOf(7), settings.GetSoundProps(100).m_iPriority);
		assertEquals(Integer.valueOf(1), settings.GetSoundProps(100).m_iType);
		assertEquals(Integer.valueOf(3), settings.GetSoundProps(200).m_iPriority);
		assertEquals(Integer.valueOf(3), settings.GetSoundProps(300).m_iPriority);
		try {
			// Only Boom's priority "9" is replaced with "high".
			new AudioSettingsSaxParser(new ByteArrayInputStream(xml.replace("\"9\"", "\"high\"").getBytes("UTF-8"))).parse();
			throw new AssertionError("a non-numeric priority fails the parse");
		} catch (NumberFormatException expected) {
		}
	}
}
