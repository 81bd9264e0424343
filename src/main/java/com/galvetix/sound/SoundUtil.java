/*
 * Builds and parses mono WAV files around raw μ-law audio, all through static methods. The
 * ulaw-to-WAV methods open the streams, pick the format fields and call toMonoWav, which writes a
 * fixed 58-byte header from toMonoWavHeader and then copies the payload. In the other direction,
 * wavToUlaw calls readWavHeader, which consumes the stream up to the first data byte. It then
 * picks a converting input stream by format ID and copies the data to a raw μ-law file. No state
 * is shared between calls.
 */
package com.galvetix.sound;

import com.galvetix.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SoundUtil {

    /**
     * The length argument must be the number of bytes the payload stream will deliver after any
     * conversion, because all header sizes are computed from it before a single payload byte is
     * copied.
     */
    public static void toMonoWav(InputStream in, int length, int formatID,
				 int samplingrate, int	byterate,
				 int blocksize, int samplebit,
				 OutputStream out)
	throws IOException {
	toMonoWavHeader(length, formatID, samplingrate, byterate, 
			blocksize, samplebit, out);
	IOUtil.inToOut(in, out);
    }

    public static void toMonoWavHeader(int length, int formatID,
				       int samplingrate, int byterate,
				       int blocksize, int samplebit,
				       OutputStream out)
	throws IOException {

	// The header is 58 bytes and the RIFF size excludes the 8 bytes of "RIFF" plus this field,
	// hence 50; for length 1000 this gives 1050 and a 1058-byte file.
	long riffLength = length + 50;

		
	// 58byte header
	out.write('R');
	out.write('I');
	out.write('F');
	out.write('F');
	//	RIFF-length
	out.write((byte)(riffLength & 0xFF));
	out.write((byte)((riffLength >> 8) & 0xFF));
	out.write((byte)((riffLength >> 16) & 0xFF));
	out.write((byte)((riffLength >> 24) & 0xFF));
	//	WAVE "RIFF"タイプ
	out.write('W');
	out.write('A');
	out.write('V');
	out.write('E');

	out.write('f');
	out.write('m');
	out.write('t');
	out.write(' ');
	//	fmt チャンクバイト数
	out.write(18);	// for ulaw
	out.write(0);
	out.write(0);
	out.write(0);
	//	フォーマットID
	out.write((byte)(formatID & 0xFF));
	out.write((byte)((formatID >> 8) & 0xFF));
	//	チャンネル数
	out.write(1);	//  mono
	out.write(0);
	//	サンプリングレート
	out.write((byte)(samplingrate & 0xFF));
	out.write((byte)((samplingrate >> 8) & 0xFF));
	out.write((byte)((samplingrate >> 16) & 0xFF));
	out.write((byte)((samplingrate >> 24) & 0xFF));
	//	データ速度
	out.write((byte)(byterate & 0xFF));
	out.write((byte)((byterate >> 8) & 0xFF));
	out.write((byte)((byterate >> 16) & 0xFF));
	out.write((byte)((byterate >> 24) & 0xFF));
	//	ブロックサイズ
	out.write((byte)(blocksize & 0xFF));
	out.write((byte)((blocksize >> 8) & 0xFF));
	//	サンプルあたりのビット数
	out.write((byte)(samplebit & 0xFF));
	out.write((byte)((samplebit >> 8) & 0xFF));
	//	拡張部分のサイズ
	out.write(0);
	out.write(0);

	out.write('f');
	out.write('a');
	out.write('c');
	out.write('t');
	//	fact チャンクバイト数
	out.write(4);	// for ulaw
	out.write(0);
	out.write(0);
	out.write(0);
	//	データサイズ (Total number of samples)
	out.write((byte)((length / blocksize) & 0xFF));
	out.write((byte)(((length / blocksize) >> 8) & 0xFF));
	out.write((byte)(((length / blocksize) >> 16) & 0xFF));
	out.write((byte)(((length / blocksize) >> 24) & 0xFF));

	out.write('d');
	out.write('a');
	out.write('t');
	out.write('a');

	// The data chunk size is length itself, so the copied payload must supply exactly that many
	// bytes for the file to be consistent.
	out.write((byte)(length & 0xFF));
	out.write((byte)((length >> 8) & 0xFF));
	out.write((byte)((length >> 16) & 0xFF));
	out.write((byte)((length >> 24) & 0xFF));
    }


    /**
     * Only the file stream is closed here; out stays open and is owned by the caller.
     */
    public static void ulawFileToUlawWavStream(File ulFile, OutputStream out) throws IOException {
		int length = (int)(ulFile.length());
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(ulFile);
			
			// 58 bytes wav header + length bytes ulaw content
			toMonoWav(fis, length, 
				  7,	// formatID: 7 is for ulaw 
				  8000, // samplingrare
				  8000, // byterate
				  1, 	// blocksize
				  8, 	// samplebit
				  out);
		} finally {
			IOUtil.close(fis);
		}
    }	

    public static void ulawFileToPcm16WavStream(File ulFile, OutputStream out) throws IOException {
		FileInputStream fis = null;
		UlawUtil.Pcm16InputStream pcm16in = null;
		
		int length = (int)ulFile.length();
		try{
			fis = new FileInputStream(ulFile);
			pcm16in = new UlawUtil.Pcm16InputStream(fis);
			
			// 58 bytes wav header + length*2 bytes PCM16 content
			toMonoWav(pcm16in, length*2, 
				  1, // formatID: 1 is PCM pulse-code modulation
				  8000, // samplingrare
				  16000, // byterate
				  2, // blocksize
				  16, // samplebit
				  out);
		} finally {
			IOUtil.close(fis);
			IOUtil.close(pcm16in);
		}
	}

    public static void ulawToUlawWav(File srcUlaw, File dstUlawWav)
	throws IOException  {
		int length = (int)(srcUlaw.length());
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(srcUlaw);
			fos = new FileOutputStream(dstUlawWav);
			
			// 58 bytes wav header + length bytes ulaw content
			toMonoWav(fis, length, 
				  7,	// formatID: 7 is for ulaw 
				  8000, // samplingrare
				  8000, // byterate
				  1, 	// blocksize
				  8, 	// samplebit
				  fos);
		} finally {
			// Both closes sit in finally, so the output is flushed and closed even when toMonoWav
			// throws.
			IOUtil.flushAndClose(fos);
			IOUtil.close(fis);
		}
    }	

    public static void ulawToPcm16Wav(File ulFile, File wavFile)
	throws IOException, UnsupportedAudioFileException {
		FileInputStream fis = null;
		UlawUtil.Pcm16InputStream pcm16in = null;
		
		int length = (int)ulFile.length();
		FileOutputStream fos = null;
		try{
			fis = new FileInputStream(ulFile);
			pcm16in = new UlawUtil.Pcm16InputStream(fis);
			fos = new FileOutputStream(wavFile);
			
			// 58 bytes wav header + length*2 bytes PCM16 content
			toMonoWav(pcm16in, length*2, 
				  1, // formatID: 1 is PCM pulse-code modulation
				  8000, // samplingrare
				  16000, // byterate
				  2, // blocksize
				  16, // samplebit
				  fos);
		} finally {
			IOUtil.flushAndClose(fos);
			IOUtil.close(fis);
			IOUtil.close(pcm16in);
		}
	}


    public static void ulawToWav(File ulFile, File wavFile)
	throws IOException, UnsupportedAudioFileException {
	// Delegates to the PCM16 variant.
	ulawToPcm16Wav(ulFile, wavFile);
    }


     /**
      * Filled by readWavHeader; length is the data chunk size in bytes, while byterate and bits
      * per sample are read but not kept.
      */
     public static class WavHeader {
	public int formatID;
	public int channel; 
	public int samplingrate;
	public int blocksize;
	public int length;
    }

    /**
     * Returns null when a tag does not match or the stream ends at one of the checked reads; on
     * success the stream is left at the first byte of audio data.
     */
    public static WavHeader readWavHeader(InputStream wavStream) 
	throws IOException {

	/*	RIFF 文字列 */
	if('R' != wavStream.read())
	    return null;
	if('I' != wavStream.read())
	    return null;
	if('F' != wavStream.read())
	    return null;
	if('F' != wavStream.read())
	    return null;

	/*	RIFFポインタ	*/
	for(int i = 0; i<4; i++){
	    if(wavStream.read() < 0)
		return null;
	}

	/* wave 文字列 */
	if('W' != wavStream.read())
	    return null;
	if('A' != wavStream.read())
	    return null;
	if('V' != wavStream.read())
	    return null;
	if('E' != wavStream.read())
	    return null;
	
	String buf = IOUtil.readFromInputStreamUntilEOF(wavStream, 4, "UTF8");
	// Chunks before "fmt " are skipped by reading their 4-byte size and discarding that many
	// bytes.
	while(!("fmt ".equals(buf))){
	    int len = readNumber(wavStream, 4);
	    if(len < 0)
		return null;

	    for(int i=0; i<len; i++){
		if(wavStream.read()<0)
		    return null;
	    }
	    
	    buf = IOUtil.readFromInputStreamUntilEOF(wavStream, 4, "UTF8");
	}

	int fmtchunklen = readNumber(wavStream, 4);
	WavHeader wavheader = new WavHeader();

	wavheader.formatID = readNumber(wavStream, 2);
	wavheader.channel=readNumber(wavStream, 2);
	wavheader.samplingrate	 = readNumber(wavStream, 4);
	readNumber(wavStream, 4);	// byterate
	wavheader.blocksize	= readNumber(wavStream, 2);
	
	// 14 bytes of fmt were consumed (2+2+4+4+2), so a 16-byte fmt chunk leaves 2 (bits per sample)
	// and an 18-byte one leaves 4 to skip.
	int restlen = fmtchunklen - 14;
	readNumber(wavStream, restlen); // just skip. do nothing with it.

	buf = IOUtil.readFromInputStreamUntilEOF(wavStream, 4, "UTF8"); 
	// Chunks such as the fact chunk that toMonoWavHeader writes are skipped the same way until
	// "data" is found.
	while(!("data".equals(buf))){
	    int len = readNumber(wavStream, 4);
	    if(len < 0)
		return null;

	    for(int i=0; i<len; i++){
		if (wavStream.read() < 0)
		    return null;
	    }
	    
	    buf = IOUtil.readFromInputStreamUntilEOF(wavStream, 4, "UTF8"); 
	}

	// After this read the stream sits on the first audio byte, which wavToUlaw relies on when it
	// copies from the same stream.
	wavheader.length = readNumber(wavStream, 4);

	return wavheader;
    }

    // little endian, -1 on EOF
    private static int readNumber(InputStream in, int length) 
	throws IOException {
	int v = 0;
	
	for(int i=0; i<length; i++){
	    int nextbyte = in.read();
	    if(nextbyte < 0)
		return -1;
	    // Byte i is shifted left by 8*i, so the bytes 40 1F give 0x1F40, which is 8000.
	    v += (nextbyte << (i * 8));
	}
	return v;
    }	
    
    /**
     * dstUlaw is opened before the source is read, so it is created even when the header is
     * rejected.
     */
    public static void wavToUlaw(File srcWav, File dstUlaw)
	throws IOException, UnsupportedAudioFileException {
	FileOutputStream fos = null;
	FileInputStream  fis = null;
		
	try{
	    fos = new FileOutputStream(dstUlaw);
	    fis = new FileInputStream(srcWav);
		    
	    WavHeader wavheader = readWavHeader(fis);
	    if(wavheader == null)
		throw new UnsupportedAudioFileException("Wav file format error.");
	    
	    if(wavheader.channel != 1)
		throw new UnsupportedAudioFileException("Wav file format error. supports only mono.");

	    // Only the PCM branch checks the sampling rate; A-law and μ-law data are copied at
	    // whatever rate the header states.
	    switch(wavheader.formatID){
	    case 1:	// PCM Liniear 
		if(wavheader.samplingrate != 8000)
		    throw new UnsupportedAudioFileException("Wav file format error. unsupported sampling rate:"+wavheader.samplingrate);
		switch(wavheader.blocksize){
		case 1:	//	samplebit 8
		    IOUtil.inToOut(new PcmUtil.UlawInputStreamFromPCM8(fis), fos, wavheader.length);
		    break;
		case 2: // samplebit 16
		    // The header length counts bytes, and two bytes make one 16-bit sample, so length/2 is
		    // the sample count passed as the limit.
		    IOUtil.inToOut(new PcmUtil.UlawInputStreamFromPCM16(fis), fos, wavheader.length/2);
		    break;
		default:
		    throw new UnsupportedAudioFileException("Wav file format error. unsupported blocksize:"+wavheader.blocksize);
		}
		break;
		
	    case 6:	// ALAW
		IOUtil.inToOut(new AlawUtil.UlawInputStream(fis), fos, wavheader.length);
		break;
		
	    case 7:	// ULAW
		IOUtil.inToOut(fis, fos, wavheader.length);
		break;
		
	    default:
		throw new UnsupportedAudioFileException("Wav file format error. unsupported format ID:"+wavheader.formatID);
	    }
	}finally{
	    IOUtil.flushAndClose(fos);
	    IOUtil.close(fis);
	}
    }
    
    /**
     * Converts one fixed sample WAV file to raw μ-law.
     */
    public static void main(String args[]) throws Exception{
	String path = "C:\\sample\\work\\2013\\01\\test";
	wavToUlaw(new File(path+"/d.wav"), new File(path+"/d2.ul"));
    }
}
