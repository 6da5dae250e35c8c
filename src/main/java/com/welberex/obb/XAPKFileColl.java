/*
 * Wraps expansion file descriptors and finds one by main or patch kind.
 */
package com.welberex.obb;

public class XAPKFileColl {

	private final XAPKFile[] m_xAPKS;
	
	public XAPKFileColl(XAPKFile[] xAPKS){
		m_xAPKS = xAPKS;
	}
	
	public XAPKFile[] GetXApksArray() {return m_xAPKS;}
	
	/**
	 * Returns the first entry whose kind matches, or null when none does.
	 */
	public XAPKFile GetXApk(boolean isMain){
		
		for(XAPKFile obb: m_xAPKS){
			if(isMain == obb.mIsMain) return obb;
		}
		
		return null;
	}
}
