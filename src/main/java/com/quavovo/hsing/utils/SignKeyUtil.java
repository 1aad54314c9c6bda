/*
 * Builds an ID3v2.3-style tag and writes it to the given stream. The tag holds one TCON frame
 * whose body is the string "height,width,duration,MD5", encrypted with DesUtils.encrypt. The key
 * comes from the native getSignKey, and any failure is printed and then rethrown as a
 * RuntimeException.
 */
package com.quavovo.hsing.utils;

import java.io.FileOutputStream;

public class SignKeyUtil {
	
	public static void writeSignedTag(FileOutputStream fos, int height, int width, long duration, String MD5 ){
		try {
			int signedTagHeaderLength = 10;
			byte ID3V2 = 3;
			byte[] signedTagHeader = new byte[1];
			signedTagHeader[0] = ID3V2;	
			StringBuilder sb = new StringBuilder();	
			sb.append(height);				
			sb.append(",");
			sb.append(width);				
			sb.append(",");
			sb.append(duration);				
			sb.append(",");
			sb.append(MD5);				
			byte[] signedContent = DesUtils.encrypt(sb.toString().getBytes("UTF-8"), SignKeyUtil.getSignKey());
			int signedContentLength = signedContent.length;		
			int signedFrameHeaderLength = 10;
			
			// the tag ends with 20 zero bytes after the content
			int tagSize = signedFrameHeaderLength + signedContentLength + 20;
			// For example, 32 content bytes give a tag size of 62 and, with the 10-byte header, a
			// 72-byte array.
			int signedTagSize = tagSize;
					
			
			int signedTagLength =  signedTagHeaderLength + signedTagSize;	
			byte[] signedTag = new byte[signedTagLength];
			
		
			byte[] signedTagHeaderBuffer = new byte[10];
			byte[] ID3V3 = ("ID3").getBytes();
			System.arraycopy(ID3V3, 0, signedTagHeaderBuffer, 0, ID3V3.length);
			
			signedTagHeaderBuffer[3] = 3;
			signedTagHeaderBuffer[4] = 0;
			signedTagHeaderBuffer[5] = 0;	
						
			// The tag size is stored as four 7-bit groups, high first; for example, 300 gives
			// bytes 0, 0, 2, 44.
			int t = signedTagSize;
			t = t >> 7;
			t = t >> 7;
			byte sizeByte0 = (byte)((t >> 7) % 128);
			signedTagHeaderBuffer[6] = sizeByte0;
			byte sizeByte1 = (byte)(t  % 128);
			signedTagHeaderBuffer[7] = sizeByte1;
			t = signedTagSize;		
			t = t >> 7;	
			byte sizeByte2 = (byte)(t  % 128);
			signedTagHeaderBuffer[8] = sizeByte2;
			t = signedTagSize;		
			byte sizeByte3 = (byte)(t % 128);
			signedTagHeaderBuffer[9] = sizeByte3;
			System.arraycopy(signedTagHeaderBuffer, 0, signedTag, 0, signedTagHeaderBuffer.length);
			
			byte[] signedFrameHeader = new byte[10];
			System.arraycopy(("TCON").getBytes(), 0, signedFrameHeader, 0, 4);
			// The frame size uses full 8-bit bytes, big-endian; for example, 300 gives 0, 0, 1,
			// 44.
			t = signedContentLength;
			t = t >> 8;
			t = t >> 8;
			sizeByte0 = (byte)((t >> 8) % 256);
			signedFrameHeader[4] = sizeByte0;
			sizeByte1 = (byte)(t % 256);
			signedFrameHeader[5] = sizeByte1;
			t = signedContentLength;
			t = t >> 8;
			sizeByte2 = (byte)(t % 256);
			signedFrameHeader[6] = sizeByte2;
			t = signedContentLength;
			sizeByte3 = (byte)(t % 256);
			signedFrameHeader[7] = sizeByte3;
			signedFrameHeader[8] = 0;
			signedFrameHeader[9] = 0;
			System.arraycopy(signedFrameHeader, 0, signedTag, 10, signedFrameHeader.length);
			// Content starts after the tag header and the frame header; the trailing 20 bytes stay
			// zero from array creation.
			System.arraycopy(signedContent, 0, signedTag, 20, signedContentLength);
			// Only the tag is written; the caller owns the stream and its position.
			fos.write(signedTag);		
		}catch(Exception ex){
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Implemented in native code, whose library must be loaded before writeSignedTag runs.
	 */
	public native static String getSignKey();
  
	
}
