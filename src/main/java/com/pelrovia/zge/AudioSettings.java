/*
 * Holds per-sound priority and type values, first registered by lowercased sound name, then bound
 * to integer offsets through LinkName so GetSoundProps can find them by offset, with a default
 * fallback.
 */
package com.pelrovia.zge;

import java.util.Map;
import java.util.TreeMap;

public class AudioSettings {
	
	class Props{
		public Integer m_iPriority;
		public Integer m_iType;
		
		Props(Integer iPriority, Integer iType){
			m_iPriority = iPriority;
			m_iType = iType;
		}
	}
	
	public int getDefaultPriority() {
		return m_iDefaultPriority;
	}
	
	public void setDefaultPriority(int m_iDefaultPriority) {
		this.m_iDefaultPriority = m_iDefaultPriority;
	}

	public void AddSoundPriority(String strName, Integer iVal, Integer iType){
		// Names are lowercased here and in LinkName, so matching ignores case; a repeated name
		// replaces the earlier Props.
		m_aSoundNameProperties.put(strName.toLowerCase(),  new Props(iVal, iType));
	}
	
	public Props GetSoundProps(Integer iOffset){
		Props iRetVal = m_aSoundOffsetProperties.get(iOffset);
		// An unlinked offset, or one linked to an unknown name (stored as null), gets the default
		// priority with type 0; that default is 0 until set.
		if(iRetVal == null){
			iRetVal = new Props(m_iDefaultPriority, 0);
		}
		return iRetVal;
	}
	
	public void LinkName(String strName, int iOffset){
		// The first link for an offset wins.
		if(!m_aSoundOffsetProperties.containsKey(iOffset)){
			Props props = m_aSoundNameProperties.get(strName.toLowerCase());
			m_aSoundOffsetProperties.put(iOffset, props);
		}
	}
	
	private Map<String, Props> m_aSoundNameProperties;
	private Map<Integer, Props> m_aSoundOffsetProperties;
	private int m_iDefaultPriority;
	public AudioSettings(){
		m_aSoundNameProperties = new TreeMap<String, Props>();
		m_aSoundOffsetProperties = new TreeMap<Integer, Props>();
	}
}
