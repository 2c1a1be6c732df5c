package com.tibco.ep.dtm.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;

/**
 *
 * A print stream which forwards all observed writes to the provided logging object.  Use
 * a byte array output stream to buffer until newline is found.
 *
 */
class LoggingOutputStream extends PrintStream
{
	private static class LoggingByteArrayOutputStream extends ByteArrayOutputStream
	{
		private LoggingByteArrayOutputStream(Logger logger, Level level)
		{
			assert(logger!=null) : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "logger");
			assert(level!=null) : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "level");
			
			this.logger = logger;
			this.level = level;
		}
		
		@Override
		public void write(int b) 
		{
			// Lock on the logger so concurrent writers do not interleave bytes within one buffered
			// line.
			synchronized (logger)
			{
				if (b=='\n')
				{
					// Send the buffered line as a single string; it can't contain a newline
					logger.log(null, FQCN, Level.toLocationAwareLoggerInteger(level), toString(), null, null);
					reset();
				}
				else
				{
					super.write(b);
				}
			}
		}
	
		@Override
		public void write(byte[] buf, int offset, int count) 
		{
			synchronized (logger)
			{
				int idx;
				// For "ab\ncd" with offset 0 and count 5: "ab" is logged, then offset becomes 3
				// and count 2, and "cd" waits for the next newline.
				while((idx=findNewline(buf, offset, count))>-1)
				{
					// Print what we can and log
					int toWrite = idx-offset;
					super.write(buf,offset,toWrite);
					logger.log(null, FQCN, Level.toLocationAwareLoggerInteger(level), toString(), null, null);
					reset();
					offset = idx+1;
					count = count-(toWrite+1);
				}
				
				if (count>0)
				{
					super.write(buf,offset,count);
				}
			}
		}
		
		private int findNewline(byte[] buf, int offset, int count)
		{
			for (int i=offset; i<offset+count; i++)
			{
				if (buf[i]=='\n')
				{
					return i;
				}
			}
			
			return -1;
		}
		
		@Override
		public void flush()
		{
			// Do nothing! We only want to log whole lines
		}
		
		@Override
		public void close()
		{
			// Log any remaining partial line when closing
			if (size()>0)
			{
				logger.log(null, FQCN, Level.toLocationAwareLoggerInteger(level), toString(), null, null);
			}
		}
		
		// Logger that gets each line
		private final Logger logger;
		
		// Level we do the logging at
		private final Level level;
	}
	
	LoggingOutputStream(Logger logger, Level level) 
	{
		// Autoflush only reaches the no-op flush(), so lines are emitted only at newlines and on
		// close().
		super(new LoggingByteArrayOutputStream(logger, level),true);
	}

	private static final String FQCN = LoggingOutputStream.class.getName();
}
