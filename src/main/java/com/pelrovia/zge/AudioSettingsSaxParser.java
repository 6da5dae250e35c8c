/*
 * Reads an audio settings XML stream into a new AudioSettings by attaching android.sax listeners
 * to two element paths, then letting Xml.parse call them while it walks the document.
 */
package com.pelrovia.zge;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AudioSettingsSaxParser {
	private InputStream m_is;
	
	public AudioSettingsSaxParser(InputStream is){
		m_is = is;
	}
	
	public AudioSettings parse() throws IOException, SAXException{
		final AudioSettings settings = new AudioSettings();
		
		RootElement root = new RootElement("audio_settings");
		Element elDefaultPriority = root.getChild("default_sound_priority");
		// sound elements count only inside audio_settings/sound_priority; the same tag elsewhere
		// is ignored.
		Element elSound = root.getChild("sound_priority").getChild("sound");
		
		elDefaultPriority.setEndTextElementListener(new EndTextElementListener(){

			@Override
			public void end(String body) {
				// Non-numeric text makes Integer.parseInt throw NumberFormatException, which ends
				// the parse.
				settings.setDefaultPriority(Integer.parseInt(body));				
			}
		});
		
		elSound.setElementListener(new ElementListener(){

			@Override
			public void end() {
			}

			@Override
			public void start(Attributes attributes) {
				String strName = attributes.getValue("name");
				String strPriority = attributes.getValue("priority");
				String strType = attributes.getValue("type");
				// A missing priority or type attribute gives null and parseInt throws; a missing
				// name makes AddSoundPriority throw on toLowerCase.
				settings.AddSoundPriority(strName, Integer.parseInt(strPriority), Integer.parseInt(strType));
			}
		});
		
		// Listeners fire during this call, so settings is filled only once it returns; any parse
		// error propagates instead.
		Xml.parse(m_is, Xml.Encoding.UTF_8, root.getContentHandler());
		return settings;
	}
}
