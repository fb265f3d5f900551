/*
 * Reads identification data from a USB card reader, shows it in the activity's views and, for
 * cards that set a secure-element flag, offers a small hex command console. onCreate looks through
 * the attached USB devices for one vendor and product ID and hands the first match to
 * openUsbDevice. openUsbDevice claims interface 0, sends an inquiry command through
 * SCSIsendreceive and, on success, lets printResult fill the views from the reply. onResume opens
 * or closes the device based on an attach or detach intent, and onDestroy closes it. The
 * connection, both endpoints and the reply buffer mResponse are shared fields, and SCSIsendreceive
 * relies on a successful openUsbDevice having set them.
 */
package com.ralnevo.android.ScanDriveViewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * One onClick serves the secure-element toggle and the two command buttons, dispatching on the
 * view ID.
 */
public class ScanDriveViewer extends Activity implements View.OnClickListener {

    private UsbManager mUsbManager;
    private UsbDevice mDevice = null;
    /**
     * Set only after interface 0 is claimed, and cleared to null on every reopen or close.
     */
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mEndpointBulkOut;
    private UsbEndpoint mEndpointBulkIn;
    /**
     * Holds the latest reply from SCSIsendreceive: first the inquiry reply that printResult
     * parses, later replaced by command replies from onClick.
     */
    private byte[] mResponse;
    private ViewSwitcher SecSwitcher;
    private Button SecButton;
    /**
     * The secure-element page inside the switcher; onClick compares the shown view with it to pick
     * the toggle direction, and reads the command and reply fields from it.
     */
    private View mySecView;

    private static final String DBG_TAG = "ScanDriveViewer";
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);		
        
        // open the USB device
		mUsbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
		
		// setup the SecSwitcher
		SecSwitcher = (ViewSwitcher)findViewById(R.id.SecSwitcher);
		// With false, hidden pages are not measured, so the switcher's size follows the page that
		// is shown.
		SecSwitcher.setMeasureAllChildren(false);
		
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceI = deviceList.values().iterator();
		// With no devices attached the method returns here, before any button below gets its click
		// listener.
		if(deviceI == null || !deviceI.hasNext()) {
			((TextView)findViewById(R.id.typ)).setText("no USB-device found!");
			return;
		}
		// Each device without the expected vendor and product ID overwrites the status text and is
		// skipped; the first match is opened and the loop stops, so no later device in this list
		// is tried.
		while(deviceI.hasNext())
		{
			UsbDevice device = deviceI.next();
			// check if this is the correct one
			if ((device.getVendorId() != 0x1059) || (device.getProductId() != 0x000a)) {
				((TextView)findViewById(R.id.typ)).setText("no ScanDrive found!");
				continue;
			}
		    openUsbDevice(device);
		    break;
		}
		
		SecButton = (Button)findViewById(R.id.SecSwitch);
		SecButton.setOnClickListener(this);
		
		mySecView = SecSwitcher.findViewById(R.id.SEincl);
		
		// The command and reset buttons sit in the secure-element page, so they are found through
		// mySecView.
		Button SapduButton = (Button)mySecView.findViewById(R.id.sendAPDU);
		SapduButton.setOnClickListener(this);
		Button RapduButton = (Button)mySecView.findViewById(R.id.resetAPDU);
		RapduButton.setOnClickListener(this);
    }
 
    public void onClick(View v) 
    {
		// Both fields are looked up on every click, whichever button was pressed.
		EditText eti = (EditText)mySecView.findViewById(R.id.adpuCMD);
		EditText etr = (EditText)mySecView.findViewById(R.id.apduRSP);
		byte [] apdu;
        switch (v.getId()) 
        {
	        case R.id.SecSwitch:
	        {
	        	// The label arrow shows which way the next press moves: showNext brings in the
	        	// secure-element page, showPrevious returns from it.
	        	if (SecSwitcher.getCurrentView() != mySecView) {
	        		SecButton.setText("secure element <<");
	            	SecSwitcher.showNext();
	        	} else {
	        		SecButton.setText("secure element >>");
	        		SecSwitcher.showPrevious();
	        	}
	        	break;
	        }
	        case R.id.sendAPDU:
	        {
	        	// Uppercasing with Locale.US lets a to f pass the A to F range checks below; every
	        	// character that passes is ASCII, so each takes one byte here.
	        	byte[] apdu_i = eti.getText().toString().toUpperCase(Locale.US).getBytes();
	        	
	        	// check for the ranges of the characters
	        	int apdulen = 0;
	        	int i;
	            // The first pass only validates and counts pairs: one space or dash may come
	            // before a pair, a zero byte ends the input, and any non-hex character in a pair
	            // aborts with an error. For "00 a4" (five bytes) the pair at 0 to 1 is counted,
	            // the loop step lands on the space, which is skipped to 3, the pair at 3 to 4 is
	            // checked, and apdulen ends at 2.
	            for (i = 0; i < apdu_i.length - 1; i++) {
	            	if (apdu_i[i] == 0)
	            		break;
	            	if ((apdu_i[i] == ' ') || (apdu_i[i] == '-'))
	            		i++;
	            	if (i >= apdu_i.length - 1 || apdu_i[i] == 0)
	            		break;
	            	if (((apdu_i[i] < '0') || (apdu_i[i] > '9')) && ((apdu_i[i] < 'A') || (apdu_i[i] > 'F'))) {
	            		etr.setText("input error!");
	                	return;
	            	}
					if (((apdu_i[i+1] < '0') || (apdu_i[i+1] > '9')) && ((apdu_i[i+1] < 'A') || (apdu_i[i+1] > 'F'))) {
	            		etr.setText("input error!");
	                	return;
	            	}
	            	i++;
	            	apdulen++;
	            	if (i >= apdu_i.length)
	            		break;
	        	}
	            
	            // convert from ascii to byte array
	        	int j = 0;
	        	apdu = new byte[apdulen];
	            // The second pass takes the same steps as the first, so j ends equal to apdulen;
	            // each pair becomes one byte with the first digit as the high nibble, e.g. 'A','4'
	            // gives (10 << 4) | 4 = 0xA4.
	            for (i = 0; i < apdu_i.length - 1; i++) {
	            	if (apdu_i[i] == 0)
	            		break;
	            	if ((apdu_i[i] == ' ') || (apdu_i[i] == '-'))
	            		i++;
	            	if (i >= apdu_i.length - 1 || apdu_i[i] == 0)
	            		break;
	            	apdu[j] = (byte)((apdu_i[i] >= 'A' ? (apdu_i[i] - 'A' + 10) << 4 : (apdu_i[i] - '0') << 4) | (apdu_i[i+1] >= 'A' ? (apdu_i[i+1] - 'A' + 10) : (apdu_i[i+1] - '0')));
	            	i++;
	            	j++;
	            	if (i >= apdu_i.length)
	            		break;
	        	}
	            
				// The input is rewritten as the parsed bytes, two uppercase digits and a space
				// each, so "00 a4" becomes "00 A4 " and the user sees exactly what is sent.
				eti.setText("");
				for(i = 0; i < apdu.length; i++) {
					eti.append(String.format("%02X", apdu[i]));
					eti.append(" ");
				}
				
        		// This command carries the parsed bytes as its data stage; SCSIsendreceive writes
        		// their length into this array before sending, and no reply is read.
        		byte[] APDUcmd = hexStringToByteArray("55534243080058890D000000000006F80000000D0000000000000000000000");
				SCSIsendreceive(APDUcmd, apdu, false);
				byte[] APDUrsp = hexStringToByteArray("5553424309005889B8010000800006F9000001B80000000000000000000000");
				// A second command reads the card's reply into mResponse, replacing the inquiry
				// data; on null the reply field keeps its old text.
				mResponse = SCSIsendreceive(APDUrsp, null, true);
				if (mResponse != null) {
					etr.setText("");
					// first two bytes hold the response length
					int rxlen = mResponse[0] << 8 | (mResponse[1] & 0xff);
					// Reply bytes are printed from offset 2: if the first two bytes are 0x00 0x03,
					// bytes 2 to 4 are shown.
					for(i = 0; i < rxlen; i++) {
						etr.append(String.format("%02X", mResponse[i+2]));
						etr.append(" ");
					}
				}
	            break;
	        }
	        case R.id.resetAPDU:
	        {
	        	// Sends a command with no data stage and no reply read, then clears the reply
	        	// field whatever the outcome.
	        	byte[] reset = hexStringToByteArray("5553424368014B8900000000000006FA000000000000000000000000000000");
	    		SCSIsendreceive(reset, null, false);
	        	etr.setText("");
	            break;
	        }
        }
    } 
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Returning true makes the inflated menu show.
        inflater.inflate(R.menu.menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		String cver;
        // Both card-info entries start another activity with a slide animation and report the item
        // as handled; items not matched here go to the base class.
        switch (item.getItemId()) {
        case R.id.menu_mmc:
        	startActivity(new Intent(this, MemoryActivity.class));
    		overridePendingTransition(R.animator.right_in, R.animator.left_out); 
            return true;
        case R.id.menu_sd:
        	startActivity(new Intent(this, SDcardActivity.class));
    		overridePendingTransition(R.animator.right_in, R.animator.left_out); 
            return true;
        case R.id.menu_about:
			try {
				// The version name is read from this app's own package info; if the checked lookup
				// exception is thrown, the title shows "(unknown)" instead.
				PackageInfo pinfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
				cver = "V" + pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				cver = "(unknown)";
			}     	
        	AlertDialog.Builder about = new AlertDialog.Builder(this, R.style.my_dialog);
        	about.setInverseBackgroundForced(false);
        	about.setIcon(R.drawable.ic_menu_info);
        	about.setTitle("ScanDriveViewer " + cver);
        	// The dialog is not cancelable, so it closes only through the OK button, whose handler
        	// cancels it.
        	about.setMessage(
			"Changelog:\n\n"+
			"V0.81b - first public release\n\n"+
			"----\n"+
			"Notes:\n\n"+
			"This app was created to read the info from the ScanDrive for MMC/SD cards.\n"+
			"If the card - pluged into the ScanDrive - is a secure micro SD card, an additional info field "+
			"for this feature will be available and an simple APDU interface is supported.\n\n"+
			"Additional the public information of the android device internal memory and the inserted SD card "+
			"will be shown and optional decoded in detail.\n\n"+
			"----\n"+
			"technical limitations:\n\n"+
			"On some devices the USB host does'nt support the max. power consumption of the ScanDrive, it can be found "+
			"but not claimed.\n\n"+
			"On some devices the internal memory can not be read, since it does'nt bases on typical eMMC modules.\n\n"+
			"On some devices you can not insert a SD card, but the android system is having a host interface "+
			"for that. So it can be detected but not read.\n\n"+
			"----\n\nCopyright \u00a9"+" Alex Sample, 2013\n(www.devsite.example)\n")
			   .setCancelable(false)
			   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			   });
        	AlertDialog aboutDialog = about.create();
        	aboutDialog.show();
        	((TextView)aboutDialog.findViewById(android.R.id.message)).setTextSize(14); // message view exists only after show()
            return true;
		default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Only calls the base class, as do onRestart, onPause and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();        
    }    

    @Override
    public void onResume() {
        super.onResume();
        // handle USB attach/detach intents
        Intent intent = getIntent();
        // The action is read from getIntent(), the intent the activity holds; on an attach action
        // the device from the extra is opened, which first closes any open connection.
        String action = intent.getAction();
        UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            openUsbDevice(device);
          } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            // A detach only closes the connection when the detached device equals the one last
            // opened.
            if (mDevice != null && mDevice.equals(device)) {
                // Passing null only closes and clears mConnection. mDevice keeps its old value.
                openUsbDevice(null);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
		// close an open connection: openUsbDevice(null) releases interface 0 and closes it
		openUsbDevice(null);
        super.onDestroy(); 
    }

    /**
     * Expects an even-length string of hex digits; each pair becomes one byte with the first digit
     * as the high nibble, so "0D" gives 0 * 16 + 13 = 13.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
    /**
     * Emits two lowercase hex digits per byte: masking with 0xff turns byte -1 into 255, giving
     * "ff", and values below 0x10 get a leading zero, so 5 gives "05".
     */
    public static String byteArrayToHexString(byte[] array) {
        StringBuffer hexString = new StringBuffer();
        for (byte b : array) {
            int intVal = b & 0xff;
            if (intVal < 0x10)
                hexString.append("0");
            hexString.append(Integer.toHexString(intVal));
        }
        return hexString.toString();
    }
    
    private void openUsbDevice(UsbDevice device) {
        // A connection from an earlier open is released and closed, then cleared, so every failed
        // path below leaves no connection set.
        if (mConnection != null) {
            // mDevice still names the device whose interface was claimed, because it is reassigned
            // only below.
            mConnection.releaseInterface(mDevice.getInterface(0));
            mConnection.close();
        }
        mConnection = null;
        if (device != null) 
        {
        	mDevice = device;
		    UsbInterface intf = device.getInterface(0);
        
		    // Endpoint 0 is used for every send and endpoint 1 for every receive, both on
		    // interface 0.
		    mEndpointBulkOut = intf.getEndpoint(0);
		    mEndpointBulkIn = intf.getEndpoint(1);
        
		    UsbDeviceConnection connection = mUsbManager.openDevice(device);
		    // claimInterface with force true lets the claim take the interface from a kernel
		    // driver; on either failure the opened connection is not stored, so mConnection stays
		    // null.
		    if(connection == null || !connection.claimInterface(intf, true)) {
		    	Log.v(DBG_TAG, "open FAIL");
				TextView tv = (TextView)findViewById(R.id.typ);
		    	if(connection == null)
		    		tv.setText("open failed!");
		    	else
		    		tv.setText("claim failed!");
		    	return;
		    }
		    mConnection = connection;
		    //inquiry data
    		byte[] message = hexStringToByteArray("55534243e06d3889c00000008000061201d000c00000000000000000000000");
			// The reply lands in mResponse for printResult; a null reply, or one whose first four
			// bytes are 'U','S','B','S', counts as a failed read, and only the status text
			// changes.
			mResponse = SCSIsendreceive(message, null, true);
			if(mResponse == null || (mResponse[0] == 'U' && mResponse[1] == 'S' && mResponse[2] == 'B' && mResponse[3] == 'S')) {
		    	Log.v(DBG_TAG, "read FAIL");
		    	((TextView)findViewById(R.id.typ)).setText("read failed!");
		    	return;
		    }

			printResult();
        }
    }

    /**
     * Sends message1, then message2 as data if given, then reads a response of up to 440 bytes
     * (the most any command here asks for) if asked, then always reads the 13-byte status. Returns
     * the response buffer, or null when no response was asked for or the first send did not
     * complete. When message2 is given, message1 is changed in place.
     */
    private byte[] SCSIsendreceive(byte[] message1, byte[] message2, boolean response)
    {
    	byte[] rbuff = null;
        // send/receive some data
	    UsbRequest OutRequest = new UsbRequest();
	    OutRequest.initialize(mConnection, mEndpointBulkOut);
	    UsbRequest InRequest = new UsbRequest();
	    InRequest.initialize(mConnection, mEndpointBulkIn);
		// Both buffers are allocated on each call, so a reply array returned earlier is not
		// overwritten by a later call.
		ByteBuffer RxBuffer = ByteBuffer.allocate(440);
		ByteBuffer dBuffer = ByteBuffer.allocate(13);
		
		if(message2 != null) {
			// The data length is written twice, little-endian into bytes 8 and 9 and big-endian
			// into bytes 18 and 19; for a 5-byte message2 that gives 05 00 and 00 05. Only the low
			// 16 bits are kept.
			message1[8] = (byte)message2.length;
			message1[9] = (byte)(message2.length>>8);
			message1[18] = (byte)(message2.length>>8);
			message1[19] = (byte)message2.length;
		}
		
		// execute
		Log.i(DBG_TAG, "-> tx: " + byteArrayToHexString(message1));
		OutRequest.queue(ByteBuffer.wrap(message1), message1.length);
		// requestWait returns whichever queued request finished; only when it is this first send
		// does the call go on to the data stage and the reads.
		if (mConnection.requestWait() == OutRequest) {
			if(message2 != null) {
				Log.i(DBG_TAG, "-> tx: " + byteArrayToHexString(message2));
				// The same out request is queued again for the data stage, after the first send
				// has completed.
				OutRequest.queue(ByteBuffer.wrap(message2), message2.length);
				mConnection.requestWait();
			}
			// receive response
			if(response) {
				// If queueing the reply read fails, rbuff stays null, but the status read below is
				// still tried.
				if (InRequest.queue(RxBuffer, 440)) {
					mConnection.requestWait();
					// The whole 440-byte backing array is returned, whatever number of bytes
					// arrived.
					rbuff = RxBuffer.array();
					Log.i(DBG_TAG, "-> rx: " + byteArrayToHexString(RxBuffer.array()));
				}
			}
			// receive status data		
			if (InRequest.queue(dBuffer, 13)) {
				mConnection.requestWait();
				Log.i(DBG_TAG, "-> rx: " + byteArrayToHexString(dBuffer.array()));
			}
		}
		
		// Both requests are closed on every path, since the only branch is the first-send check.
		OutRequest.close();
		InRequest.close();
		return rbuff;
    }

    private void printResult()
    {
    	Data response;
    	
    	// convert result into struct
        try {
			// If conversion throws, the message goes into the type field and no other field is
			// filled.
			response = Data.createFromBytes(mResponse);
		} catch (IOException e) {
			Log.v(DBG_TAG, "response conversion fails !");
			((TextView)findViewById(R.id.typ)).setText("response conversion fails !");
			return;
		}
        
        // display data
        TextView tv = (TextView)findViewById(R.id.lba);
        tv.setText(String.valueOf(response.maxsectors));
        TextView tv1 = (TextView)findViewById(R.id.secs);
        tv1.setText(String.valueOf(response.sectorsize));
        TextView tv2 = (TextView)findViewById(R.id.vpid);
        // vp_id packs an 8-bit value above a 16-bit one: 0x123456 is shown as "12-3456".
        tv2.setText(String.format("%02X", (response.vp_id >> 16) & 0xff));
       	tv2.append("-");
        tv2.append(String.format("%04X", (response.vp_id & 0xffff)));
        
        TextView tv3 = (TextView)findViewById(R.id.speed);
        tv3.setText(String.valueOf(response.Speed));
        TextView tv4 = (TextView)findViewById(R.id.mspeed);
        tv4.setText(String.valueOf(response.mSpeed));

        // display further card information
        TextView tv5 = (TextView)findViewById(R.id.dlba);
        tv5.setText(String.valueOf(response.maxsectors_org));
        TextView tv6 = (TextView)findViewById(R.id.dsecs);
        tv6.setText(String.valueOf(response.sectorsize_org));
        TextView tv7 = (TextView)findViewById(R.id.nac);
        tv7.setText(String.valueOf(response.Nac));
        TextView tv8 = (TextView)findViewById(R.id.nbs);
        tv8.setText(String.valueOf(response.Nbs));
                
        // display type info
        TextView tv9 = (TextView)findViewById(R.id.typ);
        // Only the low six bits select the card type; e.g. a Version of 0x91 masks to 0x11 and
        // shows SDHC, while bit 0x80 separately turns on the secure-element section below.
        switch (response.Version & 0x3f) {
        	case 0:
        		tv9.setText("MMC");
        		break;
        	case 1:
        		tv9.setText("HD-MMC");
        		break;
        	case 0x10:
        		tv9.setText("SD");
        		break;
        	case 0x11:
        		tv9.setText("SDHC");
        		break;
        	case 0x12:
        		tv9.setText("SDXC");
        		break;
       		default:
       		{
        		tv9.setText("unknown type");
        		break;
       		}        		
        }
        // display product information
        TextView tv10 = (TextView)findViewById(R.id.name);
        tv10.setText(response.PName);
        TextView tv11 = (TextView)findViewById(R.id.rev);
        tv11.setText(response.PRev);
        TextView tv12 = (TextView)findViewById(R.id.serial);
        tv12.setText(String.valueOf(response.PSerial));
        TextView tv13 = (TextView)findViewById(R.id.man);
        tv13.setText(response.PMdate);
        TextView tv14 = (TextView)findViewById(R.id.ver);
        tv14.setText(response.SpecVer);	
        TextView tv15 = (TextView)findViewById(R.id.sver);
        tv15.setText(response.SecVer);

        // Three commands go out in order before the secure-element fields are filled: one with no
        // reply, one that reads a reply, then the first again with byte 4 set to 4. None of their
        // replies are used, and mResponse is left unchanged.
        if ((response.Version & 0x80) != 0) {
            // wake up SE
    		byte[] TestReady = hexStringToByteArray("55534243020000000000000000000600000000000000000000000000000000");
    		byte[] ReqSense = hexStringToByteArray("55534243030000006000000080000603000000600000000000000000000000");
    		SCSIsendreceive(TestReady, null, false);
    		SCSIsendreceive(ReqSense, null, true);
    		TestReady[4] = 4;
    		SCSIsendreceive(TestReady, null, false);
            
            // show the secure element switch
            Button sb = (Button)findViewById(R.id.SecSwitch);
            // The toggle button becomes visible only for cards with this flag.
            sb.setVisibility(View.VISIBLE);
            
            // complete secure element fields
            TextView tv9s = (TextView)findViewById(R.id.typs);
            // Only the high nibble of Type picks the label.
            switch(response.Type & 0xf0) {
            	case 0x10:
            		tv9s.setText("eC / Mc-EX");
            		break;
            	case 0x40:
            		tv9s.setText("ASSD");
            		break;
            	default:
            	{        		
            		tv9s.setText("unknown type");
            		break;
            	}        		
            }
            // display secure element information
            tv15 = (TextView)findViewById(R.id.specs);
            tv15.setText(response.ASpecVer);
            
            tv9s = (TextView)findViewById(R.id.cls);
            // The capability fields below share one rule: -1 shows "?", zero leaves the layout's
            // text, and otherwise the text is rebuilt from the set bits, with " / ?" added when
            // any unnamed bit is set; e.g. CLsupport 0xC000 gives "14443 type A / B".
            if(response.CLsupport == -1)
            	tv9s.setText("?");
            else {
            	if(response.CLsupport != 0)
            		tv9s.setText("");
	            if((response.CLsupport & 0x8000) != 0)
	            	tv9s.append("14443 type A / ");
	            if((response.CLsupport & 0x4000) != 0)
	            	tv9s.append("B");
	            if((response.CLsupport & 0x3fff) != 0)
	            	tv9s.append(" / ?");
            }

            tv9s = (TextView)findViewById(R.id.pms);
            if(response.PMsupport == -1)
            	tv9s.setText("?");
            else {
            	// PM support is shown only when the first character of ASpecVer is above '1' or
            	// its third is above '0': "1.10" passes, while "1.00" leaves the field as it was.
            	if(response.ASpecVer.charAt(0) > '1' || response.ASpecVer.charAt(2) > '0') {
		            if(response.PMsupport != 0)
		            	tv9s.setText("yes");
		            else
		            	tv9s.setText("no");
            	}
            }

            tv9s = (TextView)findViewById(R.id.auth);
            if(response.AlgoSupport == -1)
            	tv9s.setText("?");
            else {
            	if(response.AlgoSupport != 0)
            		tv9s.setText("");
	            // Same layout as CLsupport: AlgoSupport 0x4000 alone gives "AES".
	            if((response.AlgoSupport & 0x8000) != 0)
	            	tv9s.append("tDES / ");
	            if((response.AlgoSupport & 0x4000) != 0)
	            	tv9s.append("AES");
	            if((response.AlgoSupport & 0x3fff) != 0)
	            	tv9s.append(" / ?");
            }
            
            tv9s = (TextView)findViewById(R.id.enc);
            if(response.EncSupport == -1)
            	tv9s.setText("?");
            else {
            	if(response.EncSupport != 0)
            		tv9s.setText("");
	            if((response.EncSupport & 0x8000) != 0)
	            	tv9s.append("tDES / ");
	            if((response.EncSupport & 0x4000) != 0)
	            	tv9s.append("AES");
	            if((response.EncSupport & 0x3fff) != 0)
	            	tv9s.append(" / ?");
            }
            
            tv9s = (TextView)findViewById(R.id.secsys);
            if(response.SecSys == -1)
            	tv9s.setText("?");
            else {
            	if(response.SecSys != 0)
            		tv9s.setText("");
	            if((response.SecSys & 0x8000) != 0)
		            tv9s.append("vpt / ");
	            if((response.SecSys & 0x4000) != 0)
		            tv9s.append("vss / ");
	            if((response.SecSys & 0x0100) != 0)
		            tv9s.append("tFlash / ");
	            if((response.SecSys & 0x0002) != 0)
		            tv9s.append("ASSD / ");
	            if((response.SecSys & 0x0001) != 0)
		            tv9s.append("Mc-EX (5C)");
	            // 0x3efc is every bit apart from the five named ones; e.g. SecSys 0x0101 gives
	            // "tFlash / Mc-EX (5C)".
	            if((response.SecSys & 0x3efc) != 0)
		            tv9s.append(" / ?");  
            }

            // Decoded with the same bit layout as SecSys.
            tv9s = (TextView)findViewById(R.id.susp);
            if(response.SuspSecSys == -1)
            	tv9s.setText("?");
            else {
            	if(response.SuspSecSys != 0)
            		tv9s.setText("");
	            if((response.SuspSecSys & 0x8000) != 0)
		            tv9s.append("vpt / ");
	            if((response.SuspSecSys & 0x4000) != 0)
		            tv9s.append("vss / ");
	            if((response.SuspSecSys & 0x0100) != 0)
		            tv9s.append("tFlash / ");
	            if((response.SuspSecSys & 0x0002) != 0)
		            tv9s.append("ASSD / ");
	            if((response.SuspSecSys & 0x0001) != 0)
		            tv9s.append("Mc-EX (5C)");
	            if((response.SuspSecSys & 0x3efc) != 0)
		            tv9s.append(" / ?");  
            }

            tv9s = (TextView)findViewById(R.id.svid);
            // Zero leaves the field as laid out, and an unmatched ID shows "? - " followed by the
            // number.
            switch(response.SecVID) {
            	case 0:
            		break;
            	case 1:
            		tv9s.setText("WIBU-Systems");
            		break;
            	default:
            		tv9s.setText("? - " + String.valueOf(response.SecVID));
            		break;
            }

            tv9s = (TextView)findViewById(R.id.nsrl);
            // The six count fields follow one rule: -1 shows "?", zero leaves the field as laid
            // out, and any other value is shown in decimal.
            if(response.Nsrl == -1)
            	tv9s.setText("?");
            else if(response.Nsrl != 0)
            	tv9s.setText(String.valueOf(response.Nsrl));
            
            tv9s = (TextView)findViewById(R.id.nswb);
            if(response.Nswb == -1)
            	tv9s.setText("?");
            else if(response.Nswb != 0)	            
            	tv9s.setText(String.valueOf(response.Nswb));
            
            tv9s = (TextView)findViewById(R.id.nwsb);
            if(response.Nwsb == -1)
            	tv9s.setText("?");
            else if(response.Nwsb != 0)
            	tv9s.setText(String.valueOf(response.Nwsb));

            tv9s = (TextView)findViewById(R.id.nexr);
            if(response.Nexr == -1)
            	tv9s.setText("?");
            else if(response.Nexr != 0)
                tv9s.setText(String.valueOf(response.Nexr));

            tv9s = (TextView)findViewById(R.id.nexw);
            if(response.Nexw == -1)
            	tv9s.setText("?");
            else if(response.Nexw != 0)
            	tv9s.setText(String.valueOf(response.Nexw));

            tv9s = (TextView)findViewById(R.id.ncb);
            if(response.Ncb == -1)
            	tv9s.setText("?");
            else if(response.Ncb != 0)
            	tv9s.setText(String.valueOf(response.Ncb));
        }
        // write protection display
        tv9 = (TextView)findViewById(R.id.wp);
        // Filled for every card, outside the secure-element branch; only bit 0x80 of flags decides
        // between yes and no.
        if((response.flags & 0x80) != 0)
        	tv9.setText("yes");
        else
        	tv9.setText("no");
	}
}
