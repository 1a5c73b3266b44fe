package com.dramero.patchwork.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A PrintStream that sends each completed line of text to a log4j logger at a fixed level, e.g.
 * {@code System.setErr(new LoggerStream(LOGGER, Level.ERROR))}. Text is buffered until a line
 * break; a trailing "\r" is dropped and a partial last line waits for its break.
 * <p>
 * Text written while a line is being logged (log4j's own warnings go to System.err, which may be
 * this stream) goes to the System.err that was in place when this stream was made, so it cannot
 * loop back into the logger.
 */
public class LoggerStream extends PrintStream {

	public LoggerStream(final Logger logger, final Level level) {
		// true turns on autoflush. System.err is read before a setErr with this stream runs, so
		// the fallback is the earlier stream.
		super(new LineLogger(logger, level, System.err), true);
	}

	private static class LineLogger extends OutputStream {

		private final Logger logger;
		private final Level level;
		private final PrintStream fallback;
		private final ByteArrayOutputStream line = new ByteArrayOutputStream();
		private boolean logging;

		LineLogger(final Logger logger, final Level level, final PrintStream fallback) {
			this.logger = logger;
			this.level = level;
			this.fallback = fallback;
		}

		@Override
		public synchronized void write(final int b) {
			// Writes made while a line is being logged bypass the buffer, so they cannot recurse
			// or mix into the pending line.
			if (logging) {
				fallback.write(b);
				return;
			}
			if (b != '\n') {
				line.write(b);
				return;
			}
			// Bytes are decoded with the platform charset only once the line ends, so a character
			// split across writes stays whole.
			String text = line.toString();
			line.reset();
			if (text.endsWith("\r")) text = text.substring(0, text.length() - 1);
			// Java locks are reentrant, so the logger's own writes on this thread reach write()
			// again without blocking and see this flag.
			logging = true;
			try {
				logger.log(level, text);
			}
			finally {
				// Cleared even if the logger throws; otherwise all later text would go to the
				// fallback.
				logging = false;
			}
		}
	}
}
