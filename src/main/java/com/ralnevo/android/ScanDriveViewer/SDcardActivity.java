/*
 * Shows details of an SD card by reading text attributes that the kernel exposes under
 * /sys/class/mmc_host. onCreate first searches hosts mmc3 down to mmc0 for a card whose type file
 * reads "SD". It then copies that card's raw attribute strings into the layout and decodes its hex
 * CID, CSD and SCR registers bit by bit into a details view. A button swaps between the summary
 * and the details children of a ViewSwitcher. Storage not mounted, no SD card found, or any read
 * or decode exception each replace the content with a message and hide the details button.
 */
package com.ralnevo.android.ScanDriveViewer;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class SDcardActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mmcx);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ImageView img = (ImageView) findViewById(R.id.mmcImage);
		img.setImageResource(R.drawable.img_sd);
		TextView tv = (TextView) findViewById(R.id.mmcType);
		tv.setText("(micro) SD card");
		
		final ViewSwitcher DetailSwitcher = (ViewSwitcher) findViewById(R.id.DetailsSwitcher);
		// Lets the switcher size itself to the child being shown instead of the tallest child, so
		// the summary is not padded to the height of the long details view.
		DetailSwitcher.setMeasureAllChildren(false);
		final View myFirstView = findViewById(R.id.noDetails);
		final Button DetailButton = (Button) findViewById(R.id.DetailsSwitch);
		DetailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The noDetails child is the first one, so comparing against it tells which way to
				// flip and which label the button should show next.
				if (DetailSwitcher.getCurrentView() == myFirstView) {
					DetailButton.setText("hide details <<");
					DetailSwitcher.showNext();
				}
				else {
					DetailButton.setText("decode details >>");
					DetailSwitcher.showPrevious();
				}
			}
		});
		
		String state = Environment.getExternalStorageState();
		// A read-only mount is accepted too, because only sysfs attributes are read, never the
		// card's files.
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// Hosts are tried from index 3 downward; the first one whose card reports type "SD"
			// wins.
			int mmc_module = 3;
			String cid_directory = null;
			int i;
			BufferedReader reader;
			// Search the mmc hosts from mmc3 down to mmc0 for a card of type "SD"
			do
			{
				try
				{
					File mmc_dir = new File("/sys/class/mmc_host/mmc" + mmc_module);
					File[] filelist_MMC = mmc_dir.listFiles();
					for(i = 0; i < filelist_MMC.length; i++)
					{
						// The card lives in a subdirectory whose path contains the host name
						// followed by a colon; the first such entry is taken.
						if(filelist_MMC[i].toString().contains("mmc" + mmc_module + ":"))
						{
							cid_directory = filelist_MMC[i].toString();
							break;
						}
					}
					// Any failure in this block, such as a host directory that cannot be listed or
					// a type file that cannot be opened, lands in the catch below and moves on to
					// the next lower host.
					reader = new BufferedReader(new FileReader(cid_directory + "/type"));
					String type = reader.readLine();
					reader.close();
					// Breaking here leaves cid_directory set and i non-negative, which ends the
					// search with this card selected.
					if(type.contentEquals("SD")) break;
				}
				catch(Exception e) { i = -1; mmc_module--; cid_directory = null; continue; }
				i = -1; mmc_module--; cid_directory = null;
			} while(i == -1 && mmc_module != -1);
			
			try {
				// Still null means none of the four hosts held an SD card.
				if(cid_directory == null) {
					tv = (TextView) findViewById(R.id.textView9);
					tv.setText("");
					tv = (TextView)findViewById(R.id.scr);
					tv.setText("SD-card info could not found !");
					DetailButton.setVisibility(-1);
					return;
				}
				
				// These fields show the sysfs strings exactly as read, before any decoding.
				tv = (TextView) findViewById(R.id.cid);
				reader = new BufferedReader(new FileReader(cid_directory + "/cid"));
				tv.setText(reader.readLine());
				
				tv = (TextView) findViewById(R.id.csd);
				reader = new BufferedReader(new FileReader(cid_directory + "/csd"));
				tv.setText(reader.readLine());
				
				tv = (TextView) findViewById(R.id.scr);
				reader = new BufferedReader(new FileReader(cid_directory + "/scr"));
				tv.setText(reader.readLine());
				
				tv = (TextView) findViewById(R.id.typ);
				reader = new BufferedReader(new FileReader(cid_directory + "/type"));
				tv.setText(reader.readLine());
				
				tv = (TextView) findViewById(R.id.name);
				reader = new BufferedReader(new FileReader(cid_directory + "/name"));
				tv.setText(reader.readLine());
				
				tv = (TextView) findViewById(R.id.serial);
				reader = new BufferedReader(new FileReader(cid_directory + "/serial"));
				tv.setText(reader.readLine());
				
				tv = (TextView) findViewById(R.id.vpid);
				reader = new BufferedReader(new FileReader(cid_directory + "/manfid"));
				String sd_id = reader.readLine();
				sd_id += "-";
				reader = new BufferedReader(new FileReader(cid_directory + "/oemid"));
				sd_id += reader.readLine();
				tv.setText(sd_id);
				
				tv = (TextView) findViewById(R.id.man);
				reader = new BufferedReader(new FileReader(cid_directory + "/date"));
				tv.setText(reader.readLine());
				
				tv = (TextView) findViewById(R.id.rev);
				reader = new BufferedReader(new FileReader(cid_directory + "/fwrev"));
				String fwhw = reader.readLine();
				fwhw += "/";
				reader = new BufferedReader(new FileReader(cid_directory + "/hwrev"));
				fwhw += reader.readLine();
				tv.setText(fwhw);
				
				// The three registers are read again and turned into byte arrays, so that byte 0
				// is the most significant byte of each register and fields can be taken by index
				// and mask.
				byte[] name = new byte[5];
				byte cid[], csd[], scr[];
				
				reader = new BufferedReader(new FileReader(cid_directory + "/cid"));
				cid = hexStringToByteArray(reader.readLine());
				
				reader = new BufferedReader(new FileReader(cid_directory + "/csd"));
				csd = hexStringToByteArray(reader.readLine());
				
				reader = new BufferedReader(new FileReader(cid_directory + "/scr"));
				scr = hexStringToByteArray(reader.readLine());
				
				tv = (TextView) findViewById(R.id.Dptype);
				// The card type comes from bits 6 to 4 of scr[1]; for example scr[1] = 0x35 gives
				// 0x30 >> 4 = 3, shown as SDHC.
				switch((scr[1] & 0x70) >> 4)
				{
				case 0x02: { tv.setText("SDSC"); break; }
				case 0x03: { tv.setText("SDHC"); break; }
				case 0x04: { tv.setText("SDXC"); break; }
				default: { tv.setText("unknown"); }
				}
				
				tv = (TextView) findViewById(R.id.Dpname);
				// cid bytes 3 to 7 hold the five-character product name as ASCII.
				for(i = 0; i < 5; i++) name[i] = cid[3+i];
				tv.setText(new String(name));
				
				tv = (TextView) findViewById(R.id.Dprev);
				// High and low nibble form major.minor; cid[8] = 0x12 displays "1.2".
				tv.setText(String.valueOf((cid[8] & 0xF0) >> 4));
				tv.append(".");
				tv.append(String.valueOf(cid[8] & 0x0F));
				
				tv = (TextView) findViewById(R.id.Dpserial);
				// Masking with long values keeps the four bytes unsigned, so a leading byte of
				// 0x80 or more still gives a positive 32-bit serial.
				tv.setText(String.valueOf(((cid[9] & 0xFFL) << 24) | ((cid[10] & 0xFFL) << 16) | ((cid[11] & 0xFFL) << 8) | (cid[12] & 0xFFL)));
				
				tv = (TextView) findViewById(R.id.Dmvid);
				tv.setText(String.format("%02X", cid[0]));
				tv.append("-");
				tv.append(String.format("%04X", (((cid[1] & 0xFF) << 8) | (cid[2] & 0xFF))));
				
				tv = (TextView) findViewById(R.id.Ddate);
				// The year field spans two bytes: the low nibble of cid[13] and the high nibble of
				// cid[14]. The month is the low nibble of cid[14], so cid[14] = 0x4A shows month
				// "10".
				int year = ((cid[13] & 0xF) << 4) | ((cid[14] & 0xF0) >> 4);
				int month = cid[14] & 0xF;
				tv.setText(String.format("%02d", month));
				tv.append("/");
				tv.append(String.valueOf(year + 2000));
				
				tv = (TextView) findViewById(R.id.Dcsdstruct);
				// The top two bits of csd[0] give the CSD structure version, which also selects
				// the capacity formula below.
				tv.setText(String.valueOf((csd[0] & 0xC0) >> 6));
				
				tv = (TextView) findViewById(R.id.Dtaac);
				tv.setText(String.format("0x%02X", csd[1]));
				
				tv = (TextView) findViewById(R.id.Dnsac);
				tv.setText(String.format("0x%02X", csd[2]));
				
				tv = (TextView) findViewById(R.id.Dtranspeed);
				tv.setText(String.format("0x%02X", csd[3]));
				
				tv = (TextView) findViewById(R.id.Dccc);
				// A 12-bit field built from all of csd[4] and the high nibble of csd[5].
				tv.setText(String.format("0x%04X", ((csd[4] & 0xFF) << 4) | ((csd[5] & 0xF0) >> 4)));
				
				tv = (TextView) findViewById(R.id.Drblen);
				tv.setText(String.format("0x%02X", (csd[5] & 0x0F)));
				
				tv = (TextView) findViewById(R.id.Drbpart);
				tv.setText(String.valueOf((csd[6] & 0x80) >> 7));
				
				tv = (TextView) findViewById(R.id.Dwblkm);
				tv.setText(String.valueOf((csd[6] & 0x40) >> 6));
				
				tv = (TextView) findViewById(R.id.Drblkm);
				tv.setText(String.valueOf((csd[6] & 0x20) >> 5));
				
				tv = (TextView) findViewById(R.id.Ddsrimp);
				tv.setText(String.valueOf((csd[6] & 0x10) >> 4));
				
				
				if(((csd[0] & 0xC0) >> 6) == 0x00)	// --------------------------- 0x00 stands for CSD version 1.0
				{
					tv = (TextView) findViewById(R.id.Dcsize);
					// The 12-bit C_SIZE spans the low two bits of csd[6], all of csd[7] and the
					// top two bits of csd[8].
					long csize = ((csd[6] & 0x03L) << 10) | ((csd[7] & 0xFFL) << 2) | ((csd[8] & 0xC0L) >> 6);
					long csizem = ((csd[9] & 0x03L) << 1) | ((csd[10] & 0x80L) >> 7);
					tv.setText(String.valueOf(csize));
					long k = 2 + csizem;
					// Capacity in kB is (C_SIZE+1) times 2^(C_SIZE_MULT+2) times 2^READ_BL_LEN,
					// divided by 1024. For example, C_SIZE 4095, multiplier 7 and block length 9
					// give 4096*512*512/1024 = 1048576 kB.
					float cap = (1 + csize) * (1 << k) * (1 << (csd[5] & 0x0F)) / 1024;
					// Divides by 1024 while the value is at least 1024, at most four times, and
					// the count picks the unit; 1048576 kB becomes 1024 and then 1, so i is 2 and
					// "1.00 GB" is shown.
					for(i = 0; (i < 4) && (cap / 1024.0f >= 1.0f); cap /= 1024.0f, i++);
					tv.append(String.format("  (%.2f", cap));
					switch(i)
					{
					case 0: tv.append(" kB)"); break;
					case 1: tv.append(" MB)"); break;
					case 2: tv.append(" GB)"); break;
					case 3: tv.append(" TB)"); break;
					default:
					}
					
					tv = (TextView) findViewById(R.id.Dcsizem);
					tv.setText(String.valueOf(csizem));
				}
				else
				{
					tv = (TextView) findViewById(R.id.Dcsize);
					// Version 2 uses a 22-bit C_SIZE from the low six bits of csd[7], csd[8] and
					// csd[9]. The capacity is (C_SIZE+1)*512 kB; for example, 15159 gives 7761920
					// kB, scaled twice to "7.40 GB".
					long csize = ((csd[7] & 0x3FL) << 16) | ((csd[8] & 0xFFL) << 8) | (csd[9] & 0xFFL);
					tv.setText(String.valueOf(csize));
					float cap = (1 + csize) * 512;
					for(i = 0; (i < 4) && (cap / 1024.0f >= 1.0f); cap /= 1024.0f, i++);
					tv.append(String.format("  (%.2f", cap));
					switch(i)
					{
					case 0: tv.append(" kB)"); break;
					case 1: tv.append(" MB)"); break;
					case 2: tv.append(" GB)"); break;
					case 3: tv.append(" TB)"); break;
					default:
					}
					
					tv = (TextView) findViewById(R.id.textDcsizem);
					// This layout has no C_SIZE_MULT field, so its label is struck through instead
					// of being filled.
					tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				}
				
				// These four labels are filled in from code rather than from the layout.
				tv = (TextView) findViewById(R.id.textE1);
				tv.setText("erase_blk_en ");
				tv = (TextView) findViewById(R.id.De1);
				tv.setText(String.valueOf((csd[10] & 0x40) >> 6));
				
				tv = (TextView) findViewById(R.id.textE2);
				tv.setText("sector_size ");
				tv = (TextView) findViewById(R.id.De2);
				// A 7-bit field split across the low six bits of csd[10] and the top bit of
				// csd[11].
				tv.setText(String.valueOf(((csd[10] & 0x3F) << 1) | ((csd[11] & 0x80) >> 7)));
				
				tv = (TextView) findViewById(R.id.textE3);
				tv.setText("wp_grp_size ");
				tv = (TextView) findViewById(R.id.De3);
				tv.setText(String.valueOf(csd[11] & 0x7F));
				
				tv = (TextView) findViewById(R.id.textE4);
				tv.setText("wp_grp_enable ");
				tv = (TextView) findViewById(R.id.De4);
				tv.setText(String.valueOf((csd[12] & 0x80) >> 7));
				
				tv = (TextView) findViewById(R.id.Dr2w);
				tv.setText(String.valueOf((csd[12] & 0x1C) >> 2));
				
				tv = (TextView) findViewById(R.id.Dwblen);
				// A 4-bit field split across the low two bits of csd[12] and the top two bits of
				// csd[13].
				tv.setText(String.valueOf(((csd[12] & 0x03) << 2) | ((csd[13] & 0xC0) >> 6)));
				
				tv = (TextView) findViewById(R.id.Dwbpart);
				tv.setText(String.valueOf((csd[13] & 0x20) >> 5));
				
				tv = (TextView) findViewById(R.id.Dffg);
				tv.setText(String.valueOf((csd[14] & 0x80) >> 7));
				
				tv = (TextView) findViewById(R.id.Dcopy);
				tv.setText(String.valueOf((csd[14] & 0x40) >> 6));
				
				tv = (TextView) findViewById(R.id.Dpwp);
				tv.setText(String.valueOf((csd[14] & 0x20) >> 5));
				
				tv = (TextView) findViewById(R.id.Dtwp);
				tv.setText(String.valueOf((csd[14] & 0x10) >> 4));
				
				tv = (TextView) findViewById(R.id.Dff);
				tv.setText(String.valueOf((csd[14] & 0x0C) >> 2));
				
				
				// These labels are made visible only after the whole decode above has run without
				// an exception.
				tv = (TextView) findViewById(R.id.textViewS1);
				tv.setVisibility(View.VISIBLE);
				tv = (TextView) findViewById(R.id.textViewS2);
				tv.setVisibility(View.VISIBLE);
				tv = (TextView) findViewById(R.id.textViewS3);
				tv.setVisibility(View.VISIBLE);
				tv = (TextView) findViewById(R.id.textViewS4);
				tv.setVisibility(View.VISIBLE);
				tv = (TextView) findViewById(R.id.textViewS5);
				tv.setVisibility(View.VISIBLE);
				tv = (TextView) findViewById(R.id.textViewS6);
				tv.setVisibility(View.VISIBLE);
				tv = (TextView) findViewById(R.id.textViewS7);
				tv.setVisibility(View.VISIBLE);
				tv = (TextView) findViewById(R.id.textViewS8);
				tv.setVisibility(View.VISIBLE);
				
				tv = (TextView) findViewById(R.id.Dscrstruct);
				// A non-zero upper nibble of scr[0] is shown as reserved.
				if((scr[0] >> 4) == 0x00) tv.setText("1.0");
				else tv.setText("reserved !");
				
				tv = (TextView) findViewById(R.id.Dscrspec);
				// Spec version value 2 is ambiguous, so bit 7 of scr[2] splits it into 2.00 and
				// 3.0x.
				switch(scr[0] & 0xF)
				{
				case 0x00: { tv.setText("1.0x"); break; }
				case 0x01: { tv.setText("1.10"); break; }
				case 0x02:
				{
					switch((scr[2] & 0x80) >> 7)
					{
					case 0x00: { tv.setText("2.00"); break; }
					case 0x01: { tv.setText("3.0x"); break; }
					default:
					}
					break;
				}
				case 0x03: { tv.setText("4.00"); break; }
				default: { tv.setText("reserved !"); }
				}
				
				tv = (TextView) findViewById(R.id.Dscrsd3);
				tv.setText(String.valueOf((scr[2] & 0x80) >> 7));
				
				tv = (TextView) findViewById(R.id.Dscrsae);
				tv.setText(String.valueOf((scr[1] & 0x80) >> 7));
				
				tv = (TextView) findViewById(R.id.Dscrsec);
				switch((scr[1] & 0x70) >> 4)
				{
				case 0x00: { tv.setText("no security"); break; }
				case 0x01: { tv.setText("not used"); break; }
				case 0x02: { tv.setText("SDSC card (sec version 1.01)"); break; }
				case 0x03: { tv.setText("SDHC card (sec version 2.00)"); break; }
				case 0x04: { tv.setText("SDXC card (sec version 3.xx)"); break; }
				default: { tv.setText("reserved !"); }
				}
				
				tv = (TextView) findViewById(R.id.Dscrbw);
				tv.setText("");
				// Bits 0 and 2 of scr[1] flag 1-bit and 4-bit bus support; the raw low nibble is
				// appended in either case.
				if((scr[1] & 0x01) != 0x00) tv.append("1-bit / ");
				if((scr[1] & 0x04) != 0x00) tv.append("4-bit   ");
				tv.append(String.format("(0x%02X)", scr[1] & 0x0F));
				
				tv = (TextView) findViewById(R.id.Dscrexsec);
				tv.setText(String.format("0x%02X", (scr[2] & 0x78) >> 3));
				
				tv = (TextView) findViewById(R.id.Dscrcmd);
				tv.setText(String.format("0x%02X", scr[3] & 0x03));
			}
			catch (Exception e) {
				// Reached when any later sysfs read fails or a register is too short for the
				// indexes used above.
				tv = (TextView) findViewById(R.id.textView9);
				tv.setText("");
				tv = (TextView)findViewById(R.id.scr);
				tv.setText("SD-card could not read !");
				DetailButton.setVisibility(-1);
			}
        }
        else {
			// Storage is neither mounted nor mounted read-only, so no search is attempted.
			tv = (TextView) findViewById(R.id.textView9);
			tv.setText("");
			tv = (TextView)findViewById(R.id.scr);
			tv.setText("SD-card could not detect !");
			DetailButton.setVisibility(-1);
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow closes this screen with the slide-out animation instead of
            // the default transition.
            case android.R.id.home:
                finish();
				overridePendingTransition(R.animator.left_in, R.animator.right_out);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Turns each pair of hex digits into one byte, high nibble first, so "9F01" becomes 0x9F,
	 * 0x01. An odd length makes charAt(i+1) throw, and a null string throws on length(); in
	 * onCreate both end in the read-failure message.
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
}
