package com.zaltatro.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBNetworkInfo;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.universal.UniversalUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpdateService extends Service implements UpdateFromRPC
{
	public final static String TAG = "FirmwareUpdateService";
	
	private final static int RETRY_COUNT      = 0;
	private final static int MAX_READY_COUNT  = 50;
	private final static int TX_ERROR_MAX     = 50;
	
	private final boolean active           = true;
	private       boolean cancelled        = false;

	private static boolean uploadDone      = false;
	private static boolean useSecondary    = false;
	private static int     firmwareResId   = 0;
	private static int     secondaryResId  = 0;
	private int retryCount                 = RETRY_COUNT;
	private int readyRetries               = 0;
	private int blobIndex                  = 0;
	private int blobBase                   = 0;
	private boolean endOfFile              = false;
	private long totalSize                 = 0;
	private boolean transferring           = false;
	private final List pendingBlocks       = new ArrayList();
	private int crcRetries                 = 0;
	private int transmitErrors             = 0;
	private String errorMessage            = "";

	private RBController controller;

	private InputStream firmwareStream;

	private Activity activity;

	private JSONObject lastResponse;

	public static String intToHexLittleEndian(int i)
	{
		byte[] lsbFirst = new byte[4];
		ByteBuffer buffer = ByteBuffer.wrap(lsbFirst);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(i);
		return bytesToHex(lsbFirst);
	}

	public static String bytesToHex(byte[] bytes)
	{
		char[] hexChars = new char[bytes.length * 2];
		String val = "0123456789ABCDEF";

		char[] hexArray = val.toCharArray();

		for (int j = 0; j < bytes.length; j++)
		{
			int v = (int) bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
	
	private int countBlobs()
	{
		int count = 0;
	
		try
		{
			// Count primary blobs
			if ( FirmwareUpdateService.firmwareResId > 0 )
			{
				firmwareStream = getResources().openRawResource(FirmwareUpdateService.firmwareResId);
				// available() is taken as the resource length here; a partial last block of under
				// 128 bytes is not counted, so a 1000-byte image gives 7, not 8.
				count = firmwareStream.available() / 128;
				firmwareStream.close();
			}

			// Count secondary blobs
			if ( FirmwareUpdateService.secondaryResId > 0 )
			{
				firmwareStream = getResources().openRawResource(FirmwareUpdateService.secondaryResId);
				count += (firmwareStream.available() / 128);
				firmwareStream.close();
			}
		}

		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return count;
	}
		
	/**
	 * Return response field variables
	 */
	public class ParsedResponse
	{
		public int responseCode = 0;
		public boolean ok       = false;
		public boolean success  = false;
		public int blockNumber  = 0;
	}

	/**
	 * Sends a block that was previously sent but was ACK malformed
	 * 
	 */
	private void retransmitFailedBlock()
	{
		// Failed blocks are retried one at a time, oldest first, each retry waiting for its own
		// response; only an empty list moves on to CRC verification.
		if (pendingBlocks.size() > 0)
		{
			// Re-send earlier failed sendblob
			ParsedResponse anchoredResponse = (ParsedResponse) pendingBlocks.remove(0);

			if (transmitErrors < TX_ERROR_MAX)
			{
				sendBlob(anchoredResponse.blockNumber);
				Log.d(TAG, String.format("Retransmitting block %s", anchoredResponse.blockNumber));
				transmitErrors++;
			}

			else
			{
				Log.e(TAG, "Firmware update failed! Transmission error count exceeded.");
				errorMessage = getString(R.string.firmwareStartRequestError);
				abortUpdate();
			}
		}
		
		else
			sendCrcVerify();
	}
	
	private void scheduleReconnect()
	{
		// Set before the delay so that the header sent on reconnect opens the secondary resource.
		useSecondary = true;

		//Task to start when reconnection happens (interacts with the client.)
		final Runnable startRunnable = new Runnable()
		{
			@Override
			public void run() {
				retryUploadStart();
			}
		};

		final RBNetworkInfo networkInfo = controller.getControllerInfo().getNetworkInfo();

		//Task to schedule the reconnection in 60 seconds.
		final Runnable reconnectRunnable = new Runnable()
		{
			public void run()
			{
				reconnectAndRun(networkInfo, startRunnable);
			}
		};

		try {
			firmwareStream.close();

			ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

			// The executor is never shut down; its one thread only runs this single task.
			scheduler.schedule(reconnectRunnable, 60, TimeUnit.SECONDS);
		}
		catch (IOException e)
		{
			transferring = false;
			uploadDone = true;
			e.printStackTrace();
		}
	}

	private void closeStreamAndStop()
	{
		transferring = false;
		uploadDone = true;
		try
		{
			firmwareStream.close();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
	}

	private void abortUpdate()
	{
		retryCount = RETRY_COUNT;
		this.closeStreamAndStop();
	}

	private void retryUploadStart()
	{
		sendFileHeader();
	}
	
	private void retryReadyCheck()
	{
		sendReadyQuery();
	}

	private void retryCrcQuery()
	{
		sendCrcQuery();
	}

	/**
	 * Check CRC status of firmware transfer.
	 */
	private void sendCrcQuery()
	{
		//Thread delay to prevent controller messages being sent too fast
		try
		{
			Thread.sleep(300);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getLocalizedMessage());
		}
		
		String data = "0C200001000101000000000D000000000005000000" + "0300" + "150B" + "06";

		JSONObject params  = new JSONObject();
		try 
		{
			params.put("length", data.length()/2);
			params.put("data", data);

		} catch (JSONException e) {
			e.printStackTrace();
		} 

		Log.d(TAG, data);
		RPCRequestManager.getInstance().getStickClient().executeRPCCall(RPCCall.TUNNEL_SIP, params, data, this);
	}
	
	private void sendCrcVerify()
	{
		//Thread delay to prevent controller messages being sent too fast
		try
		{
			Thread.sleep(300);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getLocalizedMessage());
		}
		
		Log.d(TAG, "Verifying CRC");

		String data = "0C200001000101000000000D000000000005000000" + "0300" + "140B" + "05";

		JSONObject params  = new JSONObject();
		try 
		{
			params.put("length", data.length()/2);
			params.put("data", data);

		} catch (JSONException e) {
			e.printStackTrace();
		} 

		Log.d(TAG, data);
		RPCRequestManager.getInstance().getStickClient().executeRPCCall(RPCCall.TUNNEL_SIP, params, data, this);
	}

	/**
	 * Initiate firmware download to controller
	 */
	private void sendFileHeader()
	{
		//Thread delay to prevent controller messages being sent too fast
		try
		{
			Thread.sleep(300);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getLocalizedMessage());
		}
		
		readyRetries      = 0;
		crcRetries        = 0;
		endOfFile         = false;
		transmitErrors    = 0;
		blobBase          = blobIndex;
		transferring      = true;
		
		int resource;
		
		try
		{
			resource = useSecondary ? FirmwareUpdateService.secondaryResId : FirmwareUpdateService.firmwareResId;
			firmwareStream = getResources().openRawResource(resource);
		}
		
		catch (Exception e)
		{
			Log.e(TAG, "*** File not found. Update Failed! ***");
			errorMessage = getString(R.string.firmwareStartRequestError);
		    abortUpdate();
		    return;
		}

		byte[] fileHeaderBytes = new byte[48];
		String magicNumber     = "";
		
		try
		{
			// Skip the first 4 bytes
			firmwareStream.skip(4);
			
			// Read 48 bytes of file header
			firmwareStream.read(fileHeaderBytes, 0, 48);
			magicNumber = FirmwareUpdateService.bytesToHex(fileHeaderBytes);
		}
		
		catch (Exception e)
		{
			Log.i("FILE EXCEPTION", e.toString());
			Log.e(TAG, "*** FILE EXCEPTION Update Failed! ***");
			errorMessage = getString(R.string.firmwareStartRequestError);
		    abortUpdate();
		    return;
		}
		
		// The length field is half the hex string, which is the byte count of the message.
		String strFileHeader = "0C200001000101000000000D000000000005000000" + "330011" + "0B" + "02" + magicNumber;
		
		JSONObject params  = new JSONObject();
		try 
		{
			params.put("length", strFileHeader.length()/2);
			params.put("data", strFileHeader);
			
		} catch (JSONException e) {
			e.printStackTrace();
		} 

		Log.d(TAG, strFileHeader);
		RPCRequestManager.getInstance().getStickClient().executeRPCCall(RPCCall.TUNNEL_SIP, params, strFileHeader, this);
	}

	private void sendCommit()
	{
		//Thread delay to prevent controller messages being sent too fast
		try
		{
			Thread.sleep(300);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getLocalizedMessage());
		}
		
		Log.d(TAG, "Comitting update.");

		String updateCommit = "0C200001000101000000000D000000000005000000" + "0300" + "170B" + "08";
		JSONObject params  = new JSONObject();

		try 
		{
			params.put("length", updateCommit.length()/2);
			params.put("data", updateCommit);
		} 
		catch (JSONException e) {
			e.printStackTrace();
			errorMessage = getString(R.string.firmwareStartRequestError);
			abortUpdate();
		} 

		Log.d(TAG, updateCommit);
		RPCRequestManager.getInstance().getStickClient().executeRPCCall(RPCCall.TUNNEL_SIP, params, updateCommit, this);
	}

	/**
	 * Query the controller about transfer readiness after sending header.
	 */
	private void sendReadyQuery()
	{
		//Thread delay to prevent controller messages being sent too fast
		try
		{
			Thread.sleep(300);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getLocalizedMessage());
		}
		
		Log.d(TAG, "Waiting for Ready Status");
		String queryReady = "0C200001000101000000000D000000000005000000" + "0300" + "120B" + "03";

		JSONObject params  = new JSONObject();
		try 
		{
			params.put("length", queryReady.length()/2);
			params.put("data", queryReady);
		} 
		catch (JSONException e) {
			e.printStackTrace();
			errorMessage = getString(R.string.firmwareStartRequestError);
			abortUpdate();
		} 

		Log.d(TAG, queryReady);
		RPCRequestManager.getInstance().getStickClient().executeRPCCall(RPCCall.TUNNEL_SIP, params, queryReady, this);
	}

	/**
	 * Main blob transfer method. Call recursively to send blobs in a timed transfer loop.
	 */
	private void sendNextBlob()
	{	
		//Thread delay to prevent controller messages being sent too fast
		try
		{
			Thread.sleep(300);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getLocalizedMessage());
		}
		
		Log.i("BLOB COUNT", String.format("%s", blobIndex));
		byte [] nextBlob = new byte[128]; //128 block size reflected in packet header
		String strBlob   = "";
		int numRead      = 0;
		
		try
		{
			// A short final read is sent whole: the unread tail of nextBlob stays zero, so every
			// data message carries 128 bytes and the length field is the same for every block.
			numRead = firmwareStream.read(nextBlob, 0, 128);
		
			Log.i("NUM READ", String.format("%s", numRead));
			// End of file is only detected by a read returning -1, one call after the last data
			// was read; that extra call sends no block and moves on to retransmitting failed
			// blocks or to CRC verification.
			if ( numRead == -1 )
			{
				endOfFile = true;
			}
			else
				strBlob = FirmwareUpdateService.bytesToHex(nextBlob);
		}
		
		catch (Exception e)
		{
			Log.i("FILE EXCEPTION", e.toString());
			Log.e(TAG, "*** FILE EXCEPTION Update Failed! ***");
			errorMessage = getString(R.string.firmwareStartRequestError);
		    abortUpdate();
		    return;
		}
		
		// Data block header - notice size of payload
		String data = "0C200001000101000000000D000000000005000000" + "870013" + "0B" + "04";
		// Add block number representation (little endian)
		data = data  + FirmwareUpdateService.intToHexLittleEndian(blobIndex - blobBase);
		// Finally, add the binary data block
		data = data + strBlob;  

		JSONObject params  = new JSONObject();
		try 
		{
			params.put("length", data.length()/2);
			params.put("data", data);
		} 
		catch (JSONException e) {
			e.printStackTrace();
			errorMessage = getString(R.string.firmwareStartRequestError);
			abortUpdate();
		} 
		
		if ( this.cancelled == true )
		{
			Log.d(TAG, "cancelling");
			errorMessage = "";
			abortUpdate();
		}
		
		else if ( !endOfFile )
			RPCRequestManager.getInstance().getStickClient().executeRPCCall(RPCCall.TUNNEL_SIP, params, data, this);
		else
			retransmitFailedBlock();
		
		// blobIndex is incremented even on the end-of-file call, so getProgress can pass 1.0 by
		// one block, and it can also exceed totalSize when the primary and secondary counts
		// differ.
		if ( ++blobIndex % 100 == 0 )
			Log.d(TAG, String.format("Transmitting file... (%s/%s)", blobIndex, totalSize));
	}

	/**
	 * Send a single 128 byte data block read from the firmware stream,
	 * labelled with the given block number.
	 * 
	 * @param blockNumber
	 */
	private void sendBlob(int blockNumber)
	{
		//Thread delay to prevent controller messages being sent too fast
		try
		{
			Thread.sleep(300);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getLocalizedMessage());
		}

		Log.d(TAG, String.format("****FW: FW Update Service TransmitSingleBlob: %s", blockNumber));
		
		byte [] TXData = new byte[128];
		String strData = "";
		
		try
		{
			// The stream is already at end of file when retransmits run, so the image is opened
			// again and read from the start of blockNumber, past the 52 header bytes.
			firmwareStream.close();
			firmwareStream = getResources().openRawResource(useSecondary ? FirmwareUpdateService.secondaryResId : FirmwareUpdateService.firmwareResId);
			firmwareStream.skip(52 + 128L * blockNumber);
			firmwareStream.read(TXData, 0, 128);
			strData = FirmwareUpdateService.bytesToHex(TXData);
		}
		
		catch (Exception e)
		{
		    errorMessage = getString(R.string.firmwareStartRequestError);
		
			// An error transferring a block, abort update.
			errorMessage = getString(R.string.firmwareStartRequestError);
			abortUpdate();
			return;
		}
		
		// Data block header
		String templateData = "0C200001000101000000000D000000000005000000" + "870013" + "0B" + "04";
		// Add block number representation (little endian)
		templateData = templateData  + FirmwareUpdateService.intToHexLittleEndian(blockNumber);
		// Finally, add the binary data block
		templateData = templateData + strData; 

		JSONObject params  = new JSONObject();
		try 
		{
			params.put("length", templateData.length()/2);
			params.put("data", templateData);
		} 
		catch (JSONException e) {
			e.printStackTrace();
			errorMessage = getString(R.string.firmwareStartRequestError);
			abortUpdate();
		} 

		RPCRequestManager.getInstance().getStickClient().executeRPCCall(RPCCall.TUNNEL_SIP, params, templateData, this);
	}

	/*****************************************
	 * Communications Callback events        *
	 *****************************************/
	
	@Override
	public void communicationFailure(RPCCall call, JSONObject params, String message)
	{
		if (message.equals(getString(R.string.manualTimeOutError)))
		{
			// Only the manual time-out message gets retries, at most 10, and each retry resends
			// the call that timed out with its own data. retryCount is
			// reset on every successful response.
			if (retryCount < 10)
			{
				retryCount++;
				RPCRequestManager.getInstance().createCustomCommandRequest(params.optString("data"), this);
				return;
			}
		}

		abortUpdate();
		// The flag is cleared so a later startUpload is not cancelled at once.
		cancelled = false;
	}

	@Override
	public void didUpdateDataFromRPC(RPCCall rpcCall, RPCResponse response) 
	{
		retryCount = RETRY_COUNT;
		lastResponse = null;
		
		if ( RPCCall.TUNNEL_SIP == rpcCall )
		{
			try 
			{
				this.lastResponse = new JSONObject(response.getResult());
				String length       = this.lastResponse.getString("length");
				String respPayLoad  = this.lastResponse.getString("data");
				
				ParsedResponse parsedResponse = parseResponse(respPayLoad);
				// Only a response with both ok and success counts as success; parseResponse sets
				// success false for an "FF" status, so that status is always a failure here.
				boolean isFailure = parsedResponse.ok && parsedResponse.success ? false : true;

				switch ( parsedResponse.responseCode )
				{
					case 2: // Send Header respomse
					{	   
						if ( isFailure)
						{
							Log.e(TAG, "*ERROR: RBIL send failed.");
							Log.e(TAG, "*** RBIL SEND FAILED. Aborting update ***");
							errorMessage = getString(R.string.firmwareStartRequestError);
							abortUpdate();
						}
						
						else
						{
							Log.d(TAG, "Sending Ready Request...");
							sendReadyQuery();
						}
						
						break;
					}
					
					case 3: // Ready Request Response
					{
						// Each failed ready check waits 3 seconds, up to MAX_READY_COUNT times,
						// which is about 150 seconds before the update aborts.
						if ( isFailure ) // Delay and retry until MAX_READY_COUNT exceeded
						{
							if ( readyRetries < MAX_READY_COUNT)
							{
								new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
									public void run() {
										retryReadyCheck();
									}
								}, 3000);
							}
							
							// Ready retry cycle exceeded - abort update
							else
							{
								Log.e(TAG, "*** READY REQUEST FAILED. Aborting update ***");
								Log.e(TAG, "*ERROR: Ready request failed.");
								errorMessage = getString(R.string.firmwareStartRequestError);
								abortUpdate();
							}
						
							// readyRetries is incremented after the decision, so exactly
							// MAX_READY_COUNT delayed retries are posted before the next failure
							// aborts.
							readyRetries++;
						}
						
						else // Begin upload
						{
							Log.d(TAG, "Beginning file transmit...");
				   
							Log.d(TAG, "Transmitting file...");
							this.sendNextBlob();
						}
						
						break;
					}
					
					case 4: // RBIL block
					{
						if ( !parsedResponse.success || !parsedResponse.ok )
						{
							Log.e(TAG, String.format("** Error transmitting block %s", parsedResponse.blockNumber));
							// Hang onto erroneous block responses and try to send again after file is done.
							pendingBlocks.add(parsedResponse);
						}

						// Send another block
						if ( !endOfFile )
							this.sendNextBlob();
						else
							retransmitFailedBlock();
						
						break;
					}
					
					case 5: // Verify CRC response
					{
						if ( parsedResponse.success && parsedResponse.ok)
							this.sendCrcQuery();
						else
						{
							Log.e(TAG, "*ERROR: CRC check failed");
							Log.e(TAG, "*** CRC READY CHECK FAILED. Aborting update ***");
							errorMessage = getString(R.string.firmwareCrcStartRequestError);
							abortUpdate();
							break;
						}
						
						break;
					}
					
					case 6: // Query CRC response
					{
						if ( parsedResponse.success && parsedResponse.ok)
						{	   
							// Nothing further to do on success
						}
						
						else
						{
							Log.e(TAG, "*ERROR: CRC check failed");
							Log.e(TAG, "*** CRC QUERY CHECK FAILED. Aborting update ***");
							errorMessage = getString(R.string.firmwareCrcStartRequestError);
							abortUpdate();
							break;
						}
						
						break;
					}
					
					case 7: // Resonse to query CRC
					{
						crcRetries++;
						
						// Only a response with neither ok nor success aborts at once; a mixed
						// result falls through to the delayed retry below.
						if ( !parsedResponse.success && !parsedResponse.ok)
						{
							Log.e(TAG, "*ERROR: CRC check failed");
							Log.e(TAG, "*** CRC QUERY RESPONSE IS NAK. Aborting update ***");
							errorMessage = getString(R.string.firmwareCrcStartRequestError);
							abortUpdate();
							break;
						}
						
						if ( parsedResponse.success && parsedResponse.ok)
							this.sendCommit();
						else if ( crcRetries < 300)
						{
							new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
								public void run() {
									retryCrcQuery();
								}
							}, 3000);
						}
						else
						{

							Log.e(TAG, "*ERROR: CRC check failed");
							Log.e(TAG, "*** CRC QUERY RETRY LIMIT EXCEEDED. Aborting update ***");
							errorMessage = getString(R.string.firmwareCrcStartRequestError);
							abortUpdate();
							break;
						}
						
						break;
					}
					
					case 8: // Commit response
					{
						if ( parsedResponse.success && parsedResponse.ok)
						{
							Log.e(TAG, "\n*** Firmware update complete! ***");
							Log.e(TAG, "\nController Rebooting...");
							Log.i(TAG, "Pausing for controller reboot.");
							
							// After the first successful commit the secondary image is uploaded
							// after a reconnect; a commit with useSecondary already set ends the
							// whole update.
							if(useSecondary)
								closeStreamAndStop();
							else
								scheduleReconnect();

							// The client is disconnected right after the reconnect is scheduled;
							// the 60 second delay in scheduleReconnect lets the controller reboot
							// first.
							RPCRequestManager.getInstance().disconnectClient();

						}
						
						else
						{
							Log.e(TAG, "*ERROR: Commit Returned NAK");
							Log.e(TAG, "*** COMMIT FAILED, NACK RETURNED. Controller will not reboot ***");
					
					   		 errorMessage = getString(R.string.firmwareReadyRequestError);
					   		 this.abortUpdate();
						   	break;
						}
						
						break;
					}
				}
			}
	
			catch (JSONException | NumberFormatException e)
			{
				e.printStackTrace();
				Log.e(TAG, "json error");
				this.lastResponse = null;
				
				errorMessage = getString(R.string.firmwareReadyRequestError);
				abortUpdate();   
			}
		}
		
		else
		{
		   try 
		   {
				this.lastResponse = new JSONObject(response.getResult());
		   } 
		   
		   catch (JSONException e)
		   {
			   	e.printStackTrace();
			   	Log.e(TAG, "json error");
			   	this.lastResponse = null;
			   
			   	errorMessage = getString(R.string.firmwareReadyRequestError);
			   	abortUpdate();
		   }
		}
	}

	/*****************************************
	 * Updater methods/getters               *
	 *****************************************/
	
	public void cancel()
	{
		cancelled = true;
	}
	
	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	/**
	 * Retrieve completion of firmware update
	 * 
	 * @return float The completion expressed as a fraction of the total block count
	 */
	public float getProgress()
	{
		return (blobIndex / (float) this.totalSize);
	}

	public boolean isTransferring()
	{
		return transferring;
	}
	
	/**
	 * Parses response header and populates several local variables according
	 * controller firmware specifications
	 * 
	 */
	public ParsedResponse parseResponse(String response)
	{
		ParsedResponse parsedResponse = new ParsedResponse();
		
		// Obtain confirmation status
		String confirmationHeader = response.substring(46, 50);
		// Block response must be inspected for OK value
		if ( confirmationHeader.equals("160B"))
		{
			String okVal = response.substring(52, 54);
			// The code is read as decimal text, so "04" becomes 4; this matches the single-digit
			// codes handled in didUpdateDataFromRPC.
			parsedResponse.responseCode = Integer.parseInt(response.substring(50, 52));
			
			if ( okVal.equals("FF"))
			{
				parsedResponse.ok = true;
				parsedResponse.success = false;
			}
			
			else
			{
				// The status byte is read as hex, so a status such as "0A" is a nonzero value.
				parsedResponse.ok = Integer.parseInt( okVal, 16 ) > 0 ? false : true;
				parsedResponse.success = Integer.parseInt( okVal, 16 ) > 0 ? false : true;
			}
		}
		
		else
		{
			// Confirmation packet block header field value == 0x0F0B
			parsedResponse.ok      = confirmationHeader.equals("0F0B");
			String okVal        = response.substring(50, 52);
			String responseCode = response.substring(52, 54);
			
			parsedResponse.success = Integer.parseInt( okVal ) > 0 ? false : true;
			parsedResponse.responseCode = Integer.parseInt( responseCode );
		}
		
		byte [] blockBytes;
		try
		{
			// Everything after byte 27 is read as a little-endian block number; if it is empty or
			// cannot be parsed, the block number is 0.
			blockBytes = UniversalUtils.hexToByteArray(response.substring(54));
			parsedResponse.blockNumber = UniversalUtils.getLittleEndianValue(blockBytes, 0, blockBytes.length);
		}
		
		catch (Exception e)
		{
			parsedResponse.blockNumber = 0;
			
			errorMessage = getString(R.string.firmwareStartRequestError);
		}
		
		return parsedResponse;
	}

	/*****************************************
	 * Binder methods                        *
	 *****************************************/
	
	public class LocalBinder extends Binder
	{
		public FirmwareUpdateService getService()
		{
			return FirmwareUpdateService.this; // Return this instance of the service
		}
	}
	
	private final IBinder binder = new LocalBinder();
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// The screens put the controller id as a long (RBController.getId()).
		long controllerId = intent.getLongExtra("ControllerID_Extra", 0);
		if (controllerId > 0)
			controller = ControllerManager.getInstance().getController(controllerId);

		return binder;
	}

	protected void reconnectAndRun(RBNetworkInfo networkInfo, final Runnable runOnReconnect) {

		try{
			if(RPCRequestManager.getInstance().getStickClient().activeConnection())
			{
				runOnReconnect.run();
			}
			else {
				RBController reconnectController = ControllerManager.getInstance().getControllerFromNetworkInfo(networkInfo);

				if (reconnectController != null) {
					RPCRequestManager.getInstance().setCurrentTargetIP(this.activity, networkInfo.getLocalIpAddress(), reconnectController, new RPCRequestManager.OnIPSetListener() {
						@Override
						public void onControllerMismatch(ControllerMismatchType reason, String message) {
						}

						@Override
						public void onIPset(String ipAddress) {
							// The start task runs only when the listener reports an empty address.
							if (ipAddress.isEmpty())
								runOnReconnect.run();
						}

						@Override
						public void connectionUpdate(String strMessage) {
						}
					});
				}
			}
		}catch(Exception e) {
			Log.i(TAG, "************ Failed to reconnect exception");
			ZaltaTro.sendAnalyticsException(TAG, "reconnectToController", e);
		}
	}

	/*****************************************
	 * Updater public methods                *
	 *****************************************/
	
	/**
	 * Start firmware update
	 * 
	 * @param act
	 *            the activity used when reconnecting to the controller
	 * @param primaryResId
	 *            raw resource id of the primary firmware image, or 0
	 * @param secondaryResId
	 *            raw resource id of the secondary firmware image
	 */
	public void startUpload(Activity act, int primaryResId, int secondaryResId)
	{
		Log.d(TAG, "****FW: FW Update Service Start Upload");
		activity = act;
		errorMessage = "";
		cancelled = false;
		FirmwareUpdateService.firmwareResId = primaryResId;
		FirmwareUpdateService.secondaryResId = secondaryResId;
		// If primary resource id is zero, then use the secondary instead
		FirmwareUpdateService.useSecondary = (FirmwareUpdateService.firmwareResId == 0);
		FirmwareUpdateService.uploadDone = false;
		blobIndex = 0;
		// The block count covers both images, so progress is measured over both passes.
		totalSize = countBlobs();
		sendFileHeader();
	}
}
