package com.dormelio.jinx;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;
import com.dormelio.util.log.LogSupport;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * An in-memory, variable length buffer of I/O data targeted for
 * application-layer protocols.  A ProtocolBuffer is essentially a buffer
 * divided into two independent sections, called, respectively, the header
 * section and the payload section.  The size of each section is variable,
 * calculated automatically as data is added.
 *
 * <p>Access to ProtocolBuffer internals is controlled so that only one
 * write can be open at a time on each of the header and payload sections.</p>
 *
 * <p>When the protocol buffer is written as a unit (for example to a socket
 * channel), the data written is exactly the data contained in the header
 * section followed by the data in the payload section.</p>
 *
 */
public class ProtocolBuffer
   extends PooledObject
   implements Cloneable, ProtocolIOListener, ByteListCloseListener
{

   //---------------------------------------------------------------------------
   // CLASS SCOPE
   //---------------------------------------------------------------------------

   /**
    * Pool of buffers used by instances of <code>ProtocolBuffer</code>
    * for storing header data.
    */
   private static BytePool hdrPool = new BytePool( (byte) 0 );

   /**
    * Pool of buffers used by instances of <code>ProtocolBuffer</code>
    * for storing payload data.
    */
   private static BytePool bodyPool = new BytePool( (byte) 1 );

   /**
    * Lock for synchronized access
    */
   private static Object bufferPoolLock = new Object();

   /**
    * The pool of protocol buffers.
    */
   private static ObjectPool bufferPool = null;

   /**
    * Flag indicating that the pool is not being used
    */
   private static boolean unpooled = false;

   //---------------------------------------------------------------------------
   // INSTANCE
   //---------------------------------------------------------------------------

   /** The ByteList containing the header and payload */
   private ByteList content = null;
   /** The recorded generation signature of the content  */
   private long signature;
   /** Flag used to validate that only one header write may occur */
   private volatile boolean writingHeader = false;
   /** Flag used to validate that only one payload write may occur */
   private volatile boolean writingPayload = false;
   /**  True if validation has to is to be performed */
   private boolean doValidate = false;
   /** Temporary holder for the endpoint during read from */
   private AsyncEndpoint ioEndpoint = null;
   /** Temporary holder for the io listener during read from */
   private ProtocolIOListener ioListener = null;
   /** Payload size when reading from the endpoint */
   private int payloadLen = 0;
   /** The header buffer when reading from the endpoint */
   private ByteList hdr = null;

   //---------------------------------------------------------------------------
   // CONSTRUCTORS
   //---------------------------------------------------------------------------

   /**
    * Allocate a protocol buffer from the pool
    *
    * @return     the new buffer
    */
   private static ProtocolBuffer alloc()
   {
      // Once unpooled is set it is never cleared, so every later allocation skips the pool.
      if( unpooled ) return new ProtocolBuffer();
      else
      {
         // The pool is created at most once. The null test is repeated inside the lock, so two
         // threads that both saw null do not each create a pool.
         if( bufferPool == null )
         {
            // Init the buffer pool only one time by synchronizing on a
            // specific lock and isolating the creation of the pool.
            synchronized( bufferPoolLock )
            {
               // When pooling is off, unpooled is set so later calls return at the first test, and
               // dispose does nothing.
               if( ObjectPool.isEnabled() )
               {
                  if( bufferPool == null )
                  {
                     bufferPool = ObjectPool.getInstance( ProtocolBuffer.class );
                  }
               }
               else
               {
                  unpooled = true;
                  return new ProtocolBuffer();
               }
            }
         }

         // A pooled object comes back without content, which poCleanup dropped, so each caller
         // must call setContent right after alloc.
         return (ProtocolBuffer) bufferPool.alloc();
      }
   }

   /**
    * Get an uninitialized protocol buffer ready for writing.
    *
    * @return the new protocol buffer.
    */
   public static ProtocolBuffer getInstance()
   {
      ProtocolBuffer     buf;

      buf = alloc();
      // Content always starts as a body-pool list. Header lists from hdrPool are later prepended
      // to it.
      buf.setContent( bodyPool.getList() );
      return buf;
   }

   /**
    * Get a protocol buffer and initialize the payload.
    *
    * @param payload   the initial payload data
    *
    * @return the new protocol buffer.
    */
   public static ProtocolBuffer getInstance( byte [] payload )
   {
      ByteList      list;
      ProtocolBuffer   buf;

      buf   = alloc();
      list  = bodyPool.getList();

      try
      {
         list.write( payload, 0, payload.length );
      }
      catch( IOException ex )
      {
         // A failed write is logged, and the buffer is still returned holding whatever was
         // written.
         LogSupport.exception( buf, "<init>", ex, true );
      }

      buf.setContent( list );
      return buf;
   }

   /**
    * Get a protocol buffer and initialize the payload.
    *
    * @param payload  the initial payload data
    * @param off      start of the buffered payload
    * @param len      length of the buffered payload
    *
    * @return the new protocol buffer.
    */
   public static ProtocolBuffer getInstance( byte [] payload, int off, int len )
   {
      ByteList     list;
      ProtocolBuffer  buf;

      buf   = alloc();
      list  = bodyPool.getList();

      try
      {
         // off and len go to the list unchecked.
         list.write( payload, off, len );
      }
      catch( IOException ex )
      {
         LogSupport.exception( buf, "<init>", ex, true );
      }

      buf.setContent( list );
      return buf;
   }

   /**
    * Get a PB from a buffer list.  This is a constructor function as
    * well. It sets up a new PB with a buffer list. It is used by
    * getNextSegment() to wrap an extracted block.
    *
    * @param   lst   the list to use
    *
    * @return  the new PB from the ByteList
    */
   private static ProtocolBuffer getInstance( ByteList lst )
   {
      ProtocolBuffer buf;

      buf = alloc();
      buf.setContent( lst );
      return buf;
   }

   /**
    * Set the content and record its generation signature. This method is
    * only used right after a buffer has been allocated.
    *
    * @param   list   the new content
    */
   private void setContent( ByteList list )
   {
      content     = list;
      // validate later passes this value to content.validate. It must therefore come from the same
      // list that is stored in content.
      signature   = content.poGetGeneration();
   }

   /**
    * Initialize the pooled protocol buffer.
    */
   public void poInit()
   {
      super.poInit();
      // The debug flag is read again on every reuse from the pool, so a change takes effect at the
      // next allocation.
      doValidate = DebugFlags.BYTELIST_CHECK.show();
      writingHeader = false;
      writingPayload = false;
   }

   /**
    * Clean up the protocol buffer when it is returned to the pool, dropping
    * the references to the content, listener and header.
    */
   public void poCleanup()
   {
      content = null;
      ioListener = null;
      hdr = null;
   }

   //---------------------------------------------------------------------------
   // COMMON METHODS
   //---------------------------------------------------------------------------

   /**
    * Return the total length of the buffer. The length includes all headers and
    * payload.
    *
    * @return the total length of the buffer
    */
   public int getSize()
   {
      // If the ByteList checksum debug flag is set, then this convenient time
      // to check the integrity of the list.

      if( doValidate ) validate();

      return content.getLength();
   }

   /**
    * Returns the CRC for all data currently in this ProtocolBuffer. The
    * CRC includes the contents of each header and body. The grouping is
    * not significant in calculating the CRC, only the sequence of
    * octets.
    *
    * @return  the CRC for all octets in this ProtocolBuffer.
    */
   public int getCRC()
   {
      return getCRC( new CRC32() );
   }

   /**
    * Returns the CRC for all data currently in this ProtocolBuffer. The
    * CRC includes the contents of each header and body. The grouping is
    * not significant in calculating the CRC, only the sequence of
    * octets. The checksum argument is used to calculate the CRC.
    *
    * @param crc the checksum to use.
    * @return the CRC.
    */
   public int getCRC( Checksum crc )
   {
      return content.getCRC( crc );
   }

   /**
    * Add a new header to the beginning of the buffer. All data previously written
    * to the buffer is now considered payload. Use the returned DOS to write the
    * header data. Only one header write may be performed at a time, so any prior
    * header writes have to been closed before starting a new header. <p>
    *
    * There is no hard limit to the number or size of headers that can be added
    * to the buffer.
    *
    * @return a DataOutputStream that can be used to write the header data
    */
   public DataOutputStream addHeader()
   {
      ByteListOutputStream stream;
      ByteList             hdr;

      // Make sure that only one header write is open at a time

      if( writingHeader )
      {
         LogSupport.error( this, "addHeader", "An attempt was made to start a " +
                           "second header while one was still being written" );
         // The refusal returns null rather than a stream, so callers must check for it.
         return null;
      }

      // If the ByteList checksum debug flag is set, then this convenient time
      // to check the integrity of the list.

      if( doValidate ) validate();

      // Setup for the new header. This includes getting a new buffer, and
      // getting an OutputStream to write to it. The older header and payload
      // segments remain in the content, and the new header will later be
      // prepended in front of them. The new header will be saved when the
      // streamClosed method is called (below).

      writingHeader  = true;
      // This local hdr hides the hdr field, which holds only the header of an asynchronous read.
      hdr            = hdrPool.getList();
      stream         = hdr.getOutputStream();

      stream.setCloseListener( this );
      // The header is not part of content until the stream is closed. Until then writingHeader
      // stays true and getSize does not count it.
      return PooledDataOutputStream.getInstance( stream );
   }

   /**
    * Add a new header to the beginning of the buffer. All data previously written
    * to the buffer is now considered payload. This method copies the header data
    * into the Protocol Buffers internal buffer, so the calling code does not need
    * to dispose of the header after it has been added to the buffer. Only one
    * header write may be performed at at time, so any prior header writes have to
    * have been closed before starting a new header. <p>
    *
    * There is no hard limit to the number or size of headers that can be added
    * to the buffer.
    *
    * @param data the headers
    */
   public void addHeader( byte [] data )
   {
      ByteList hdr;

      // Make sure that only one header write is open at a time.

      if( writingHeader )
      {
         LogSupport.error( this, "addHeader", "An attempt was made to start a " +
                           "second header while one was still being written" );
         return;
      }

      // If the ByteList checksum debug flag is set, then this convenient time
      // to check the integrity of the list.

      if( doValidate ) validate();

      // Setup for the new header. This includes getting a new buffer and
      // copying the data into it. The segments (if any) remain in the
      // content, and the new header will be prepended in front of them.

      writingHeader  = true;
      hdr            = hdrPool.getList();

      try
      {
         hdr.write( data, 0, data.length );
         // Prepending means the newest header comes first. For example, adding header A and then
         // header B gives B, A, payload.
         content.prepend( hdr );
      }
      catch( IOException ex )
      {
         LogSupport.exception( this, "addHeader", ex, true );
      }

      // The flag is cleared even if the write failed.
      writingHeader = false;
   }

   /**
    * Start adding new payload data. This will return a Data Output Stream to
    * append new data to the payload section. Only one write may be performed
    * at a time, so any other payload writes are to have been closed prior to
    * the start of a new payload write.
    *
    * @return     the Data Output Stream to send the new payload data to
    */
   public DataOutputStream addPayload()
   {
      ByteListOutputStream stream;

      // Make sure that only one payload write is open at a time

      if( writingPayload )
      {
         LogSupport.error( this, "addPayload", "An attempt was made to start a " +
                           "second block of payload while one was still being written" );
         return null;
      }

      // If the ByteList checksum debug flag is set, then this convenient time
      // to check the integrity of the list.

      if( doValidate ) validate();

      // Open an output stream on the content. The payload write is finished
      // when the stream is closed and streamClosed() is called.

      writingPayload = true;
      // The payload stream writes straight into content. streamClosed tells payload closes from
      // header closes by comparing the closed list with content.
      stream         = content.getOutputStream();

      stream.setCloseListener( this );
      return PooledDataOutputStream.getInstance( stream );
   }

   /**
    * Add new payload data. This copies the data into the Protocol Buffers
    * internal buffer, so the calling code does not need to dispose of the data
    * after it has been added to the buffer.
    *
    * @param payload the payload data to add
    */
   public void addPayload( byte [] payload )
   {
      // Make sure that only one payload write is open at a time

      if( writingPayload )
      {
         LogSupport.error( this, "addPayload", "An attempt was made to start a " +
                           "second block of payload while one was still being written" );
         return;
      }

      // If the ByteList checksum debug flag is set, then this convenient time
      // to check the integrity of the list.

      if( doValidate ) validate();

      // Append the data to the end of the content.

      writingPayload = true;

      try
      {
         content.write( payload, 0, payload.length );
      }
      catch( IOException ex )
      {
         LogSupport.exception( this, "addPayload", ex, true );
      }

      writingPayload = false;
   }

   /**
    * Add new payload data. The new data will be added intact to the payload data
    * of the Protocol Buffer. The content of the given buffer is taken over by
    * this buffer as part of this call.
    *
    * @param   buf the ProtocolBuffer to add
    */
   public void addPayload( ProtocolBuffer buf )
   {
      // Make sure that only one payload write is open at a time

      if( writingPayload )
      {
         LogSupport.error( this, "addPayload", "An attempt was made to start a " +
                           "second block of payload while one was still being written" );
         return;
      }

      // If the ByteList checksum debug flag is set, then this convenient time
      // to check the integrity of the list.

      if( doValidate ) validate();

      // Add the content of the input buffer to this one.

      writingPayload = true;
      // buf's data goes after all existing data, and buf's content is cleared so buf.dispose does
      // not dispose the list now held here. buf still needs dispose to go back to the pool.
      content.append( buf.content );
      writingPayload = false;

      // At this point, the other Protocol Buffer's content is now owned by
      // this Protocol Buffer and should not be disposed by the other one.

      buf.content = null;
   }

   /**
    * Return a Data Input Stream on the headers in the buffer.
    *
    * @param   nBytes   the number of header bytes
    *
    * @return  the DataInputStream from which the headers can be read
    */
   public DataInputStream readHeader( int nBytes )
   {
      // If the ByteList checksum debug flag is set, then this convenient time
      // to check the integrity of the list.

      if( doValidate ) validate();
      // The nBytes bytes are read from the start of content, where the headers sit.
      return PooledDataInputStream.getInstance( content.getInputStream( nBytes ) );
   }

   /**
    * Return a Data Input Stream on the content of the buffer.
    *
    * @return the Data Input Stream for the content of the buffer
    */
   public DataInputStream readPayload()
   {
      // If the ByteList checksum debug flag is set, then this convenient time
      // to check the integrity of the list.

      if( doValidate ) validate();
      return PooledDataInputStream.getInstance( content.getInputStream() );
   }

   /**
    * Return a byte array copy of all data in this Protocol Buffer. This can
    * be used to pass the protocol buffers data on to other code that doesn't
    * understand protocol buffers.
    *
    * @return    the data of this protocol buffer
    */
   public byte [] getPayload()
   {
      // If the ByteList checksum debug flag is set, then this convenient time
      // to check the integrity of the list.

      if( doValidate ) validate();

      // This is a copy of headers and payload together. Later writes are not reflected in it.
      byte [] payload = new byte[ content.getLength() ];

      try
      {
         content.read( 0, payload, 0, content.getLength() );
      }
      catch( IOException ex )
      {
         LogSupport.exception( this, "getPayload", ex, true );
      }

      return payload;
   }

   /**
    * Return the number of segments of at most 500 bytes that this buffer
    * would be split into by getNextSegment. The buffer isn't modified.
    *
    * @return the number of segments required to split this buffer
    */
   public int getSegmentCount()
   {
      // If the ByteList checksum debug flag is set, then this convenient time
      // to check the integrity of the list.

      if( doValidate ) validate();
      // The 500 must match the block size in getNextSegment, or the count will not match the
      // number of calls.
      return content.getBlockCount( 500 );
   }

   /**
    * Get the next segment from this Protocol Buffer. The segments that are returned
    * here removes data from this Protocol Buffer, similar to a destructive read.
    * When the content is no longer valid after the extraction, it is disposed
    * by the method.
    *
    * @return a new Protocol Buffer that contains a portion of the data in
    * this buffer.
    */
   public ProtocolBuffer getNextSegment()
   {
      ByteList lst;

      // If the ByteList checksum debug flag is set, then this convenient time
      // to check the integrity of the list.

      if( doValidate ) validate();

      // If this block leaves the content invalid, then we need to dispose the
      // content ourselves. Otherwise leave it as-is so that it can be used in
      // subsequent calls.

      lst = content.extractBlock( 500 );

      // After the last block, content is null. This buffer then supports only dispose, which skips
      // a null content.
      if( !content.isValid() )
      {
         content.dispose();
         content = null;
      }

      // Set the list into the data and return as a new buffer.

      return getInstance( lst );
   }

   /**
    * Clone this object. The content is copied and a new buffer is returned.
    * Note that the new buffer is allocated from the pool.
    */
   public Object clone()
   {
      if( doValidate ) validate();

      // A clone is refused while a stream is open, because the data being written is not yet
      // complete in content.
      if( writingHeader )
      {
         throw new IllegalStateException( "Cannot clone a ProtocolBuffer " +
                                          "while writing header." );
      }

      if( writingPayload )
      {
         throw new IllegalStateException( "Cannot clone a ProtocolBuffer " +
                                          "while writing payload." );
      }

      try
      {
         ProtocolBuffer copy = alloc();
         // The copy gets its own cloned list and its own signature, so disposing one buffer does
         // not affect the other.
         copy.setContent( (ByteList) content.clone() );
         return copy;
      }
      catch( Exception ex )
      {
         LogSupport.exception( this, "clone", ex, true );
         // Callers get null, not an exception, when the clone fails.
         return null;
      }
   }

   /**
    * Dispose this Protocol Buffer. This will dispose the content and return
    * the buffer to the pool.
    */
   public void dispose()
   {
      // If the pooling system is disabled, ignore the dispose() altogether and
      // let the garbage collector deal with the object.
      if( unpooled ) return;
      // content is null after addPayload(ProtocolBuffer) took it, or after getNextSegment used it
      // up.
      if( content != null )
      {
         // If the ByteList checksum debug flag is set, then this convenient time
         // to check the integrity of the list.

         if( doValidate ) validate();

         content.dispose();
         content = null;
      }
      super.dispose();
   }

   /**
    * Called when an output stream returned by addHeader() or addPayload() is
    * closed.
    *
    * @param   stream   the stream that was closed
    */
   public void streamClosed( ByteListOutputStream stream )
   {
      // Only one header and one payload stream can be open at once. A list other than content must
      // therefore be the open header.
      ByteList list = stream.getByteList();

      // If the ByteList checksum debug flag is set, then this convenient time
      // to check the integrity of the list.

      if( doValidate ) validate();

      // If the closed stream is the payload list, then all we really need to do
      // is clear the writing flag. If the stream is a header write, then we
      // prepend its list to the content.

      if( list != content )
      {
         // Headers are prepended when their stream closes, so the order of closing decides the
         // header order.
         content.prepend( list );
         writingHeader = false;
      }
      else writingPayload = false;
   }

   /**
    * Write the complete message to the specified output. Headers and payload are
    * written into the output.
    *
    * @param out the output to write the buffer to
    *
    * @exception IOException if the buffer cannot be written for any reason
    */
   public void writeTo( DataOutput out )
      throws IOException
   {
      // If the ByteList checksum debug flag is set, then this convenient time
      // to check the integrity of the list.

      if( doValidate ) validate();

      content.writeTo( out );
   }

   /**
    * Write a defined number of bytes from the buffer into the target buffer.
    * If the target buffer is too small, the error is logged.
    *
    * @param   buf   the destination buffer where data is placed
    * @param   off   the offset into buf to place data
    * @param   len   the number of bytes to copy to buf
    */
   public void writeTo( byte [] buf, int off, int len )
   {
      // If the ByteList checksum debug flag is set, then this convenient time
      // to check the integrity of the list.

      if( doValidate ) validate();

      try
      {
         content.read( 0, buf, off, len );
      }
      catch( IOException ex )
      {
         LogSupport.exception( this, "writeTo", ex, true );
      }
      catch( ArrayIndexOutOfBoundsException aioobx )
      {
         // The error is logged, not thrown. A target too small for off+len is reported apart from
         // other index faults.
         if( off + len > buf.length )
         {
            LogSupport.exception( this, "writeTo", aioobx, true,
                                  "Target buffer too small (byte[" + buf.length +
                                  "], " + off + ", " + len + ")" );
         }
         else
         {
            LogSupport.exception( this, "writeTo", aioobx, true,
                                  "Internal error writing ProtocolBuffer" );
         }
      }
   }

   /**
    * Read the complete message from the specified input. Headers and payload are
    * read from the input.
    *
    * @param in        the input to read from
    * @param hdrLen    length of the header to read
    * @param payloadLen   length of the payload to read
    *
    * @exception IOException if the buffer cannot be read for any reason
    */
   public void readFrom( DataInput in, int hdrLen, int payloadLen )
      throws IOException
   {
      // If the ByteList checksum debug flag is set, then this convenient time
      // to check the integrity of the list.

      if( doValidate ) validate();

      // Make sure that the header and payload are not currently being written.

      if( writingHeader || writingPayload )
      {
         LogSupport.error( this, "readFrom", "An attempt was made to start a " +
                           "second header or payload block while one was still " +
                           "being written" );
         return;
      }

      // If there is any data to be processed into the header portion of the
      // buffer, create a header, process the data into it, and add the header
      // to the front of the content list.

      if( hdrLen > 0 )
      {
         writingHeader = true;

         ByteList lst;
         lst = hdrPool.getList();
         // This reads hdrLen bytes into a new list, which is placed in front of the existing
         // content.
         lst.readFrom( in, hdrLen );
         content.prepend( lst );

         writingHeader = false;
      }

      // If there is any payload data, read it into the end of the content.

      if( payloadLen > 0 )
      {
         writingPayload = true;
         // The payload is read onto the end of content, after any existing data.
         content.readFrom( in, payloadLen );
         writingPayload = false;
      }
   }

   /**
    * Write the complete message to the endpoint. If all bytes were sent by
    * this call, the method returns true. Otherwise it returns false.
    *
    * @param ep the endpoint to write the buffer to
    * @param callback the listener passed on to the content write
    *
    * @return true if all data has been written.
    *
    * @exception IOException if the buffer cannot be written for any reason
    */
   public boolean writeTo( AsyncEndpoint ep, ProtocolIOListener callback )
      throws IOException
   {
      return content.writeTo( ep, callback );
   }

   /**
    * Read the complete message from the endpoint. If all data has been read,
    * the method returns true. Otherwise it returns false and the listener is
    * notified through protocolReadComplete once the read has finished.
    *
    * @param in the endpoint to read from
    * @param hdrSize length of the header to read
    * @param payloadSize length of the payload to read
    * @param callback the listener notified of read completion
    *
    * @return true if all data has been read.
    *
    * @exception IOException if the buffer cannot be read for any reason
    */
   public boolean readFrom( AsyncEndpoint in, int hdrSize, int payloadSize, ProtocolIOListener callback )
      throws IOException
   {
      boolean result = false;

      // If the ByteList checksum debug flag is set, then this convenient time
      // to check the integrity of the list.

      if( doValidate ) validate();

      // Make sure that the header and payload are not currently being written.

      if( writingHeader || writingPayload )
      {
         LogSupport.error( this, "readFrom", "An attempt was made to start a " +
                           "second header or payload block while one was still " +
                           "being written" );
         // It returns true, meaning finished, so the caller does not wait for a callback that will
         // never come.
         return true;
      }

      // This holds the same monitor as protocolReadComplete, so a completion callback cannot run
      // until the state below is fully set.
      synchronized( this )
      {
         ioListener = callback;
         ioEndpoint = in;

         // If there is any data to be processed into the header portion of the
         // buffer, create a header, process the data into it, and add the header
         // to the front of the content list.

         if( hdrSize > 0 )
         {
            writingHeader = true;
            // payloadLen, ioEndpoint and ioListener are kept because, if the header read is
            // pending, protocolReadComplete starts the payload read later using them.
            payloadLen = payloadSize;
            hdr = hdrPool.getList();

            // false means the read is pending. hdr stays in the field for the callback to prepend.
            if( hdr.readFrom( in, hdrSize, this ) )
            {
               content.prepend( hdr );
               hdr = null;
               writingHeader = false;
            }
         }

         // If there is any payload data, read it into the content. This is
         // only done once the header has been completely read.

         if( !writingHeader && payloadSize > 0 )
         {
            // Reached only when no header read is pending. When this branch is skipped, result is
            // true unless a header read is still pending.
            writingPayload = true;

            if( content.readFrom( in, payloadSize, this ) )
            {
               writingPayload = false;
               result = true;
            }
         }
         else result = !writingHeader;

         // If done, clear our reference to the listener and endpoint.

         if( result )
         {
            // On a pending read these fields stay set, and protocolReadComplete clears them before
            // it notifies.
            ioListener = null;
            ioEndpoint = null;
         }
      }

      return result;
   }

   /**
    * Validate the contents of this protocol buffer
    */
   private void validate()
   {
      // Check the integrity of the content against the recorded signature.

      content.validate( signature );
   }

   //---------------------------------------------------------------------------
   // METHODS FROM OBJECT
   //---------------------------------------------------------------------------

   /**
    * Get a string representation of this ProtocolBuffer, for
    * debugging purposes.
    *
    * @return  a string that summarizes th ProtocolBuffer
    */
   public String toString()
   {
      return "ProtocolBuffer[" + content.toString() + "]";
   }

   //---------------------------------------------------------------------------
   // METHODS FROM PROTOCOLIOLISTENER
   //---------------------------------------------------------------------------

   /**
    * Callback to notify the listener that a write has finished. Not
    * supported by this class.
    *
    * @param reason        null if no error occurred, otherwise the
    *                      IOException that stopped the write.
    */
   public void protocolWriteComplete( IOException reason )
   {
      // This buffer only listens to reads started by its own lists.
      throw new UnsupportedOperationException();
   }

   /**
    * Callback to notify the listener that a read has finished.
    *
    * @param reason        a descriptor of the event. If no errors occured
    *                      along the logic chain, this will be null, so
    *                      __always__ check for null. It not null, this will
    *                      be an instance of IOException that indicates why
    *                      the read has stopped.
    */
   public void protocolReadComplete( IOException reason )
   {
      ProtocolIOListener listener = null;
      boolean notify = false;

      // Synchronize to serialize multiple callback handling. Check if
      // there was a problem reading the data, if there was then the
      // error will be reported back to the caller.

      synchronized( this )
      {
         if( reason == null )
         {
            // If we just finished reading the header, then add it to the
            // content and try and complete the read.

            if( writingHeader )
            {
               // The header read finished asynchronously, so its list joins content now. The
               // payload read is then started with the saved length and endpoint.
               content.prepend( hdr );
               writingHeader = false;
               writingPayload = true;

               if( payloadLen > 0 )
               {
                  try
                  {
                     // false means the payload is pending. A later callback will arrive and go
                     // through the writingPayload branch.
                     if( content.readFrom( ioEndpoint, payloadLen, this ) )
                     {
                        writingPayload = false;
                        notify = true;
                     }
                  }
                  catch( IOException x )
                  {
                     // A failure to start the payload read is passed to the listener as the
                     // reason.
                     reason = x;
                     notify = true;
                  }
               }
               else
               {
                  writingPayload = false;
                  notify = true;
               }
            }

            // The payload read has finished, so reset the writingPayload
            // flag and notify the listener.

            else if( writingPayload )
            {
               writingPayload = false;
               notify = true;
            }
         }

         // If there was an error, then go ahead and notify the listener
         // then clean up the header area.

         else
         {
            notify = true;

            // A header list that never joined content is disposed here. After the header phase,
            // hdr is already null.
            if( hdr != null ) hdr.dispose();
         }

         // hdr is cleared on every path. Once prepended, the list belongs to content.
         hdr = null;

         // If we're done, then clear the IO listener and endpoint fields
         // and prepare to notify the listener.

         if( notify )
         {
            // The caller's listener is told only when the read finished through a callback. A read
            // that finished inside readFrom reports through its return value instead.
            listener = ioListener;
            ioListener = null;
            ioEndpoint = null;
         }
      }

      // If there is a listener that needs notification, then notify
      // that listener.

      if( listener != null )
      {
         // This is called outside the lock, so the listener does not run while holding this
         // buffer's monitor.
         listener.protocolReadComplete( reason );
      }
   }
}
