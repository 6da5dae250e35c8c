/*
 * Reads a packed resource archive, finds a named entry through its header table and copies its
 * bytes into a target file. Numbers are 4-byte little-endian and strings are length-prefixed byte
 * runs. m_iTotalReadBytes counts bytes consumed since opening, so the entry offset can be reached
 * by skipping forward. ExtructResource closes the stream, so each reader serves one extraction.
 */
package com.welberex.pack;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ResFileReader
{
	private BufferedInputStream m_in = null;
	/**
	 * Position in the stream; entry offsets are compared against it.
	 */
	private int m_iTotalReadBytes = 0; 
	
	/**
	 * If the file can't be opened, m_in stays null and ExtructResource returns -1.
	 */
	public ResFileReader(File resourceFile)
	{
		try
		{
			m_in = new BufferedInputStream(new FileInputStream(resourceFile));
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	
	public ResFileReader(FileInputStream inStream) throws FileNotFoundException
	{
		this.m_in = new BufferedInputStream(inStream);
	}
	
	// Reads a 4-byte little-endian unsigned value
	private long ReadSize() throws IOException
	{
		byte bytes[] = new byte[4];
		int temp[] = new int[4];
		
		long l = 0;
		m_iTotalReadBytes += m_in.read(bytes);
		
		for( int i=0; i<4; i++)
		{	
			// Signed bytes become 0..255, e.g. -1 becomes 255.
			temp[i] = (bytes[i] < 0) ? bytes[i]+256 : bytes[i];
			
			// Byte i is shifted by 8*i, e.g. bytes {1, 2, 0, 0} give 1 + (2 << 8) = 513.
			l+=(long)temp[i]<<i*8;
		}
		
		return l;
	}
	
	private String ReadString() throws IOException
	{
		String s = new String();
		
		long iByteCount = ReadSize();
		
		byte bytes[] = new byte[(int) iByteCount];
		m_iTotalReadBytes += m_in.read(bytes);
		
		for( int i=0; i<iByteCount; i++ )
		{
			// Each byte becomes one char, so multibyte encodings are not combined.
			s += (char) bytes[i];
		}
		
		return s;
	}
	
	/**
	 * Five 4-byte fields, 20 bytes per header, in this order.
	 */
	private sResourceFileHeader ReadHeader() throws IOException
	{
		sResourceFileHeader h = new sResourceFileHeader();
		
		h.m_iPointer = ReadInt();
		h.m_iSize = ReadInt();
		h.m_iType = ReadInt();
		h.m_iName = ReadInt();
		h.m_iArcMethod = ReadInt();
		
		return h;		
	}
	
	private int ReadInt() throws IOException
	{
		// Values above Integer.MAX_VALUE become negative after the cast.
		return (int) ReadSize();
	}
	
	private Vector<String> ReadStringList() throws IOException
	{
		Vector<String> vs = new Vector<String>();
		
		long iSize = ReadSize();
		
		for( int i = 0; i < iSize; i++ )
		{
			vs.add(ReadString());
		}
		
		return vs;
	}
	
	private Vector<sResourceFileHeader> ReadHeaderList() throws IOException
	{
		Vector<sResourceFileHeader> vh = new Vector<sResourceFileHeader>();
		
		long iSize = ReadSize();
		
		for( int i = 0; i  < iSize; i++ )
		{
			vh.add(ReadHeader());
		}
		
		return vh;
	}
	
	/**
	 * The layout is 4 magic bytes, a version string, a version int, three string lists, then the
	 * header list. The method returns 0, or -1 when the pack can't be opened or read whole; then no
	 * partial copy is left.
	 */
	public int ExtructResource(String sTargetResourceName, File copyToFile)
	{
		// A reader whose file failed to open fails here instead of throwing.
		if (m_in == null)
			return -1;
		FileOutputStream out = null;
		
		try
		{
			byte bytes[] = new byte[4];
			// The magic bytes are only logged, not checked, but must be consumed to keep the
			// position right.
			m_iTotalReadBytes += m_in.read(bytes);
			
			for( int i = 0; i < 4; i++ )
			{
				Log.w("test", "xxx: magic number " + i + " = " + bytes[i]);
			}
			
			Vector<String> vsStrings = new Vector<String>();
			// Version values are read only to advance past them.
			String sVersion = ReadString();
			int iVersion = ReadInt();
			
			vsStrings = ReadStringList();
			// Each call replaces the list, so header name indexes refer to the third list.
			vsStrings = ReadStringList();
			vsStrings = ReadStringList();
			
			Vector<sResourceFileHeader> vHeaders = ReadHeaderList();
			
			sResourceFileHeader hTarget = null;
			for( sResourceFileHeader h : vHeaders)
			{
				// Names match ignoring case; if several match, the last header wins. With no
				// match, no file is created and 0 is returned.
				if(sTargetResourceName.compareToIgnoreCase(vsStrings.elementAt(h.m_iName))==0)
				{
					hTarget = h;
				}
			}
			
			if( hTarget != null )
			{
				copyToFile.createNewFile();
				out = new FileOutputStream(copyToFile);
				
				int iRealSize = hTarget.m_iSize;
				
				// m_iPointer counts from the file start, magic included. skip may move fewer bytes
				// than asked, so it loops; it moves none at the end or for an offset already passed.
				while( m_iTotalReadBytes != hTarget.m_iPointer )
				{
					long skipped = m_in.skip(hTarget.m_iPointer - m_iTotalReadBytes);
					if (skipped <= 0)
						throw new IOException("offset " + hTarget.m_iPointer + " not reachable from " + m_iTotalReadBytes);
					m_iTotalReadBytes+=skipped;
				}
				
				int buffSize = 1024;
				byte buff[]= new byte[buffSize];
				int readed = 0;
				
				while( iRealSize!=0 && readed!=-1)
				{
					// The buffer shrinks to the bytes left so no read passes the entry's end, e.g.
					// size 2500 reads 1024, 1024, then 452.
					if( buffSize > iRealSize )
					{
						buffSize = iRealSize;
						buff= new byte[buffSize];
					}
					
					readed = m_in.read(buff);
					
					if( readed != -1 )
					{
						out.write(buff,0,readed);
						out.flush();
						iRealSize-=readed;
					}
				}
				
				out.close();
				if (iRealSize != 0)
					throw new IOException("pack ends " + iRealSize + " bytes before the resource's end");
			}
			
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
			if (out != null)
				copyToFile.delete();
			return -1;
		}
		
		finally
		{
			// Covers the error path, where out may still be open.
			if(out!=null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			if( m_in != null )
			{
				try
				{
					m_in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Releases the stream when ExtructResource is never called.
	 */
	public void Close()
	{
		if(m_in!=null)
		{
			try
			{
				m_in.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	class sResourceFileHeader
	{
		/**
		 * m_iPointer is the entry's absolute offset, m_iSize its byte length and m_iName an index
		 * into the third string list.
		 */
		int m_iPointer, m_iSize, m_iType, m_iName, m_iArcMethod;
	}
}
