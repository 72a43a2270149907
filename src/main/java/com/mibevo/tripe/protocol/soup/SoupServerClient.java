package com.mibevo.tripe.protocol.soup;

import com.mibevo.tripe.logging.Logger;
import com.mibevo.tripe.mux.Multiplexor;
import com.mibevo.tripe.mux.MultiplexorTimeout;
import com.mibevo.tripe.network.AbstractTCPServer;
import com.mibevo.tripe.network.ServerClient;
import com.mibevo.tripe.store.SessionListener;
import com.mibevo.tripe.store.SessionStore;
import com.mibevo.tripe.util.ByteArray;
import com.mibevo.tripe.util.ByteUtils;
import com.mibevo.tripe.util.IntByte;
import com.mibevo.tripe.util.StringByte;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class represents a user connection to the soup server.
 */

public class SoupServerClient extends ServerClient implements SessionListener
{
	/** Buffer to store outgoing packets */
	private ByteArray writeBuf = ByteArray.allocate(SoupConstants.WRITE_BUF);
	/** Buffer to fetch messages during recovery */
	private final ByteArray recoverBuf = ByteArray.allocate(SoupConstants.RECOVER_BUF);

	/** Heartbeat interval in ms */
	private static final int ACTIVITY_TIMEOUT = 1000;
	/** Wait 15 seconds for incoming packets from the client, or they are disconnected */
	private static final int CLIENT_INACTIVITY_TIMEOUT = 15000;
	/** Wait 50 ms so the login reject packet can get flushed to the client so they know why they got disconnected */
	private static final int SHUTDOWN_TIMEOUT = 50;

	private final ClientActivityTimeout caTimeout = new ClientActivityTimeout();
	private final ShutdownTimeout sdTimeout = new ShutdownTimeout();
	private final HeartbeatTimeout hbTimeout = new HeartbeatTimeout();

	/** User info allowed by our server */
	private SoupServer.Login login = null;
	/** Current connection state */
	private int state = SoupConstants.STATE_CONNECTED;

	private StringByte user = new StringByte(SoupConstants.USERNAME_SIZE);
	private StringByte password = new StringByte(SoupConstants.PASSWORD_SIZE);
	private StringByte session = new StringByte(SoupConstants.REQUESTED_SESSION_SIZE);
	private StringByte sequenceNum = new StringByte(SoupConstants.REQUESTED_SEQUENCE_NUM_SIZE);
	private StringByte sessReply = new StringByte(SoupConstants.SESSION_SIZE);
	private IntByte seqNumReply = new IntByte(SoupConstants.SEQUENCE_NUM_SIZE);

	private String loginTime;
	/**
	 * Shared by every instance; SimpleDateFormat and Date are not synchronized, so initialize must
	 * not run concurrently.
	 */
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd-HH:mm:ss.SSS");
	private static final Date dateTime = new Date();

	/** Sequence # of next message we need to send the user */
	protected int seqNum = 1;
	/** Total # of UnsequencedData messages received */
	protected int numIncomingMsgs = 0;

	protected boolean badConnection = false;
	
	private final ThrottleTimeout throttleTimeout = new ThrottleTimeout();
	private int throttle = 0;
	private int throttleCount = 0;

	private SessionStore store = null;

	public SoupServerClient(Multiplexor mux, AbstractTCPServer server, SocketChannel channel)
	{
		super(mux, server, channel);

		this.hbTimeout.setMux(mux);
		this.hbTimeout.setTimeout(ACTIVITY_TIMEOUT);

		this.caTimeout.setMux(mux);
		this.caTimeout.setTimeout(CLIENT_INACTIVITY_TIMEOUT);

		this.sdTimeout.setMux(mux);
		this.sdTimeout.setTimeout(SHUTDOWN_TIMEOUT);
		
		// The throttle window is 1000 ms.
		this.throttleTimeout.setMux(mux, 1000);
	}

	public void initialize()
	{
		dateTime.setTime(mux.currentTimeMillis());
		this.loginTime = dateFormatter.format(dateTime);
		
		this.caTimeout.schedule();
	}

	/** Clears all variables to default values */

	public void clear()
	{
		super.clear();

		writeBuf.clear();
		recoverBuf.clear();

		login = null;
		state = SoupConstants.STATE_CONNECTED;
		seqNum = 1;
		numIncomingMsgs = 0;
		badConnection = false;
		throttle = 0;
		throttleCount = 0;
	}

	public void setWriteBufSize(int size)
	{
		// Buffers only grow; a size at or below the default is ignored.
		if (size > SoupConstants.WRITE_BUF)
		{
			writeBuf = ByteArray.allocate(size);
		}
	}

	public void setReadBufSize(int size)
	{
		// Same rule for the read buffer, compared against the receive default.
		if (size > SoupConstants.RECEIVE_BUF)
		{
			readBuf = ByteArray.allocate(size);
		}
	}

	public String getUser()
	{
		return user.toString();
	}

	public int getIncoming()
	{
		return numIncomingMsgs;
	}

	public int getSequenceNum()
	{
		return seqNum;
	}

	public boolean isThrottled()
	{
		return throttle > 0;
	}

	public String getState()
	{
		return SoupConstants.getStringState(state);
	}

	/**
	 *
	 * @return <code>true</code> if write buffer has room for the remaining bytes of <code>packet</code>
	 * 		   plus framing, <code>false</code> otherwise
	 *
	 * @throws nothing
	 *
	 */

	public boolean canSendUnsequencedPacket(ByteArray packet)
	{
		// Two extra bytes for the type byte and terminating linefeed, e.g. a 10-byte packet needs
		// 12 free bytes.
		int len = packet.limit() - packet.position();
		len += 2;
		return writeBuf.remaining() >= len;
	}


	public int getWriteBufRemaining()
	{
		return this.writeBuf.remaining();
	}


	/**
	 * Flushes the write buffer to the client and continues any pending recovery.
	 *
	 * @param channel - The channel in the form of a <code>WritableByteChannel</code>
	 *
	 * @throws nothing
	 *
	 */

	public void onWrite(WritableByteChannel channel)
	{
		if (badConnection)
		{
			// Writes stop before closing so no more write events arrive for this client.
			this.wantWrite(false);
			Logger.event(getName(), "onWrite(): Got a bad connection, shutting down");
			this.shutdown((SelectableChannel) channel);
			return;
		}

		writeBuf.flip();
		ByteBuffer writeByteBuffer = writeBuf.getByteBuffer();//create byteBuffer from byte[]
		writeBuf.mapToByteBuffer();
		Logger.event(getName(), "Wrote Data:", writeBuf);
		try
		{
			int remaining = writeBuf.remaining();

			int bytesWritten = channel.write(writeByteBuffer);
			writeBuf.mapToByteArray();

			// A partial write keeps the unsent bytes at the front so later puts append after them;
			// a full write empties the buffer.
			if (bytesWritten < remaining)
			{
				writeBuf.compact();
			}
			else
			{
				writeBuf.clear();
			}
		}
		catch (IOException e)
		{
			// sb is the shared builder, so it is reset before reuse.
			sb.setLength(0);
			sb.append(getName()).append(" Failed to write to client").append(e.getMessage());
			Logger.error(sb.toString(), e);

			this.shutdown((SelectableChannel) channel);
			return;
		}

		// continue recovery...

		if (state == SoupConstants.STATE_RECOVERY)
		{
			// Recovery was started at login; caught-up will be sent when it finishes.
			this.replayMessages(true);
		}
		else if (state == SoupConstants.STATE_CATCHUP)
		{
			Logger.debug(getName(), "Recovering messages we are behind on", seqNum, "<", store.count());

			// Catch-up was started by a sequence gap; no caught-up packet is sent when it
			// finishes.
			this.replayMessages(false);
		}
		else
		{
			this.wantWrite(false);
		}

		Logger.debug(getName(), "Wrote Data:", server.getURL());
	}

	/**
	 * When an item is read from the socket and is in our readbuffer, this is called to
	 * determine what to do with it.
	 *
	 * @param channel - the channel in the form of a <code>ReadableByteChannel</code>
	 *
	 * @throws nothing
	 *
	 */

	public void onRead(ReadableByteChannel channel)
	{
		try
		{
		if (this.badConnection)
		{
			// Reads stop before closing so no more read events arrive for this client.
			this.wantRead(false);
			Logger.event(getName(), "onRead():Got a bad connection, shutting down");
			this.shutdown((SelectableChannel) channel);
			return;
		}

		// The heartbeat timer restarts on every read event.
		this.hbTimeout.schedule();

		/* 
			what we're going to do in this function is take read as much as
			possible from the socket device, then we will parse out the messages
			contained in there, if we encounter an incomplete message we will
			reset the buffer so we can continue to read
		*/

		ByteBuffer readByteBuffer = readBuf.getByteBuffer();//create byteBuffer from byte[]
		readBuf.mapToByteBuffer();

		try
		{
			int bytesRead = 0;

			if ((bytesRead = channel.read(readByteBuffer)) < 0)
			{
				Logger.event(getName(), "Read < 0 bytes from client...disconnecting");
				this.shutdown((SelectableChannel) channel);
				return;
			}
			else if (bytesRead == 0)
			{
				return;
			}
		}
		catch (IOException e)
		{
			Logger.debug(getName(), "Disconnected from client:", e.getMessage());
			this.shutdown((SelectableChannel) channel);

			return;
		}

		readBuf.mapToByteArray();
		readBuf.flip();

		int start = -1;
		int end = -1;

		while (readBuf.hasRemaining())
		{
			// points to the start of the current message
			start = readBuf.position();

			// reset the end of the message, this gets set
			end = -1;

			// Throttle is checked before the next type byte is read, with start already set and
			// end reset to -1. A break here leaves the unread bytes to be compacted and kept
			// below. Reads stay off until ThrottleTimeout clears the count. Since the count rises
			// after this check, a throttle of 5 lets six unsequenced messages through per window.
			if (throttle > 0 && throttleCount > throttle)
			{
				Logger.debug(getName(), "Throttle:", throttle, throttleCount);
				this.wantRead(false);
				break;
			}

			byte ch = readBuf.get();

			if (ch == SoupConstants.UNSEQUENCED_DATA_TYPE)
			{
				end = this.getUnsequencedEnd(readBuf);
				
				if (throttle > 0)
				{
					throttleCount++;
				}
			}
			else
			{
				// If the type byte was the last byte read, end stays -1 and the byte is kept as a
				// partial message.
				if (readBuf.hasRemaining())
				{
					do
					{
						ch = readBuf.get();

						if (ch == SoupConstants.TERMINATING_LINEFEED)
						{
							// move our end of buffer to the start of the end we
							// found, and then we'll process everything up to that
							// point.  the -1 here is to cover the \n
							end = readBuf.position() - 1;
							break;
						}
					} while (readBuf.hasRemaining());
				}
			}

			// if we found a message, then we'll process and then clean up

			if (end != -1)
			{
				// store the current buffer limit
				int holdlimit = readBuf.limit();

				// back off so we can do a onRequest call up into the server

				// set ourselves at start of message
				readBuf.position(start);

				// if we are a valid message, then this should work great

				// limit should be at the end of the message

				readBuf.limit(end );

				// call onclientrequest here with the ability to just
				// use the full read buffer for the current message.
				// obviously, we need to have the onclientrequest handle
				// whatever type of message it was passed

				this.onClientRequest(readBuf);

				// set the original limit back

				readBuf.limit(holdlimit);

				// now, if we can, we'll set ourself up back at the end
				// so we can continue the message link

				if ((end + 1) > readBuf.limit())
				{
					readBuf.position(end);
				}
				else
				{
					readBuf.position(end + 1);
				}
			}
		}

		// handle partial message
		if (end == -1)
		{
			// position to start position
			readBuf.position(start);

			// compact it into the read buffer
			readBuf.compact();
		}
		else
		{
			// Every byte ended in a complete message, so the buffer is fully reset.
			readBuf.clear();
		}
		}
		catch(Exception ex)
		{
			// Any exception while parsing or handling marks the connection bad; the next read or
			// write event shuts it down.
			handleBlownWriteBuffer(ex);
		}
	}

	/**
	 * Dispatches a single client packet by its type byte.
	 *
	 * @param readBuf - the ByteArray to read data from
	 *
	 * @throws nothing
	 *
	 */

	public void onClientRequest(ByteArray readBuf)
	{
		// Any complete packet, even before login, restarts the 15 second inactivity timer.
		this.caTimeout.schedule();
		byte type = readBuf.get();

		switch (type)
		{
			case SoupConstants.UNSEQUENCED_DATA_TYPE:
				if (this.login == null)
				{
					Logger.event(getName(), "Unsequenced data received before login, ignored");
					break;
				}

				this.onUnsequencedData(readBuf);
				break;

			case SoupConstants.DEBUG_TYPE:
			{
				String debug = ByteUtils.toString(readBuf.array(), readBuf.position(), readBuf.remaining());
				Logger.event(getName(), "Client Debug:", debug);

				break;
			}

			case SoupConstants.LOGOUT_REQUEST_TYPE:
				shutdown(channel);
				break;

			case SoupConstants.LOGIN_REQUEST_TYPE:
			{
				// Login is handled once, only from the connected state; later login packets are
				// ignored.
				if (state != SoupConstants.STATE_CONNECTED)
				{
					return;
				}

				// Fixed-width fields are read in this order; the packet must carry all four or the
				// get fails.
				readBuf.get(user.toByteString());
				readBuf.get(password.toByteString());
				readBuf.get(session.toByteString());
				readBuf.get(sequenceNum.toByteString());

				// convert all the string/bytes to string and do some cleanup
				user.byteToString();
				password.byteToString();
				session.byteToString();
				sequenceNum.byteToString();

				Logger.debug(getName(), "onLoginRequest:", user, session, sequenceNum);

				// first validate the login

				SoupServer soupServer = (SoupServer) server;
				SoupServer.Login login = soupServer.validateLogin(user.toByteString(), password.toByteString());

				if (login == null)
				{
					sendLoginRejectPacket(SoupConstants.LOGIN_REJECT_NOT_AUTHORIZED);
					state = SoupConstants.STATE_REJECTED;
				}
				else if (login.isAlreadyConnected() && !login.override())
				{
					if (login.getClient() != null)
					{
						Logger.event(getName(), "Already Logged in with ", login.getClient());
					}

					sendLoginRejectPacket(SoupConstants.LOGIN_REJECT_ALREADY_LOGGEDIN);
					state = SoupConstants.STATE_REJECTED;
				}
				else if (login.isBlocked())
				{
					sendLoginRejectPacket(SoupConstants.LOGIN_REJECT_CLIENT_BLOCKED);
					state = SoupConstants.STATE_REJECTED;
				}
				else if (!soupServer.sessionValidated(session.toByteString()))
				{
					sendLoginRejectPacket(SoupConstants.LOGIN_REJECT_SESSION_NOT_AVAILABLE);
					state = SoupConstants.STATE_REJECTED;
				}
				else
				{
					// at this point, we can start the validation process
					// of the sequence #

					seqNum = ByteUtils.parseInt(sequenceNum.toByteString(), 0, sequenceNum.toByteString().length);

					store = ((SoupServer) server).getStore();

					Logger.debug(getName(), "Store:", store);

					if (!store.isActive())
					{
						sendLoginRejectPacket(SoupConstants.LOGIN_REJECT_SESSION_NOT_AVAILABLE);
						state = SoupConstants.STATE_REJECTED;
					}
					else
					{
						int count = store.count();

						if (seqNum <= 0)
						{
							seqNum = count + 1;
						}

						if (seqNum <= (count + 1))
						{
							this.login = login;
							this.login.setClient(this);

							// Throttling applies only after a successful login, from the login's
							// per-second limit.
							setIncomingThrottle(login.throttleNumPerSecond());

							setName(server.name() + '-' + user.toString());

							try
							{
								// A failure here rejects the login. break leaves the switch, but
								// login, client and throttle were already set above.
								sendLoginAcceptPacket(store.getSession(), seqNum);
							}
							catch (Exception e)
							{
								sendLoginRejectPacket(SoupConstants.LOGIN_REJECT_SESSION_NOT_AVAILABLE);
								state = SoupConstants.STATE_REJECTED;
								break;
							}

							// Older messages still need sending; onWrite drives replayMessages
							// after each flush until seqNum passes count.
							if (seqNum <= count)
							{
								state = SoupConstants.STATE_RECOVERY;

								this.wantWrite(true);
							}
							else
							{
								state = SoupConstants.STATE_RUNNING;

								// Here seqNum equals count + 1, so seqNum 1 means the store is
								// empty. No replay will run to send caught-up, so it is sent now.
								if (seqNum == 1)
								{
									this.sendCaughtUp();
								}
							}
							
							this.hbTimeout.schedule();
						}
						else
						{
							Logger.debug(getName(), "SEQNUM RESULT: ", seqNum, count);
							sendLoginRejectPacket(SoupConstants.LOGIN_REJECT_SESSION_NOT_AVAILABLE);
							state = SoupConstants.STATE_REJECTED;
						}
					}
				}

				break;
			}
		}
	}

	public int getUnsequencedEnd(ByteArray readBuf)
	{
		while (readBuf.hasRemaining())
		{
			int ch = readBuf.get();

			if (ch == SoupConstants.TERMINATING_LINEFEED)
			{
				this.numIncomingMsgs++;

				// Returns the linefeed index, or -1 if none has arrived yet. A partial message is
				// rescanned later, so it is counted only once, when complete.
				return readBuf.position() - 1;
			}
		}

		return -1;
	}

	/**
	 * Called for each unsequenced data packet received; subclasses override this to handle it
	 *
	 * @param readBuf - The ByteArray to read from
	 *
	 * @throws nothing
	 *
	 */

	public void onUnsequencedData(ByteArray readBuf)
	{
	}

	/**
	 * Method to call to recover messages we are behind on
	 *
	 * @param inRecovery - if we are in the process of doing a recovery
	 *
	 * @throws nothing
	 *
	 */

	public boolean replayMessages(boolean inRecovery)
	{
		int position = 0;

		try
		{
			// if we have some messages, let's return and continue working from there
			// when we resume here, we'll hope the messages have already been written
			// out and we'll continue and flush the rest of the messages, if there still are some

			if (writeBuf.position() != 0)
			{
				return false;
			}

			SessionStore store = ((SoupServer) server).getStore();

			while (seqNum <= store.count())
			{
				position = writeBuf.position();

				try
				{
					recoverBuf.clear();

					if (store.get(seqNum, recoverBuf) <= 0)
					{
						Logger.error(getName(), "recoverMessages() unable to get seq # from store.", seqNum);
					}
					else
					{
						recoverBuf.flip();

						if (recoverBuf.remaining() > 0)
						{
							// sendMessage leaves seqNum unchanged when there is no room, so the
							// same message is retried on the next flush.
							if (!sendMessage(seqNum, recoverBuf))
							{
								// we wont have room on the loop, we will continue later
								return false;
							}

							continue;
						}
						else
						{
							Logger.error(getName(), "Attempting to send an empty message, ignored.");
						}
					}
				}
				catch (IOException e)
				{
					Logger.debug(getName(), "Got an exception recovering", seqNum, e);

					// Rewinds to drop any half-written message so the buffer keeps whole packets
					// only.
					writeBuf.position(position);
					return false;
				}

				// a message could not be fetched or was empty, stop replaying
				break;
			}

			// we're done, only tell user if we're moving from recover to real time

			if (seqNum > store.count())
			{
				if (inRecovery)
				{
					this.sendCaughtUp();

					Logger.debug(getName(), "OnCaughtUp()", seqNum, store.count());
				}

				state = SoupConstants.STATE_RUNNING;
			}
			
			return true;
		}
		catch (BufferOverflowException boe)
		{
			if (Logger.DebugIsEnabled)
			{
				Logger.debug(getName(), "Buffer Overflow Exception, slow consumer", seqNum, writeBuf);
			}

			// Overflow mid-put: roll back to the last whole packet. seqNum was not advanced, so
			// the message is resent later.
			writeBuf.position(position);

			return true;
		}
	}

	// Interface methods for the sessionlistener interface

	/**
	 * Called from store/server..
	 *
	 * @throws nothing
	 *
	 */

	public void onStartOfSession()
	{
		store = ((SoupServer) server).getStore();

		seqNum = 1;
	}

	public void onEndOfSession()
	{
		this.sendEndOfSessionPacket();
	}

	public void onStartOfDay()
	{
	}

	public void onEndOfDay()
	{
	}

	public void onMessagesFlushed()
	{
	}

	/**
	 * Another message has been added, we should send it to them if we can
	 *
	 * @param sequenceNum - Sequence # the message was assigned as
	 * @param message - The message to send
	 *
	 * @throws nothing
	 *
	 */

	public void onMessageAdded(int sequenceNum, ByteArray message)
	{
		// While not running, a message ahead of seqNum is skipped; replay will fetch it from the
		// store instead.
		if ((state != SoupConstants.STATE_RUNNING) && (sequenceNum > seqNum))
		{
			return;
		}

		if (badConnection)
		{
			return;
		}

		// A gap between what the client has and the new message is filled by replaying from the
		// store rather than sending out of order.
		if (seqNum < sequenceNum)
		{
			this.state = SoupConstants.STATE_CATCHUP;

			wantWrite(true);
		}
		else
		{
			int position = writeBuf.position();
			
			try
			{
				this.sendMessage(sequenceNum, message);
			}
			catch (BufferOverflowException ex)
			{
				Logger.event(getName(), "Received a buffer overflow exception.  Slow User. Disconnecting", seqNum, user);
				
				// The client is only marked here; the next onRead or onWrite does the actual
				// shutdown.
				badConnection = true;
				writeBuf.position(position);
			}
		}
	}

	public void onTimeout(long time)
	{
	}

	/**
	 *
	 * @param sequenceNumber
	 * @param message
	 *
	 * @return <code>true</code> if the message was successfully added to the outgoing array,
	 * 		   <code>false</code> otherwise
	 *
	 */

	protected boolean sendMessage(int sequenceNumber, ByteArray message)
	{
		if (message.remaining() <= 0)
		{
			Logger.error(getName(), "Attempting to send an empty message, ignored.");
			return false;
		}

		// Same framing rule: payload plus type byte plus linefeed.
		if (writeBuf.remaining() >= (message.remaining() + 2))
		{
			writeBuf.put(SoupConstants.SEQUENCED_DATA_TYPE);
			writeBuf.put(message);
			writeBuf.put(SoupConstants.TERMINATING_LINEFEED);

			// seqNum always holds the next number the client expects.
			sequenceNumber++;

			this.seqNum = sequenceNumber;

			this.wantWrite(true);

			return true;
		}

		return false;
	}

	/**
	 * Queues a heartbeat packet unless other data is already waiting to be written
	 *
	 * @throws nothing
	 *
	 */

	protected void sendHeartbeat()
	{
		// Pending output already tells the client the server is alive, so a heartbeat is added
		// only when nothing else is queued.
		if (writeBuf.position() > 1)
		{
			return;
		}

		writeBuf.put(SoupConstants.SERVER_HEARTBEAT_TYPE);
		writeBuf.put(SoupConstants.TERMINATING_LINEFEED);

		this.wantWrite(true);
	}

	protected void sendDebugPacket(String data)
	{
		writeBuf.put(SoupConstants.DEBUG_TYPE);
		writeBuf.putString(data);
		writeBuf.put(SoupConstants.TERMINATING_LINEFEED);

		this.wantWrite(true);
	}

	protected void sendLoginAcceptPacket(String session, int seqNum)
	{
		if (session == null)
		{
			return;
		}

		this.sessReply.setString(session);
		this.seqNumReply.setInt(seqNum);

		writeBuf.put(SoupConstants.LOGIN_ACCEPTED_TYPE);
		writeBuf.put(this.sessReply.toByteString());
		writeBuf.put(this.seqNumReply.toByteString());
		writeBuf.put(SoupConstants.TERMINATING_LINEFEED);

		this.wantWrite(true);
	}

	protected void sendLoginRejectPacket(byte rejectType)
	{
		Logger.event(getName(), "Login Rejected:", SoupConstants.getStringReject(rejectType), user, session, sequenceNum);

		// the shutdown timeout disconnects the client once the reject
		// packet has had time to be flushed

		state = SoupConstants.STATE_DONE;

		writeBuf.put(SoupConstants.LOGIN_REJECTED_TYPE);
		writeBuf.put(rejectType);
		writeBuf.put(SoupConstants.TERMINATING_LINEFEED);

		this.wantWrite(true);
		
		// Gives the reject packet 50 ms to be flushed before the connection is closed.
		this.sdTimeout.schedule();
	}

	protected void sendEndOfSessionPacket()
	{
		writeBuf.put(SoupConstants.END_OF_SESSION_TYPE);
		writeBuf.put(SoupConstants.TERMINATING_LINEFEED);

		this.wantWrite(true);
	}

	protected void sendCaughtUp()
	{
		writeBuf.put(SoupConstants.CAUGHT_UP);
		writeBuf.put(SoupConstants.TERMINATING_LINEFEED);

		this.wantWrite(true);
	}

	public void handleBlownWriteBuffer(Exception st)
	{
		if (Logger.DebugIsEnabled)
		{
			Logger.error(getName(), "Exception occurred on processing a client request:", st);
		}
		
		badConnection = true;
	}

	public void setIncomingThrottle(int throttle)
	{
		if (throttle > 0)
		{
			this.throttleTimeout.schedule();
		}
		else
		{
			this.throttleTimeout.clear();
		}

		this.throttle = throttle;
	}

	public void shutdown(SelectableChannel channel)
	{
		// The state is set first so any pending heartbeat sees it is done. All timers are cleared
		// so none fire after close.
		this.state = SoupConstants.STATE_DONE;

		readBuf.clear();
		recoverBuf.clear();
		writeBuf.clear();
		
		hbTimeout.clear();
		caTimeout.clear();
		throttleTimeout.clear();
		sdTimeout.clear();

		this.close(channel);

		// Detach only if the login still points at this client; an override login may already have
		// replaced it.
		if (login != null && login.getClient() == this)
		{
			login.setClient(null);
		}
	}

	public String toString()
	{
		sb.setLength(0);

		this.status(sb);

		return sb.toString();
	}

	public void status(StringBuilder sb)
	{
		if (!user.isEmpty())
		{
			sb.append(user);
			sb.append(" ").append(this.seqNum);
			sb.append(" ").append(SoupConstants.getStringState(state));
			sb.append(" In:").append(this.numIncomingMsgs).append(" ");

			if (this.throttle > 0)
			{
				sb.append("Throttled:").append(this.throttle).append(" ");
			}

			if (this.loginTime != null)
			{
				sb.append("Since: ").append(loginTime).append(" ");
			}
		}

		super.status(sb);
	}

	private final class HeartbeatTimeout extends MultiplexorTimeout
	{
		public void onTimeout(long timeNow)
		{
			if (state == SoupConstants.STATE_DONE)
			{
				Logger.debug(getName(), "onTimeout(): We are done with the connection");
				shutdown(channel);
			}
			else
			{
				sendHeartbeat();
				hbTimeout.schedule();
			}
		}
	}

	private final class ClientActivityTimeout extends MultiplexorTimeout
	{
		public void onTimeout(long timeNow)
		{
			Logger.event(getName(), "Client activity timeout occurred...disconnecting");
			shutdown(channel);
		}
	}

	private final class ShutdownTimeout extends MultiplexorTimeout
	{
		public void onTimeout(long timeNow)
		{
			// Shut the connection down without wanting to write anything...

			Logger.debug(getName(), "Login Reject timeout occurred...disconnecting");
			shutdown(channel);
		}
	}
	
	private final class ThrottleTimeout extends MultiplexorTimeout
	{
		public void onTimeout(long timeNow)
		{
			if (throttle > 0)
			{
				throttleCount = 0;
				// Opens a new one-second window: the count is reset and reading resumes.
				throttleTimeout.schedule();
				wantRead(true);
			}
		}
	}
}
