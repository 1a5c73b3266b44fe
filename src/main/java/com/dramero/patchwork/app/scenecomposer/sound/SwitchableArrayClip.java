/*
 * Plays signed PCM audio from a set of byte arrays that share one format and frame count, and lets
 * callers change which array is heard during playback. open reads the first stream and opens the
 * output line, addStreams appends further arrays, and switchStream either changes activeStream at
 * once or queues the request. The thread started by start takes queued switches under the clip's
 * lock and writes a block built by the Transitioner at the current position before going on in the
 * new array. Otherwise it tops the line up to about maxOutputBufferLen bytes, sleeping 20 ms while
 * the line is full. open must be called before addStreams or start.
 */
package com.dramero.patchwork.app.scenecomposer.sound;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;

/*
 * A Clip that is backed by multiple byte arrays, and supports switching between them during playback
 */
public class SwitchableArrayClip extends ArrayClip {
	/**
	 * One array per stream: index 0 comes from open and the rest from addStreams. Because they
	 * share format and length, a byte offset is the same point in time in each of them.
	 */
	private byte[][] audioData;
	/**
	 * Written by switchStream and by the playback thread, and read by both.
	 */
	private volatile int activeStream = 0;

	/**
	 * Guarded by this clip's monitor; FIFO order means rapid switches are played in turn, each
	 * with its own transition.
	 */
	private Queue<Integer> pendingSwitches = new LinkedList<>();

	private Transitioner transitioner;
	/**
	 * Counted in frames; the transition buffer holds transitionLength*frameSize bytes.
	 */
	private int transitionLength = 300;
	private int maxOutputBufferLen;

	public SwitchableArrayClip() {
		transitioner = new CrossFader();
	}

	@Override
	public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
		// Input is converted to signed PCM, and addStreams does the same, so its format check
		// compares like with like.
		if (stream.getFormat().getEncoding()!= AudioFormat.Encoding.PCM_SIGNED) {
			stream=AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, stream);
		}
		
		this.frameLength = (int)stream.getFrameLength();
		this.format = stream.getFormat();
		this.frameSize = format.getFrameSize();
		
		int len = frameLength*frameSize;
		// A stream of unspecified length is read to its end; the frame count comes from the data.
		audioData = new byte[][] {frameLength==AudioSystem.NOT_SPECIFIED ? stream.readAllBytes() : new byte[len]};
		this.frameLength = audioData[0].length/frameSize;
		
		int numRead = 0, offset = 0;
		while (offset<len && (numRead = stream.read(audioData[0], offset, len-offset))!=-1) {
			offset+=numRead;
		}
		
		setLoopPoints(0, -1);
		framePos = 0;
		
		// Example: at 44100 Hz with 4-byte frames this gives 2205*4 = 8820 bytes.
		maxOutputBufferLen = ((int)(format.getSampleRate()/20.0F)*frameSize);	// Target a 50ms buffer
		
		active = false;
		dataLine = AudioSystem.getSourceDataLine(format);
		dataLine.open(format);		
	}
	
	public synchronized void addStreams(AudioInputStream... streams) throws IOException {
		if (!isOpen()) {
			throw new IllegalStateException("Clip must be opened first!");
		}
		// The new arrays are built in temp and only assigned at the end, so a rejected stream
		// leaves audioData unchanged.
		byte[][] temp = new byte[audioData.length+streams.length][];
		for (int i=0; i<audioData.length; i++) {
			temp[i]=audioData[i];
		}
		for (int i=0; i<streams.length; i++) {
			if (streams[i].getFormat().getEncoding()!= AudioFormat.Encoding.PCM_SIGNED) {
				streams[i]=AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, streams[i]);
			}
			if (!streams[i].getFormat().matches(format) || streams[i].getFrameLength()!=frameLength) {
				throw new IllegalArgumentException("Audio format and length must be identical to the first audio stream!");
			}
			int len = frameLength*frameSize;
			temp[audioData.length+i] = new byte[len];
			
			int numRead = 0, offset = 0;
			while (offset<len && (numRead = streams[i].read(temp[audioData.length+i], offset, len-offset))!=-1) {
				offset+=numRead;
			}
		}
		audioData=temp;
	}

	public synchronized void switchStream(int streamNumber) {
		if (streamNumber>=audioData.length || streamNumber<0) {
			throw new IllegalArgumentException("Stream number "+streamNumber+" does not exist!");
		}
		// While playing, or while earlier switches still wait, the request is queued so it cannot
		// overtake them.
		if (!active && pendingSwitches.isEmpty()) {	// If dataLine is not active, switch immediately
			activeStream=streamNumber;
		}
		else {
			pendingSwitches.add(streamNumber);
		}
	}

	@Override
	public void start() {
		if (active) {
			return;
		}
		new Thread() {
			public void run() {
				dataLine.start();
				active=true;

				do {

					// Start time in microseconds, set back by the time of the frames already
					// played.
					timeStarted = System.currentTimeMillis()*1000-framesToMicroseconds(getFramePosition());
					// With loops left, play up to and including loopEnd; otherwise play to the end
					// of the data.
					while (active && ((loopCount>0 && framePos<=loopEnd) || (loopCount==0 && framePos<frameLength))) {
						Integer nextStream;
						synchronized(SwitchableArrayClip.this) {
							nextStream = pendingSwitches.poll();
							
						}
						if (nextStream!=null) {
							byte[] transitionBuffer = new byte[transitionLength*frameSize];
							// Source and target are read from the current byte offset into
							// transitionLength frames of output; framePos then advances by the
							// frames the line accepted.
							transitioner.process(audioData[activeStream], audioData[nextStream], framePos*frameSize, transitionBuffer, 0, transitionLength, format);
							framePos+=dataLine.write(transitionBuffer, 0, transitionLength*frameSize)/frameSize;
							activeStream=nextStream;
						}
						else {
							// Bytes still queued in the line.
							int buffered = dataLine.getBufferSize()-dataLine.available();
							if (buffered>=maxOutputBufferLen) {
								try {
									sleep(20);
								} catch (InterruptedException e) {	}
								continue;
							}
	
							int bytePos = framePos*frameSize;
							// The write is capped at the room left under the target and at the
							// bytes left to loopEnd+1 or to the data end; with 8820 target and
							// 3000 buffered, at most 5820 bytes go out.
							framePos+=dataLine.write(audioData[activeStream], bytePos, Math.min(maxOutputBufferLen-buffered, (loopCount>0?((loopEnd+1)*frameSize) : audioData[0].length)-bytePos))/frameSize;
						}
					}
					// Each finished pass with loops left rewinds to loopStart, and the loop
					// condition decrements loopCount.
					if (loopCount>0) {
						framePos=loopStart;
					}
				} while (active && loopCount>0 && (--loopCount)>=0);
				active=false;
			}
		}.start();
	}
	
	public Transitioner getTransitioner() {
		return transitioner;
	}
	public void setTransitioner(Transitioner transitioner) {
		this.transitioner = transitioner;
	}

	public int getTransitionLength() {
		return transitionLength;
	}
	public void setTransitionLength(int transitionLength) {
		this.transitionLength = transitionLength;
	}
	
	@Override
	public void close() {
		dataLine.close();
		audioData=null;
	}
}
